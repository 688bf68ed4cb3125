package com.meltatec.tdapp1;

import android.app.Application;

import com.meltatec.delivery.db.DatabaseManager;

/** Opens the database that every screen reads. */
public class DeliveryApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.init(this);
	}
}
