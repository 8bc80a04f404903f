/*
 * Describes one column: TableCommon fills it for file columns, and requests fill key, type and
 * ctype to ask for reformatting.
 */
package com.galbelia.data.dao;

import java.io.Serializable;

public class MetaData implements Serializable {

	/**
	 * Column name as read from the source; DataCommonUtility indexes metadata by it.
	 */
	private String key;
	private String alias;
	/**
	 * Set to the source name by the Excel and CSV readers, and left null by the JSON reader.
	 */
	private String tableName;
	private int index;
	private int updatedIndex;
	/**
	 * TableCommon infers number, boolean, date or string; the tests also send datetime.
	 */
	private String type;
	/**
	 * Target form: a date pattern for changeDateFormat, or upper or lower for changeStringFormat.
	 */
	private String ctype;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getUpdatedIndex() { return updatedIndex; }
	public void setUpdatedIndex(int updatedIndex) { this.updatedIndex = updatedIndex; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getCtype() { return ctype; }
	public void setCtype(String ctype) { this.ctype = ctype; }
}
