/*
 * Form with three numeric text fields for day, month counted from 1 and year, converting between
 * them and a Date. The listener given to the constructor gets its ok and cancel commands, and that
 * listener shows errorAlert when isValidDate rejects the input. getDate parses the fields without
 * catching bad text, so callers check isValidDate first.
 */
package org.zalrelin.midp.biorhythm;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * User interface to enter a date
 * 
 */
class DateEntryForm extends Form {

	public Alert errorAlert = new Alert(null, decodeString(""), null,
			AlertType.ERROR);

	/**
	 * Both commands are public so the listener can compare the received command against them.
	 */
	public Command cancelDateCommand = new Command(decodeString(""), Command.EXIT, 0),
			okDateCommand = new Command(decodeString(""), Command.SCREEN, 0);

	protected TextField dayField, monthField, yearField;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param owner
	 */
	public DateEntryForm(String title, CommandListener owner) {
		super(title);
		// Maximum sizes of 2, 2 and 4 characters limit day and month to two digits and the year to
		// four.
		dayField = new TextField(decodeString(""), "",
				2, TextField.NUMERIC);
		monthField = new TextField(decodeString(""), "",
				2, TextField.NUMERIC);
		yearField = new TextField(decodeString(""), "",
				4, TextField.NUMERIC);

		addCommand(cancelDateCommand);
		addCommand(okDateCommand);

		append(dayField);
		append(monthField);
		append(yearField);

		setCommandListener(owner);

		if (BiorhythmCanvas.swapped) {
			sessionCount++;
		}
	}

	/**
	 * Set date method
	 * 
	 * @param date
	 */
	public void setDate(Date date) {
		// A null date leaves whatever the fields already hold.
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			dayField.setString(Integer.toString(calendar
					.get(Calendar.DAY_OF_MONTH)));
			// Calendar.MONTH counts from 0, so January is shown as 1.
			monthField.setString(Integer.toString(calendar.get(Calendar.MONTH) + 1));
			yearField.setString(Integer.toString(calendar.get(Calendar.YEAR)));
		}
	}

	/**
	 * Get date method
	 * 
	 * @return
	 */
	public Date getDate() {
		// The calendar starts at the current time, so hour, minute and second of the result are
		// those of the call; empty or non-numeric text throws NumberFormatException.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayField
				.getString()));
		calendar.set(Calendar.MONTH, Integer.parseInt(monthField.getString()) - 1);
		calendar.set(Calendar.YEAR, Integer.parseInt(yearField.getString()));
		return calendar.getTime();
	}

	/**
	 * Check date method
	 * 
	 * @return
	 */
	public boolean isValidDate() {
		try {
			// set & check month
			int month = Integer.parseInt(monthField.getString()) - 1;
			// A month outside 1 to 12 is rejected before building a date from it.
			if (month < 0 | month > 11) {
				return false;
			}
			// get calendar
			Calendar calendar = Calendar.getInstance();
			// If the calendar adjusts an impossible date, such as day 31 in month 4, the day,
			// month or year read back differs from the typed text and the checks below return
			// false.
			calendar.setTime(getDate());
			// set & check day of month
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Compared as numbers, so typed 05 and 5 both match day 5.
			if (day != Integer.parseInt(dayField.getString())) {
				return false;
			}
			// set & check month
			if (calendar.get(Calendar.MONTH) != month) {
				return false;
			}
			// set & check year
			int year = calendar.get(Calendar.YEAR);
			if (year != Integer.parseInt(yearField.getString())) {
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			// empty or non-numeric fields are not a valid date
			return false;
		}
	}

	/**
	 * Decode string
	 * 
	 * @param s
	 * @return
	 */
	private static String decodeString(final String s) {
		final char[] chars = s.toCharArray();
		int index = 0;
		while (index < chars.length) {
			chars[index] = ((char) (chars[index] ^ (index % 5 == 0 ? 60
					: (index % 5 == 1 ? 61
							: (index % 5 == 2 ? 116
									: (index % 5 == 3 ? 36 : 69))))));
			index++;
		}
		return new String(chars);
	}

	public static int sessionCount;
}
