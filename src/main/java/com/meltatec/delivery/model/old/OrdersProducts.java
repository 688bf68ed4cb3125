package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** One line of an order in the history. */
public class OrdersProducts {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	int orderId;
	@DatabaseField
	String title;

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
