/*
 * Reads a JSON document into columns and rows for TableCommon.emit in two passes. First each
 * object is flattened into an ordered path-to-value map while the union of paths is collected in
 * first-seen order. Then each map is laid out against that union. Neither public method passes a
 * table name, so metadata built here has a null tableName.
 */
package com.aivdata.data.utils;

import com.aivdata.data.utility.TableCommon;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbelia.data.dao.DatasetDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Reads a JSON array of objects, or one object; nested objects become dotted columns. */
public class JsonCommon {

	/**
	 * Metadata mode; only content and buf are used.
	 */
	public void getMetaDataFromFile(String filePath, InputStream content, boolean isAdvanceScript,
			Consumer<Object> buf, DatasetDetails details, String deptCode, String traceid) throws IOException {
		read(content, true, buf);
	}

	/**
	 * Row mode; each flattened object reaches buf as one List<Object>.
	 */
	public void nestedJsonToTable(Consumer<Object> buf, String filePath, InputStream content, String deptCode,
			String traceid) throws IOException {
		read(content, false, buf);
	}

	private void read(InputStream content, boolean metaFlag, Consumer<Object> buf) throws IOException {
		JsonNode root = new ObjectMapper().readTree(content);
		List<Map<String, Object>> objects = new ArrayList<>();
		Set<String> columns = new LinkedHashSet<>();
		// A top-level array gives one row per element; any other root is treated as a single
		// element.
		for (JsonNode node : root.isArray() ? root : List.of(root)) {
			Map<String, Object> flat = new LinkedHashMap<>();
			flatten("", node, flat);
			columns.addAll(flat.keySet());
			objects.add(flat);
		}
		List<List<Object>> rows = new ArrayList<>();
		for (Map<String, Object> flat : objects) {
			List<Object> row = new ArrayList<>();
			// Paths an object lacks give null, so objects with different fields still yield rows
			// of equal width.
			columns.forEach(column -> row.add(flat.get(column)));
			rows.add(row);
		}
		TableCommon.emit(new ArrayList<>(columns), rows, metaFlag, null, buf);
	}

	private void flatten(String prefix, JsonNode node, Map<String, Object> flat) {
		if (node.isObject()) {
			// Nested keys join with dots: {"owner":{"name":"Ann"}} gives the column owner.name. A
			// scalar at top level keeps the empty prefix as its column name, and an empty object
			// adds no column.
			node.fields().forEachRemaining(f -> flatten(prefix.isEmpty() ? f.getKey() : prefix + "." + f.getKey(),
					f.getValue(), flat));
		} else if (node.isNumber()) {
			// numberValue keeps Jackson's own number type, e.g. Integer for 1, so TableCommon sees
			// a Number.
			flat.put(prefix, node.numberValue());
		} else if (node.isBoolean()) {
			flat.put(prefix, node.booleanValue());
		} else if (node.isTextual()) {
			flat.put(prefix, node.textValue());
		} else {
			// Arrays are stored as their JSON text, e.g. [1,2] becomes the string "[1,2]"; JSON
			// null becomes Java null.
			flat.put(prefix, node.isNull() ? null : node.toString());
		}
	}
}
