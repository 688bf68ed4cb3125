/*
 * Builds MenuActivity with a ShopServer on a free port and asks the adapter for every row view so
 * that each one starts loading its picture. It then waits for those loads and prints the title and
 * each row, marking the rows that got a picture.
 */
package com.meltatec.tdapp1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ShopServer;

/**
 * The README's start command, not a test: launches MenuActivity under Robolectric with the server
 * stand-in running and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer server = new ShopServer(0);
		System.setProperty("tdapp1.server", server.url());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.listView1);
		MenuActivity.ListViewMenuAdapter adapter = (MenuActivity.ListViewMenuAdapter) list.getAdapter();
		List<ImageView> pictures = new ArrayList<ImageView>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each getView call with a null convertView builds a new row, and its picture is
			// loaded through the adapter's executor.
			pictures.add((ImageView) adapter.getView(i, null, list).findViewById(R.id.imageView1));
		}
		// Lets the pictures download, then shows them.
		adapter.executorService.shutdown();
		// Waits at most 10 seconds; the return value is not checked, so rows still loading after
		// that are simply printed without a picture.
		adapter.executorService.awaitTermination(10, TimeUnit.SECONDS);
		// The downloads post their bitmaps to the main looper, and idling runs those posts so the
		// ImageViews hold the bitmaps before printing.
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder screen = new StringBuilder("\n== " + ((TextView) menu.findViewById(R.id.newsTitle)).getText() + " ==\n");
		for (int i = 0; i < adapter.getCount(); i++) {
			screen.append(adapter.getItem(i)).append(pictures.get(i).getDrawable() == null ? "" : "  [picture]").append('\n');
		}
		System.out.println(screen);
		server.stop();
	}
}
