package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** The hash that names a product's picture files on the server and on the card. */
public class ImageHashs {

	@DatabaseField(id = true)
	int productId;
	@DatabaseField
	String hash;

	public String getHash() {
		return hash;
	}
}
