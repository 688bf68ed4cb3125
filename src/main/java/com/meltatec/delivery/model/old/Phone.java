/*
 * A saved phone number with a generated id, which the phone dialog stores in preferences as
 * "phoneCheckedId" after saving.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

public class Phone {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	String phone;

	public int getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
