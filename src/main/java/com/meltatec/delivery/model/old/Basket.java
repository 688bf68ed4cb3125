/*
 * One basket line: a product, its modifier id and how many of it are ordered, under a generated
 * id.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

public class Basket {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	int productId;
	/**
	 * 0 when never set. Together with productId it identifies the line for
	 * DatabaseManager.getBasket.
	 */
	@DatabaseField
	int modId;
	@DatabaseField
	int amount;

	public int getId() {
		return id;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getModId() {
		return modId;
	}

	public void setModId(int modId) {
		this.modId = modId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
