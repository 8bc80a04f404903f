/*
 * Contract each datasource implements. The data and metadata jobs push their results into the
 * consumer rather than returning them, while the connection and details jobs answer with a map.
 */
package com.galbelia.data.dao;

import java.util.Map;
import java.util.function.Consumer;

/** A datasource the dataset engine calls in-process. */
public interface CommonDatasource {

	String name();

	void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid);

	void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid);

	/**
	 * Lists what a connection can reach; SharepointServicesTest expects null when the credentials
	 * file lies outside the Datasources folder.
	 */
	Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info);

	Map<String, Object> testConnection(Map<String, Object> data);
}
