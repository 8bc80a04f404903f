/*
 * Exposes SharePoint Excel content as a datasource. Data and metadata requests hand row production
 * to SharepointUtils and then close the stream with "STOP". The details call lists folders and
 * .xlsx files across the sites named in a department's credential file. Credential files are
 * resolved only inside the department's Resources/Datasources folder under the repository root.
 */
package com.galbelia.sharepoint;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public class SharepointExcelServices implements CommonDatasource, Serializable {

	@Override
	public String name() {
		return "sharepoint";
	}

	/**
	 * Differs from SharepointServices only in passing true as the last SharepointUtils argument.
	 * STOP is sent after fillBuffer returns or after any exception, so the consumer sees it in
	 * both cases.
	 */
	@Override
	public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		try {
			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData();
			List<String> colRequested = source.getRequiredCols();
			SharepointUtils par = new SharepointUtils(source, colRequested, source.getName(), metaData,
					details.isMetaFlag(), details, traceid,true);
			par.fillBuffer(consumer, source.getType(), recordLimit,
					details.getDeptCode(), details.getTraceid());

			consumer.accept("STOP");

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointExcelServices.class, e.getMessage(),traceid,deptCode,e);
			consumer.accept("STOP");
		}
	}
	/**
	 * Same flow as getData, with the dataset's metadata settings passed through unchanged.
	 */
	@Override
	public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		try {
			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData();
			List<String> colRequested = source.getRequiredCols();
			SharepointUtils par = new SharepointUtils(source, colRequested, source.getName(), metaData,
					details.isMetaFlag(), details, traceid,true);
			par.fillBuffer(consumer, source.getType(), recordLimit,
					details.getDeptCode(), details.getTraceid());

			consumer.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointExcelServices.class, e.getMessage(),traceid,deptCode,e);
			consumer.accept("STOP");
		}
	}

	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
		Map<String, Object> result = new HashMap<>();
		try {
		String deptCode = data.get("deptCode").toString();
		Map<String, String> ext_ds = (Map<String, String>) data.get("ext_ds");
			JSONObject jo = new JSONObject(new String(Files.readAllBytes(datasourceFile(deptCode, ext_ds.get("g_filename"))), "UTF-8"));
			// TARGET_SITE_IDS is a comma-separated list; each entry is trimmed and looked up to
			// obtain the site id used for listing.
			String idsEnv = jo.getString("TARGET_SITE_IDS");
			String[] siteIds = idsEnv.split(",");

			GraphServiceClient<?> client = new GraphClientFactory().create(jo.getString("AZURE_TENANT_ID"), jo.getString("AZURE_CLIENT_ID"),
					jo.getString("AZURE_CLIENT_SECRET"));

			List<Map<String, Object>> listoffiles = new ArrayList<>();

			for (String raw : siteIds) {
				String lookup = raw.trim();

				Site site = client.sites(lookup).buildRequest().get();

				String trueId = site.id;

				// All sites append into one list, so entries from every site share the "files"
				// result, each tagged with its site id.
				new SharepointCommon().listDriveItemsRecursive(client, trueId, null, listoffiles);
			}
			result.put("files", listoffiles);
		} catch (Exception e) {
			// Any failure, including a missing JSON key or an unresolvable site, makes the method
			// return null instead of a partial result.
			AuditLoggerUtil.log(6, 2,SharepointExcelServices.class, e.getMessage(),data.containsKey("traceid")?data.get("traceid").toString():"Sharepoint",data.get("deptCode").toString(),e);
			return null;
		}
		return result;
	}

	@Override
	public Map<String, Object> testConnection(Map<String, Object> data) {
		return Map.of();
	}

	/**
	 * Rejects names that escape the folder: with deptCode "D1", fileName "../x.json" normalizes to
	 * D1/Resources/x.json, which lies outside the folder, so it throws. An empty fileName resolves
	 * to the folder itself and throws too, and null arguments become the text "null".
	 */
	private static Path datasourceFile(Object deptCode, Object fileName) {
		Path repository = Paths.get(String.valueOf(SharepointApp.REPOSITORYLOCATION_PATH)).toAbsolutePath().normalize();
		Path folder = repository.resolve(String.valueOf(deptCode) + "/Resources/Datasources").normalize();
		Path file = folder.resolve(String.valueOf(fileName)).normalize();
		if (!folder.startsWith(repository) || !file.startsWith(folder) || file.equals(folder)) {
			throw new IllegalArgumentException("Invalid datasource file: " + fileName);
		}
		return file;
	}
}
