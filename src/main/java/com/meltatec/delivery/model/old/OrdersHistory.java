/*
 * One placed order with its date text and total price. The id is generated when
 * DatabaseManager.createOrdersHistory stores it and can then be read through getId.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

public class OrdersHistory {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	String date;
	@DatabaseField
	int price;

	public int getId() {
		return id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setPrice(int price) {
		this.price = price;
	}
}
