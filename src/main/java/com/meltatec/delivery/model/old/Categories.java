/*
 * Menu category row whose id comes from the menu data rather than being generated; getCategories
 * filters children by parentId and regionId.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** A menu category; parentId 0 is the top level. */
public class Categories {

	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int parentId;
	@DatabaseField
	int regionId;
	@DatabaseField
	String title;

	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	Categories() {
	}

	public Categories(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
