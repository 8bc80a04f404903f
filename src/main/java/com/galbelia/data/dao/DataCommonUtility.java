/*
 * Value helpers for reshaping rows against column metadata: looking up columns by key, rewriting
 * date strings in a column's ctype pattern, and changing string case.
 */
package com.galbelia.data.dao;

import com.galbelia.logs.AuditLoggerUtil;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataCommonUtility {

	/**
	 * Order follows the list. A repeated key replaces the earlier entry's value but keeps the
	 * earlier entry's position.
	 */
	public Map<String, MetaData> getTransformedMetaData(List<MetaData> metaData) {
		Map<String, MetaData> byKey = new LinkedHashMap<>();
		for (MetaData md : metaData)
			byKey.put(md.getKey(), md);
		return byKey;
	}

	/** value: ISO-8601 or yyyy-MM-dd HH:mm:ss; answered in the ctype pattern, or as it came when it can't be read. */
	public String changeDateFormat(String value, String ctype, String deptCode, String traceid) {
		try {
			LocalDateTime dateTime;
			try {
				// Offset form first, e.g. 2024-05-01T10:15:30Z. Only the local date-time is kept,
				// so the offset is dropped, not converted.
				dateTime = OffsetDateTime.parse(value).toLocalDateTime();
			} catch (DateTimeParseException e) {
				dateTime = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			}
			// With ctype dd/MM/yyyy, that value becomes 01/05/2024. An invalid pattern also lands
			// in the catch and returns the input unchanged.
			return dateTime.format(DateTimeFormatter.ofPattern(ctype));
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, DataCommonUtility.class, e.getMessage(), traceid, deptCode, e);
			return value;
		}
	}

	/**
	 * Matches upper or lower regardless of case; any other ctype returns the value as given. ctype
	 * must not be null.
	 */
	public String changeStringFormat(String value, String ctype, String deptCode, String traceid) {
		if (ctype.equalsIgnoreCase("upper"))
			return value.toUpperCase();
		if (ctype.equalsIgnoreCase("lower"))
			return value.toLowerCase();
		return value;
	}
}
