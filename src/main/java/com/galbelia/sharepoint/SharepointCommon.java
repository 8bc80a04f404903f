/*
 * Walks SharePoint document libraries through the Microsoft Graph client. It either collects
 * folder and Excel entries into a list of maps or streams one row per item to a consumer. For
 * streaming, column definitions come from a JSON file under the repository root and are narrowed
 * to the requested keys. Each row is built by reading DriveItem public fields along dotted paths
 * and reformatting values per the supplied metadata. Listings are fully paged before iteration,
 * folders are descended recursively, and streaming callers receive "STOP" after the last row or
 * after a failure.
 */
package com.galbelia.sharepoint;

import com.galbelia.data.dao.DataCommonUtility;
import com.galbelia.data.dao.MetaData;
import com.galbelia.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SharepointCommon {

	/**
	 * Appends to and returns the caller's list, and a null parentId starts at the drive root.
	 * Folders are added after their descendants, so for root/A/b.xlsx the list reads b.xlsx, then
	 * A. Only names ending in lower-case ".xlsx" are kept, and items that are neither folder nor
	 * file are ignored.
	 */
	public static List<Map<String, Object>> listDriveItemsRecursive(GraphServiceClient<?> client, String siteId,
			String parentId, List<Map<String, Object>> lists) {

		DriveItemCollectionPage items;

		if (parentId == null) {
			items = client.sites(siteId).drive().root().children().buildRequest().get();
		} else {
			items = client.sites(siteId).drive().items(parentId).children().buildRequest().get();
		}

		for (DriveItem di : allPages(items)) {
			Map<String, Object> details = new HashMap<>();
			if (di.folder != null) {
				details.put("site", siteId);
				details.put("id", di.id);
				details.put("type", "folder");
				details.put("name", di.name);
				// the recursive call appends its results to the same list
				listDriveItemsRecursive(client, siteId, di.id, lists);
				lists.add(details);
			} else if (di.file != null) {
				if (!di.name.endsWith(".xlsx")) {
					continue; // Skip non-Excel files
				} else {
					details.put("site", siteId);
					details.put("id", di.id);
					details.put("type", getFileExtension(di.name));
					details.put("name", di.name);
					lists.add(details);
				}
			}
		}
		return lists;
	}

	public void listDriveItemsRecursiveConsume(GraphServiceClient<?> client, String siteId, String parentId,
			String url, Consumer<Object> buf, List<MetaData> metadataIN, List<String> colRequested, String name,
			String traceid, String deptCode) {

		try {
			Map<String, MetaData> metData = metadataIN != null ? new DataCommonUtility().getTransformedMetaData(metadataIN)
					: null;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			
			List<Map<String,Object>> allGrp = new ArrayList<>();
			// The column file is optional: when it is missing, allGrp stays empty and each item
			// yields an empty row.
			if (Paths.get(SharepointApp.REPOSITORYLOCATION_PATH + "/econfig/sharepointcols.json").toFile().exists())
				allGrp.addAll(
					new ObjectMapper().readValue(Files.readAllBytes(
						Paths.get(SharepointApp.REPOSITORYLOCATION_PATH + "/econfig/sharepointcols.json")),
						new TypeReference<List<Map<String, Object>>>() {
						})
				);
			// A null or empty request keeps every configured column; otherwise only entries whose
			// "key" is listed survive, in the file's order.
			allGrp = allGrp.stream().filter(col->{
				if(colRequested == null || colRequested.size() == 0) return true;
				if(colRequested .size() > 0 && colRequested.contains(col.get("key")))  return true;
				return false;
			}).collect(Collectors.toList());
			List<Object> array = new ArrayList<>();

			loopDriverItem(array, allGrp, metData, formatter, buf, traceid, deptCode, client, url, siteId, parentId, null);

			
			// Consumers get STOP either here or from the catch below, so the stream is ended on
			// success and on failure.
			buf.accept("STOP");
		}catch(Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointUtils.class, e.getMessage(),traceid,deptCode,e);
			buf.accept("STOP");
		}

	}
	
	/**
	 * At the top level (null parentId) the drive is resolved from url, and recursive calls reuse
	 * that drive with the folder id. Rows are emitted in pre-order, so a folder's row precedes its
	 * children's rows.
	 */
	public void loopDriverItem(List<Object> array,List<Map<String, Object>> allGrp,Map<String, MetaData> metData,SimpleDateFormat formatter, Consumer<Object> buf,String traceid,String deptCode,GraphServiceClient<?> client, String url, String siteId, String parentId,Drive drive) {
		try {
			DriveItemCollectionPage items;
			if (parentId == null) {
				drive = getDefaultDriveForSite(url, client);
				// List its root folder items
				items = listRootFolderItems(url, client, drive);
			} else {
				items = client.drives(drive.id).items(parentId).children().buildRequest().get();
			}
			String formattedValue = null;
			for (DriveItem di : allPages(items)) {
				array = new ArrayList<>();
				for (Map<String, Object> cols : allGrp) {
					// The "type" column ignores its path and reports "folder" or the file
					// extension.
					if (cols.get("key").toString().equalsIgnoreCase("type"))
						array.add(di.folder != null ? "folder" : getFileExtension(di.name));
					else {
						Object value = getValueByPath(di, cols.get("path").toString());
						// Date-like metadata types with a non-blank ctype go through
						// changeDateFormat. A Date value is first rendered with the yyyy-MM-dd
						// HH:mm:ss formatter, and any other value via toString.
						if (metData != null && metData.containsKey(cols.get("key"))
								&& (metData.get(cols.get("key")).getType().equalsIgnoreCase("date")
										|| metData.get(cols.get("key")).getType().equalsIgnoreCase("timestamp")
										|| metData.get(cols.get("key")).getType().equalsIgnoreCase("datetime"))
								&& metData.get(cols.get("key")).getCtype() != null
								&& StringUtils.isNotBlank(metData.get(cols.get("key")).getCtype())) {
							if (value != null) {
								formattedValue = value instanceof Date ? formatter.format(value) : value.toString();
								array.add(new DataCommonUtility().changeDateFormat(formattedValue,
										metData.get(cols.get("key")).getCtype(), deptCode, traceid));
							} else {
								array.add(null);
							}
						} else if (metData != null && metData.containsKey(cols.get("key"))
								&& metData.get(cols.get("key")).getType().equalsIgnoreCase("string")
								&& metData.get(cols.get("key")).getCtype() != null
								&& StringUtils.isNotBlank(metData.get(cols.get("key")).getCtype())) {
							if (value != null) {
								formattedValue = value instanceof Date ? formatter.format(value) : value.toString();
								array.add(new DataCommonUtility().changeStringFormat(formattedValue,
										metData.get(cols.get("key")).getCtype(), deptCode, traceid));
							} else {
								array.add(null);
							}

						} else if (metData == null || metData.containsKey(cols.get("key"))) {
							array.add(value instanceof Date ? formatter.format(value) : value);
						}
					}
				} 
				// Items that are neither folder nor file are read but never emitted.
				if (di.folder != null) {
					buf.accept(array);
					loopDriverItem(new ArrayList<>(), allGrp, metData, formatter, buf, traceid, deptCode, client, url, siteId, di.id,drive);
				} else if (di.file != null) {
					buf.accept(array);
				}
			} 
		}catch(Exception e) {
			AuditLoggerUtil.log(6, 2,SharepointUtils.class, e.getMessage(),traceid,deptCode,e);
			throw new RuntimeException("Failed to list SharePoint drive items: " + e.getMessage(), e);
		}
	}

	/** The items of every page of a listing, following its next-page links. */
	static List<DriveItem> allPages(DriveItemCollectionPage page) {
		// Pages are fetched one after another and accumulated in memory, and the loop ends when
		// the service returns no next-page link.
		List<DriveItem> items = new ArrayList<>(page.getCurrentPage());
		while (page.getNextPage() != null) {
			page = page.getNextPage().buildRequest().get();
			items.addAll(page.getCurrentPage());
		}
		return items;
	}

	public Drive getDefaultDriveForSite(String sharePointUrl, GraphServiceClient<?> client) {
		Site site = resolveSiteFromUrl(sharePointUrl, client);
		return client.sites(site.id).drive().buildRequest().get();
	}

	public DriveItemCollectionPage listRootFolderItems(String sharePointUrl, GraphServiceClient<?> client, Drive drive) {
		return client.drives(drive.id).root().children().buildRequest().get();

	}

	public Site resolveSiteFromUrl(String sharePointUrl, GraphServiceClient<?> client) {
		try {
			URI uri = new URI(sharePointUrl);
			String hostname = uri.getHost(); // e.g., contoso.sharepoint.com
			String path = uri.getPath(); // e.g., /sites/ReportsSite
			// Builds the hostname:path form that addresses a site by its server-relative path; a
			// malformed URL or a failed lookup becomes a RuntimeException.
			String formattedPath = hostname + ":" + path;
			return client.sites(formattedPath).buildRequest().get();
		} catch (Exception e) {
			throw new RuntimeException("Failed to resolve SharePoint site from URL: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the text after the last dot: "report.xlsx" gives "xlsx", "a.tar.gz" gives "gz", and
	 * a name with no dot gives an empty string.
	 */
	public static String getFileExtension(String fileName) {
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex == -1) {
			return ""; // No extension found
		}
		return fileName.substring(lastIndex + 1);
	}

	/**
	 * Follows a dotted path through public fields only: "a.b" reads field a of obj, then field b
	 * of that value. A null along the way, an unknown or non-public field, or a null path yields
	 * null rather than an exception.
	 */
	static Object getValueByPath(Object obj, String path) {
		try {
			String[] parts = path.split("\\.");
			Object current = obj;
			for (String part : parts) {
				if (current == null)
					return null;
				Field field = current.getClass().getField(part);
				current = field.get(current);
			}
			return current;
		} catch (Exception e) {
			return null;
		}
	}

}
