/*
 * Row behind one saved delivery address, written by the address dialog of ProfileActivity and read
 * back by region through DatabaseManager.
 */
package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** A delivery address; apartment, floor and porch are null when not given. */
public class Addresses {

	/**
	 * Generated on create. It is 0 until the row is first saved, which makes createOrUpdate insert
	 * a new address.
	 */
	@DatabaseField(generatedId = true)
	int id;
	/**
	 * Only written here; DatabaseManager.getAddressesWithRegion filters on this column.
	 */
	@DatabaseField
	int regionId;
	@DatabaseField
	String street;
	@DatabaseField
	String house;
	@DatabaseField
	String apartment;
	@DatabaseField
	String floor;
	@DatabaseField
	String porch;

	public int getId() {
		return id;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getApartment() {
		return apartment;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getPorch() {
		return porch;
	}

	public void setPorch(String porch) {
		this.porch = porch;
	}
}
