package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** The price of a product in a region. */
public class Prices {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	int productId;
	@DatabaseField
	int regionId;
	@DatabaseField
	int price;

	public int getPrice() {
		return price;
	}
}
