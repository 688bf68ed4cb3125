/*
 * Keeps the chosen delivery time in a Calendar set to the moment of construction. show opens a
 * 24-hour picker at the stored hour and minute; a pick overwrites only those two fields and
 * redraws the order form, and getDate formats the result. The date part stays the day of
 * construction, so picking 18:30 gives that day followed by " 18:30".
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The delivery time of the order form: today, at first the current time. */
public class BasketTimeDialog {

	Activity context;
	Calendar date = Calendar.getInstance();

	public BasketTimeDialog(Activity context) {
		this.context = context;
	}

	public void show() {
		new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				date.set(Calendar.HOUR_OF_DAY, hourOfDay);
				date.set(Calendar.MINUTE, minute);
				ProfileActivity.Dialogs.refreshOrderDialog(context);
			}
		}, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
	}

	public String getDate() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date.getTime());
	}
}
