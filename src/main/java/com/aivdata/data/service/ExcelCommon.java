/*
 * Turns the first worksheet of an .xlsx stream into a list of column names and a list of value
 * rows, then hands both to TableCommon.emit, which either forwards the rows or builds one MetaData
 * per column. The two public entry points differ only in the metaFlag they pass to read. Cell
 * values keep their Java types here (String, Double, Boolean, Date), so that TableCommon can infer
 * column types from them.
 */
package com.aivdata.data.service;

import com.aivdata.data.utility.TableCommon;
import com.galbelia.data.dao.DatasetDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Reads the first sheet of an .xlsx stream: the first row names the columns. */
public class ExcelCommon {

	/**
	 * Column-metadata entry: the MetaData tableName is the source name, and details, filePath,
	 * deptCode and traceid are not consulted.
	 */
	public void getMetaDataXlsx(DatasetDetails details, DatasetDetails.Source source, String filePath,
			InputStream content, Consumer<Object> buf, String deptCode, String traceid) throws IOException {
		read(content, true, source.getName(), buf);
	}

	/**
	 * Row entry: each data row below the header reaches the consumer as one List<Object>.
	 */
	public void getDataXlsx(DatasetDetails details, DatasetDetails.Source source, String filePath,
			InputStream content, Consumer<Object> buf, String deptCode, String traceid) throws IOException {
		read(content, false, source.getName(), buf);
	}

	private void read(InputStream content, boolean metaFlag, String tableName, Consumer<Object> buf)
			throws IOException {
		// try-with-resources closes the workbook even if emit or the consumer throws.
		try (XSSFWorkbook workbook = new XSSFWorkbook(content)) {
			Sheet sheet = workbook.getSheetAt(0);
			List<String> columns = new ArrayList<>();
			List<List<Object>> rows = new ArrayList<>();
			DataFormatter formatter = new DataFormatter();
			for (Row row : sheet) {
				// The first row met becomes the header; because forEach visits only cells that
				// exist, a header row with no cells leaves columns empty and the next row is tried
				// instead.
				if (columns.isEmpty()) {
					row.forEach(cell -> columns.add(formatter.formatCellValue(cell)));
					continue;
				}
				List<Object> values = new ArrayList<>();
				// Each row is cut or padded to the header width: cells beyond the last header
				// column are dropped, and missing cells come back null from getCell and stay null.
				for (int i = 0; i < columns.size(); i++)
					values.add(valueOf(row.getCell(i)));
				rows.add(values);
			}
			TableCommon.emit(columns, rows, metaFlag, tableName, buf);
		}
	}

	private Object valueOf(Cell cell) {
		if (cell == null)
			return null;
		// A formula cell is typed by its cached result, so a formula cached as 25.0 yields the
		// number 25.0, not the formula text.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case NUMERIC:
			// Date-formatted numbers become java.util.Date, so TableCommon types the column as
			// date; other numbers stay Double, e.g. 12.5. Blank and error cells fall to default
			// and give null.
			return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		default:
			return null;
		}
	}
}
