/*
 * Implements the SharePoint datasource, whose main work here is testing connections in two modes.
 * Sign-in mode starts or resumes a delegated OAuth flow: it stores the caller's details in
 * SharepointApp.storedetails under a random state value and returns either Success or an
 * authorization URL. Other modes build an app-only Graph client from the tenant, client id and
 * secret in the credential file. Data and metadata requests hand off to SharepointUtils and end
 * with "STOP".
 */
package com.galbelia.sharepoint;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.galbelia.sharepoint.sign.AivSharePointOAuthService;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

public class SharepointServices implements CommonDatasource, Serializable {

	@Override
	public String name() {
		return "sharepoint";
	}

	@Override
	public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		try {
			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData();
			List<String> colRequested = source.getRequiredCols();
			// The final false argument distinguishes this datasource from SharepointExcelServices,
			// which passes true.
			SharepointUtils par = new SharepointUtils(source, colRequested, source.getName(), metaData,
					details.isMetaFlag(), details, traceid,false);
			par.fillBuffer(consumer, source.getType(), recordLimit,
					details.getDeptCode(), details.getTraceid());

			consumer.accept("STOP");

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointServices.class, e.getMessage(),traceid,deptCode,e);
			consumer.accept("STOP");
		}
	}
	@Override
	public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
			Consumer<Object> consumer, String deptCode, String traceid) {
		try {
			int recordLimit = details.getRecordLimit();
			List<MetaData> metaData = details.getMetaData();
			List<String> colRequested = source.getRequiredCols();
			SharepointUtils par = new SharepointUtils(source, colRequested, source.getName(), metaData,
					details.isMetaFlag(), details, traceid,false);
			par.fillBuffer(consumer, source.getType(), recordLimit,
					details.getDeptCode(), details.getTraceid());

			consumer.accept("STOP");
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointServices.class, e.getMessage(),traceid,deptCode,e);
			consumer.accept("STOP");
		}
	}

	@Override
	public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
		// Returns an empty, mutable map; no site listing is done here.
		Map<String, Object> result = new HashMap<>();
		return result;
	}

	@Override
	public Map<String, Object> testConnection(Map<String, Object> data) {
		try {
			Map<String, Object> result = new HashMap<>();

			if (data.get("g_key_type").toString().equalsIgnoreCase("signin")) {
				AivSharePointOAuthService aivSharePointOAuthService = new AivSharePointOAuthService();
				// The same random state is the storedetails key and is passed to
				// getAuthorizationUrl below.
				String state = UUID.randomUUID().toString();
				Map<String, Object> signinDetails = new HashMap<>();
				signinDetails.put("userName", data.get("username").toString());
				signinDetails.put("name", data.get("name").toString());
				signinDetails.put("deptCode", data.get("deptCode"));
				signinDetails.put("cred_file", data.get("g_filename"));
				SharepointApp.storedetails.put(state, signinDetails);

				String baseurl = data.get("baseurl").toString() + "/v5/sharepoint/allow/callback";
				// Called only for its check: it throws, before any file is read, when deptCode or
				// g_filename would leave the datasources folder. The path below is then built from
				// the raw values.
				datasourceFile(data.get("deptCode"), data.get("g_filename"));
				String jsonPath = SharepointApp.REPOSITORYLOCATION_PATH + "/" + data.get("deptCode") + "/"
						+ "Resources/Datasources/" + data.get("g_filename");
				aivSharePointOAuthService.initFromJson(jsonPath,
						SharepointApp.REPOSITORYLOCATION_PATH + "/" + data.get("deptCode") + "/"
								+ "Resources/Datasources/",
						data.get("name").toString());

				// When already authenticated, the token is refreshed and Success is reported;
				// otherwise the result holds the authorization URL for the user to open.
				if (aivSharePointOAuthService.isAuthenticated(data.get("name").toString())) {
					// Try refresh if needed
					aivSharePointOAuthService.refreshToken(data.get("name").toString());
					result.put("connection", "Success");
				} else {
					result.put("connection", aivSharePointOAuthService.getAuthorizationUrl(state, baseurl));
				}
				// A second check follows the possible refresh. If the user is still
				// unauthenticated and a <name>.ser file exists, one more refresh decides Success
				// or Failed; with no such file, the authorization URL from above remains the
				// answer.
				if (aivSharePointOAuthService.isAuthenticated(data.get("name").toString())) {
					result.put("connection", "Success");
				} else {
					if (Files.exists(Paths.get(SharepointApp.REPOSITORYLOCATION_PATH + "/" + data.get("deptCode") + "/"
							+ "Resources/Datasources/", data.get("name").toString() + ".ser"))) {
						aivSharePointOAuthService.refreshToken(data.get("name").toString());
						if (aivSharePointOAuthService.isAuthenticated(data.get("name").toString())) {
							result.put("connection", "Success");
						} else {
							result.put("connection", "Failed");
						}
					}
				}
			} else {

				String deptCode = data.get("deptCode").toString();
				JSONObject jo = new JSONObject(new String(Files.readAllBytes(datasourceFile(deptCode, data.get("g_filename"))), "UTF-8"));
				String idsEnv = jo.getString("TARGET_SITE_IDS");
				String[] siteIds = idsEnv.split(",");

				GraphServiceClient<?> client = new GraphClientFactory().create(jo.getString("AZURE_TENANT_ID"),
						jo.getString("AZURE_CLIENT_ID"), jo.getString("AZURE_CLIENT_SECRET"));
				// In this mode, success only means the factory returned a client; no site from
				// TARGET_SITE_IDS is contacted.
				if(client!=null) {
					result.put("connection", "Success");
				}else {
					result.put("connection", "Failed");
				}
			}
			return result;
		} catch (Exception e) {
			// Any exception, such as a missing map key or JSON field, yields null rather than a
			// Failed result.
			AuditLoggerUtil.log(6, 2,SharepointServices.class, e.getMessage(),data.containsKey("traceid")?data.get("traceid").toString():"Sharepoint",data.get("deptCode").toString(),e);
			return null;
		}
	}

	/**
	 * Same containment check as in SharepointExcelServices: the normalized file must lie strictly
	 * inside <repository>/<deptCode>/Resources/Datasources, so "../" segments or an empty name
	 * throw IllegalArgumentException.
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
