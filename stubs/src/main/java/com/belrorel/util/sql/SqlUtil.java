package com.belrorel.util.sql;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Stand-in for the document server's SqlUtil: helpers on the values read from the database and on
 * the text written into a query.
 */
public class SqlUtil {

	private SqlUtil() {
	}

	/**
	 * Converts the value of a date column, as the database driver or the query returned it, into a
	 * plain date. A java.util.Date (including the java.sql types), an Instant, a LocalDateTime, a
	 * LocalDate (at the start of the day), an OffsetDateTime, a ZonedDateTime, or a string in the
	 * JDBC timestamp form "yyyy-mm-dd hh:mm:ss[.f...]" are accepted; local values are taken in the
	 * system's time zone.
	 * 
	 * @param value The column value, may be null
	 * 
	 * @return The date, or null if the value is null
	 * 
	 * @throws IllegalArgumentException if the value is of another type or a malformed string
	 */
	public static Date getColumnDateValue(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date date)
			return new Date(date.getTime());
		if (value instanceof Instant instant)
			return Date.from(instant);
		if (value instanceof LocalDateTime dateTime)
			return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
		if (value instanceof LocalDate date)
			return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
		if (value instanceof OffsetDateTime dateTime)
			return Date.from(dateTime.toInstant());
		if (value instanceof ZonedDateTime dateTime)
			return Date.from(dateTime.toInstant());
		if (value instanceof String string)
			return new Date(Timestamp.valueOf(string.trim()).getTime());
		throw new IllegalArgumentException("Not a date value: " + value.getClass().getName());
	}

	/**
	 * Doubles the single quotes of a text, so it can stand between quotes in a SQL literal, e.g.
	 * O'Hara becomes O''Hara
	 * 
	 * @param text The text, may be null
	 * 
	 * @return The text with its quotes doubled, or null if the text is null
	 */
	public static String doubleQuotes(String text) {
		return text == null ? null : text.replace("'", "''");
	}
}
