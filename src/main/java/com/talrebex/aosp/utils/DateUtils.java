/*
 * Builds a new SimpleDateFormat on every call, so concurrent callers never share formatter state.
 */
package com.talrebex.aosp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Formats date in the local time zone, e.g. "yyyyMMddHHmmss" gives "20260801093000".
	 */
	public static String formatDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

}
