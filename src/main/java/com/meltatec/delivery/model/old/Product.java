/*
 * Menu item keyed by the id from the menu data. favorite is the column the app changes, through
 * setFavorite and DatabaseManager.updateProduct.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

public class Product {

	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int categoryId;
	@DatabaseField
	String title;
	@DatabaseField
	String weight;
	@DatabaseField
	String description;
	/**
	 * DatabaseManager.getFavoriteProducts selects the rows where this is true.
	 */
	@DatabaseField
	boolean favorite;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getWeight() {
		return weight;
	}

	public String getDescription() {
		return description;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
