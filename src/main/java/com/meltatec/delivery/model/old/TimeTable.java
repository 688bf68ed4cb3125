package com.meltatec.delivery.model.old;

import com.j256.ormlite.field.DatabaseField;

/** Delivery hours of a region on a day, 1 (Monday) to 7 (Sunday), as "HH:mm". */
public class TimeTable {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	int regionId;
	@DatabaseField
	int day;
	@DatabaseField
	String startWork;
	@DatabaseField
	String endWork;

	public String getStartWork() {
		return startWork;
	}

	public String getEndWork() {
		return endWork;
	}
}
