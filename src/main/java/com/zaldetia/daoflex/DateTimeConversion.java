package com.zaldetia.daoflex;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Converts between the JDBC timestamps of the database and the java.util.Date fields of the DTOs.
 * A null is passed through as null.
 */
public final class DateTimeConversion {

	private DateTimeConversion() {
	}

	public static Date toUtilDate(Timestamp timestamp) {
		return timestamp == null ? null : new Date(timestamp.getTime());
	}

	public static Timestamp toSqlTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}
}
