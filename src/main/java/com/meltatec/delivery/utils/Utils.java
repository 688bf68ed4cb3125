package com.meltatec.delivery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Product pictures, saved on external storage under their hash and type ordinal. */
public class Utils {

	private static File getPicture(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "tdapp1"), name);
	}

	public static boolean IsSave(String name) {
		return getPicture(name).exists();
	}

	/** The saved picture, or null when there is none. */
	public static Bitmap GetImageFromSD(String name) {
		File picture = getPicture(name);
		return picture.exists() ? BitmapFactory.decodeFile(picture.getPath()) : null;
	}

	/** Downloads the product's picture from the server unless it is already saved. */
	public static void WorkWithPic(int productId, UrlAndConstDataOld.ImagesType type, String hash, String login) {
		File picture = getPicture(hash + type.ordinal());
		// Written under a name of this thread's own and renamed when whole, so that neither a
		// reader nor a second download of the same picture meets half a file.
		File part = new File(picture.getPath() + "." + Thread.currentThread().getId());
		if (picture.exists()) {
			return;
		}
		try {
			URL url = new URL(UrlAndConstDataOld.getServerUrl() + "service/get_image.php?id=" + productId
					+ "&type=" + type.ordinal() + "&hash=" + URLEncoder.encode(hash, "UTF-8")
					+ "&login=" + URLEncoder.encode(login, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			picture.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			part.renameTo(picture);
		} catch (IOException e) {
			part.delete();
			Log.e("Utils", "picture " + hash + type.ordinal() + " not loaded", e);
		}
	}
}
