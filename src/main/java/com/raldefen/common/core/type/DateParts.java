/*
 * Holds six calendar fields of one date-time as final ints, set once in the constructor.
 */
package com.raldefen.common.core.type;

/**
 * The calendar fields of a date-time in one zone. Month runs from 1 to 12.
 */
public class DateParts {

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;

	/**
	 * Stores the values without checks, so the argument order matters; DateHandler passes month as
	 * 1 to 12 and hour as 0 to 23.
	 */
	public DateParts(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
