/*
 * Common last step for the Excel, CSV and JSON readers, which each build columns and rows and then
 * call emit. In metadata mode, column types are inferred here from the Java types of the values
 * the readers produce.
 */
package com.aivdata.data.utility;

import com.galbelia.data.dao.MetaData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/** Hands a file's columns and rows to the consumer: one List<MetaData>, or one List<Object> per row. */
public class TableCommon {

	public static void emit(List<String> columns, List<List<Object>> rows, boolean metaFlag, String tableName,
			Consumer<Object> buf) {
		if (!metaFlag) {
			rows.forEach(buf);
			return;
		}
		List<MetaData> metaData = new ArrayList<>();
		// Key and alias both start as the header name, and index and updatedIndex as the column
		// position, so the list comes out unrenamed and in file order.
		for (int i = 0; i < columns.size(); i++) {
			MetaData md = new MetaData();
			md.setKey(columns.get(i));
			md.setAlias(columns.get(i));
			md.setTableName(tableName);
			md.setIndex(i);
			md.setUpdatedIndex(i);
			md.setType(typeOf(rows, i));
			metaData.add(md);
		}
		buf.accept(metaData);
	}

	/**
	 * The type is taken from the first non-null value found scanning down the rows; rows shorter
	 * than the header count as null there. For example, null then 12.5 gives number, and an
	 * all-null column or no rows gives string.
	 */
	private static String typeOf(List<List<Object>> rows, int column) {
		for (List<Object> row : rows) {
			Object value = column < row.size() ? row.get(column) : null;
			if (value instanceof Number)
				return "number";
			if (value instanceof Boolean)
				return "boolean";
			if (value instanceof Date)
				return "date";
			if (value != null)
				return "string";
		}
		return "string";
	}
}
