package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** A restaurant of a region, where an order can be picked up. */
public class Restaurants {

	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int regionId;
	@DatabaseField
	String title;

	public String getTitle() {
		return title;
	}
}
