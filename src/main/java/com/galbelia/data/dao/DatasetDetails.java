/*
 * Serializable request object passed to every datasource job. It holds dataset-wide settings at
 * the top and one Source per input, and each Source names a DataSource that points at a
 * credentials file. It has plain accessors only; recordLimit is the one field with a non-default
 * starting value.
 */
package com.galbelia.data.dao;

import java.io.Serializable;
import java.util.List;

/** What the dataset engine asks of a datasource: the dataset and its sources. */
public class DatasetDetails implements Serializable {

	/**
	 * Starts at -1 when the request leaves it unset.
	 */
	private int recordLimit = -1;
	/**
	 * Column definitions whose ctype asks for reformatting; SharepointServicesTest sends both a
	 * list and null.
	 */
	private List<MetaData> metaData;
	/**
	 * CSVCommon reads this flag to choose between sending one MetaData list and sending rows.
	 */
	private boolean metaFlag;
	/**
	 * Names the department folder under the repository, as in
	 * <repo>/<deptCode>/Resources/Datasources.
	 */
	private String deptCode;
	private String traceid;
	/**
	 * SharepointServicesTest sets it to its temporary repository path.
	 */
	private String repoLoc;
	/**
	 * The example runner and the tests read only the first entry.
	 */
	private List<Source> sources;

	public int getRecordLimit() { return recordLimit; }
	public void setRecordLimit(int recordLimit) { this.recordLimit = recordLimit; }
	public List<MetaData> getMetaData() { return metaData; }
	public void setMetaData(List<MetaData> metaData) { this.metaData = metaData; }
	public boolean isMetaFlag() { return metaFlag; }
	public void setMetaFlag(boolean metaFlag) { this.metaFlag = metaFlag; }
	public String getDeptCode() { return deptCode; }
	public void setDeptCode(String deptCode) { this.deptCode = deptCode; }
	public String getTraceid() { return traceid; }
	public void setTraceid(String traceid) { this.traceid = traceid; }
	public String getRepoLoc() { return repoLoc; }
	public void setRepoLoc(String repoLoc) { this.repoLoc = repoLoc; }
	public List<Source> getSources() { return sources; }
	public void setSources(List<Source> sources) { this.sources = sources; }

	public static class Source implements Serializable {
		/**
		 * Column keys to keep. SharepointServicesTest expects the result in listing order, with
		 * index renumbered from 0, whatever order they are asked in.
		 */
		private List<String> requiredCols;
		/**
		 * Becomes the tableName of each MetaData that ExcelCommon and CSVCommon build.
		 */
		private String name;
		private String type;
		private String uName;
		private boolean isAdvanceScript;
		private DataSource dataSource;
		/**
		 * A site address or a file address within its document library, as the tests pass it.
		 */
		private String url;
		private String filePath;
		private int sourceIndex;
		private int colLength;

		public List<String> getRequiredCols() { return requiredCols; }
		public void setRequiredCols(List<String> requiredCols) { this.requiredCols = requiredCols; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getuName() { return uName; }
		public void setuName(String uName) { this.uName = uName; }
		public boolean getisAdvanceScript() { return isAdvanceScript; }
		public void setisAdvanceScript(boolean isAdvanceScript) { this.isAdvanceScript = isAdvanceScript; }
		public DataSource getDataSource() { return dataSource; }
		public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
		public String getUrl() { return url; }
		public void setUrl(String url) { this.url = url; }
		public String getFilePath() { return filePath; }
		public void setFilePath(String filePath) { this.filePath = filePath; }
		public int getSourceIndex() { return sourceIndex; }
		public void setSourceIndex(int sourceIndex) { this.sourceIndex = sourceIndex; }
		public int getColLength() { return colLength; }
		public void setColLength(int colLength) { this.colLength = colLength; }
	}

	/**
	 * Points at a credentials file: g_filename is its name inside the department's Datasources
	 * folder. The tests set g_key_type to signin for the sign-in file and secret otherwise, and
	 * name to the file name without .json.
	 */
	public static class DataSource implements Serializable {
		private String g_filename;
		private String g_key_type;
		private String name;

		public String getG_filename() { return g_filename; }
		public void setG_filename(String g_filename) { this.g_filename = g_filename; }
		public String getG_key_type() { return g_key_type; }
		public void setG_key_type(String g_key_type) { this.g_key_type = g_key_type; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}
}
