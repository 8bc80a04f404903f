/*
 * Parses a UTF-8 CSV stream into its header names and string-valued rows and passes them to
 * TableCommon.emit. Whether metadata or rows are sent depends on the request's metaFlag.
 */
package com.aivdata.data.utility;

import com.galbelia.data.dao.DatasetDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVCommon {

	/** Reads a CSV stream, header row first, and hands on its columns or its records. */
	public void iterateCSV(DatasetDetails details, DatasetDetails.Source source, boolean isAdvanceScript,
			String filePath, InputStream content, String delimiter, Consumer<Object> buf, String deptCode,
			String traceid) throws IOException {
		// The first record supplies the header names and is skipped as data. Every value stays a
		// String, so TableCommon types any non-empty column as string, e.g. "10" in amount.
		CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get();
		try (CSVParser parser = CSVParser.parse(new InputStreamReader(content, StandardCharsets.UTF_8), format)) {
			List<List<Object>> rows = new ArrayList<>();
			// Records are copied into mutable lists so that rows match the List<List<Object>>
			// shape shared with the other readers.
			for (CSVRecord record : parser)
				rows.add(new ArrayList<>(record.toList()));
			TableCommon.emit(parser.getHeaderNames(), rows, details.isMetaFlag(), source.getName(), buf);
		}
	}
}
