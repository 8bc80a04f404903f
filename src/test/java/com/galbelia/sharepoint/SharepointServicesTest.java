/*
 * Runs the jobs of SharepointServices and SharepointExcelServices end to end. A temporary
 * repository holds the credentials files, and a separate JVM runs stubs/GraphStandIn.java over a
 * temporary data folder laid out as <host>/sites/<site>/<path>. The Spring context listens on a
 * random port, with app.repositoryLocation pointing at the temporary repository, so the services
 * and the callback controller read the same folder. The GraphStandIn process starts once before
 * all tests and stops after them, so every test shares its data and the credentials files written
 * in startStandIn. Sign-in and callback tests also write into that shared Datasources folder.
 */
package com.galbelia.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbelia.data.dao.CommonDatasource;
import com.galbelia.data.dao.DatasetDetails;
import com.galbelia.data.dao.MetaData;
import com.galbelia.sharepoint.sign.AivSharePointOAuthService;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The jobs as the dataset engine calls them, against the stand-in of stubs/ started on data written here. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SharepointServicesTest {

	static final Path REPO = tempDirectory("sharepoint-repo");
	/**
	 * Matches the folder the callback controller builds for deptCode D1.
	 */
	static final Path DATASOURCES = REPO.resolve("D1/Resources/Datasources");
	/**
	 * Root the GraphStandIn process reads; the site Finance lives at
	 * contoso.sharepoint.com/sites/Finance beneath it.
	 */
	static final Path STAND_IN_DATA = tempDirectory("sharepoint-standin");
	static final String SITE = "https://contoso.sharepoint.com/sites/Finance";
	/**
	 * Started in startStandIn and destroyed in stopStandIn; all tests share this one process.
	 */
	static Process standIn;

	/**
	 * Random port of this context, used as the base of the sign-in redirect and of direct callback
	 * calls.
	 */
	@LocalServerPort
	int port;

	@DynamicPropertySource
	static void repositoryLocation(DynamicPropertyRegistry registry) {
		// The supplier is read when Spring resolves the property; REPO already exists because
		// static fields are initialised first.
		registry.add("app.repositoryLocation", REPO::toString);
	}

	/**
	 * Wraps the checked IOException so the helper can initialise static final fields.
	 */
	static Path tempDirectory(String prefix) {
		try {
			return Files.createTempDirectory(prefix);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		Files.createDirectories(DATASOURCES);
		Files.createDirectories(REPO.resolve("econfig"));
		// Read from the project's repository folder, so the tests must run from the project root.
		Files.copy(Paths.get("repository/econfig/sharepointcols.json"), REPO.resolve("econfig/sharepointcols.json"));
		// secret.json carries the secret that the apps file accepts for app1; wrong.json has the
		// same fields with a different secret.
		Files.writeString(DATASOURCES.resolve("secret.json"), clientSecretFile("s3cret"));
		Files.writeString(DATASOURCES.resolve("wrong.json"), clientSecretFile("wrong"));

		Path site = STAND_IN_DATA.resolve("contoso.sharepoint.com/sites/Finance");
		Files.createDirectories(site.resolve("Reports"));
		// Registers app1 with the secret used by secret.json and signin.json.
		Files.writeString(STAND_IN_DATA.resolve("apps"), "app1 s3cret\n");
		// A city,amount header with two data rows, read back as the strings Paris, 10 and Lyon,
		// 20.
		Files.writeString(site.resolve("Reports/data.csv"), "city,amount\nParis,10\nLyon,20\n");
		// Two objects with a nested owner, expected back as id and owner.name columns.
		Files.writeString(site.resolve("notes.json"), "[{\"id\":1,\"owner\":{\"name\":\"Ann\"}},{\"id\":2,\"owner\":{\"name\":\"Bob\"}}]");
		// A header row region,sales and one data row North,12.5, so the Excel reader yields one
		// string column and one number column.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(site.resolve("Reports/q1.xlsx"))) {
			XSSFSheet sheet = workbook.createSheet("Q1");
			sheet.createRow(0).createCell(0).setCellValue("region");
			sheet.getRow(0).createCell(1).setCellValue("sales");
			sheet.createRow(1).createCell(0).setCellValue("North");
			sheet.getRow(1).createCell(1).setCellValue(12.5);
			workbook.write(out);
		}
		// A fixed modification time lets the listing test expect a single known date after
		// dd/MM/yyyy reformatting; the Archive files keep their real times.
		for (String item : List.of("Reports", "Reports/data.csv", "Reports/q1.xlsx", "notes.json"))
			Files.setLastModifiedTime(site.resolve(item), FileTime.from(Instant.parse("2024-05-01T10:15:30Z")));
		Path archive = Files.createDirectories(STAND_IN_DATA.resolve("contoso.sharepoint.com/sites/Archive"));
		// 201 empty files, so listsEveryPageOfALargeFolder can check that a listing spanning more
		// than one page returns every item; no file is opened.
		for (int i = 0; i < 201; i++)
			Files.writeString(archive.resolve("f" + i + ".xlsx"), "");
		// Same credentials as secret.json, with the target site changed from Finance to Archive by
		// string replacement.
		Files.writeString(DATASOURCES.resolve("archive.json"), clientSecretFile("s3cret").replace("Finance", "Archive"));

		// Runs the single-file source with the same java launcher as this JVM, falling back to
		// java on the PATH.
		String java = ProcessHandle.current().info().command().orElse("java");
		standIn = new ProcessBuilder(java, "stubs/GraphStandIn.java", STAND_IN_DATA.toString()).redirectErrorStream(true).start();
		// Blocks until the first output line appears, with errors merged into the stream. End of
		// stream gives null, which fails setup just as any other line would.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("stand-in ready"), "stand-in did not start: " + line);
	}

	@AfterAll
	static void stopStandIn() throws InterruptedException {
		// destroy asks the process to stop, and waitFor blocks until it has exited.
		standIn.destroy();
		standIn.waitFor();
	}

	/**
	 * Client-secret credentials file: tenant t1, client app1, the given secret, and the Finance
	 * site as target.
	 */
	static String clientSecretFile(String secret) {
		return "{\"AZURE_TENANT_ID\":\"t1\",\"AZURE_CLIENT_ID\":\"app1\",\"AZURE_CLIENT_SECRET\":\"" + secret
				+ "\",\"TARGET_SITE_IDS\":\"contoso.sharepoint.com:/sites/Finance\"}";
	}

	/**
	 * Connection request as testConnection and getDataSourceDetails receive it. fileName is used
	 * as given, which is how ../../x.json reaches outside the Datasources folder.
	 */
	static Map<String, Object> request(String fileName) {
		Map<String, Object> data = new HashMap<>();
		data.put("deptCode", "D1");
		data.put("g_key_type", "secret");
		data.put("g_filename", fileName);
		data.put("ext_ds", Map.of("g_filename", fileName));
		return data;
	}

	/**
	 * Builds a one-source request. signin.json selects g_key_type signin and any other name
	 * selects secret; the data source name is the file name minus .json, e.g. signin.
	 */
	static DatasetDetails details(String url, String credentials, boolean metaFlag, List<MetaData> metaData) {
		DatasetDetails.DataSource dataSource = new DatasetDetails.DataSource();
		dataSource.setG_filename(credentials);
		dataSource.setG_key_type(credentials.equals("signin.json") ? "signin" : "secret");
		dataSource.setName(credentials.replace(".json", ""));
		DatasetDetails.Source source = new DatasetDetails.Source();
		source.setName("src1");
		source.setUrl(url);
		source.setDataSource(dataSource);
		DatasetDetails details = new DatasetDetails();
		details.setDeptCode("D1");
		details.setRepoLoc(REPO.toString());
		details.setMetaFlag(metaFlag);
		details.setMetaData(metaData);
		details.setSources(List.of(source));
		return details;
	}

	/** What the consumer receives up to the first STOP, after which only STOP may come. */
	static List<Object> receive(CommonDatasource datasource, DatasetDetails details, boolean metaCall) {
		List<Object> received = new ArrayList<>();
		DatasetDetails.Source source = details.getSources().get(0);
		if (metaCall)
			datasource.getMetaData(details, source, Map.of(), received::add, "D1", "t-1");
		else
			datasource.getData(details, source, Map.of(), received::add, "D1", "t-1");
		// indexOf is -1 when no STOP arrives, and subList(-1, …) then throws, so a job that never
		// sends STOP fails too.
		assertTrue(received.subList(received.indexOf("STOP"), received.size()).stream().allMatch("STOP"::equals), received::toString);
		// The returned view stops before the first STOP.
		return received.subList(0, received.indexOf("STOP"));
	}

	/**
	 * Only key, type and ctype are set; index, alias and tableName stay at their defaults.
	 */
	static MetaData column(String key, String type, String ctype) {
		MetaData md = new MetaData();
		md.setKey(key);
		md.setType(type);
		md.setCtype(ctype);
		return md;
	}

	@Test
	void credentialsFileOutsideTheDatasourcesFolderIsNotRead() throws IOException {
		// ../../x.json resolves from Datasources to D1/x.json, so both jobs must answer null
		// rather than read it.
		Files.writeString(REPO.resolve("D1/x.json"), clientSecretFile("s3cret"));
		assertNull(new SharepointServices().testConnection(request("../../x.json")));
		assertNull(new SharepointExcelServices().getDataSourceDetails(request("../../x.json"), Map.of()));
	}

	@Test
	void clientSecretConnectionSucceeds() {
		// Map equality, so the answer must hold exactly this one entry.
		assertEquals(Map.of("connection", "Success"), new SharepointServices().testConnection(request("secret.json")));
	}

	@Test
	void listsFoldersAndExcelFilesOfEachSite() {
		// Only folders and .xlsx files are expected, in this order; data.csv and notes.json are
		// left out.
		Map<String, Object> result = new SharepointExcelServices().getDataSourceDetails(request("secret.json"), Map.of());
		List<?> files = (List<?>) result.get("files");
		assertEquals(List.of("q1.xlsx:xlsx", "Reports:folder"), files.stream()
				.map(f -> ((Map<?, ?>) f).get("name") + ":" + ((Map<?, ?>) f).get("type")).collect(Collectors.toList()));
		// site is expected as the host and site name joined by a comma.
		assertEquals("contoso.sharepoint.com,Finance", ((Map<?, ?>) files.get(0)).get("site"));
	}

	@Test
	void readsTheRowsOfExcelCsvAndJsonFiles() {
		SharepointServices services = new SharepointServices();
		// The path carries %20 as a browser sends it; the files sit in the site's Shared Documents
		// library.
		String folder = SITE + "/Shared%20Documents/Reports/";
		// Excel numbers arrive as Double 12.5, CSV values as strings, and JSON numbers as Integer,
		// so List.of(1, "Ann") matches.
		assertEquals(List.of(List.of("North", 12.5)), receive(services, details(folder + "q1.xlsx", "secret.json", false, null), false));
		assertEquals(List.of(List.of("Paris", "10"), List.of("Lyon", "20")),
				receive(services, details(folder + "data.csv", "secret.json", false, null), false));
		assertEquals(List.of(List.of(1, "Ann"), List.of(2, "Bob")),
				receive(services, details(SITE + "/Shared%20Documents/notes.json", "secret.json", false, null), false));
	}

	@Test
	void readsTheColumnsOfAFile() {
		// metaFlag true and a metadata call: one consumer call carrying the whole column list.
		List<Object> received = receive(new SharepointExcelServices(),
				details(SITE + "/Shared%20Documents/Reports/q1.xlsx", "secret.json", true, null), true);
		assertEquals(1, received.size());
		// Each entry reads key:alias:type:updatedIndex:tableName; sales is number because of the
		// cell 12.5, and tableName is the source name src1.
		assertEquals(List.of("region:region:string:0:src1", "sales:sales:number:1:src1"), ((List<?>) received.get(0))
				.stream().map(c -> (MetaData) c).map(c -> c.getKey() + ":" + c.getAlias() + ":" + c.getType() + ":"
						+ c.getUpdatedIndex() + ":" + c.getTableName())
				.collect(Collectors.toList()));
	}

	@Test
	void listsASiteDriveAsRowsWithReformattedColumns() {
		// name is to be upper-cased and lastModifiedDateTime reformatted; type has no entry.
		List<MetaData> metaData = List.of(column("name", "string", "upper"),
				column("lastModifiedDateTime", "datetime", "dd/MM/yyyy"));
		List<Object> rows = receive(new SharepointServices(), details(SITE, "secret.json", false, metaData), false);
		// Each row has three values in listing order: the upper-cased name, the item type and the
		// reformatted date.
		assertEquals(List.of(List.of("REPORTS", "folder", "01/05/2024"), List.of("DATA.CSV", "csv", "01/05/2024"),
				List.of("Q1.XLSX", "xlsx", "01/05/2024"), List.of("NOTES.JSON", "json", "01/05/2024")), rows);
		// Without metadata, each item carries all five listing columns, checked here by row size.
		List<Object> withoutMetaData = receive(new SharepointServices(), details(SITE, "secret.json", false, null), false);
		assertEquals(List.of("Reports:5", "data.csv:5", "q1.xlsx:5", "notes.json:5"), withoutMetaData.stream()
				.map(r -> ((List<?>) r).get(0) + ":" + ((List<?>) r).size()).collect(Collectors.toList()));
	}

	@Test
	void listsEveryPageOfALargeFolder() {
		// All 201 files must appear, both in the details listing and as data rows.
		Map<String, Object> result = new SharepointExcelServices().getDataSourceDetails(request("archive.json"), Map.of());
		assertEquals(201, ((List<?>) result.get("files")).size());
		String archive = "https://contoso.sharepoint.com/sites/Archive";
		assertEquals(201, receive(new SharepointServices(), details(archive, "archive.json", false, null), false).size());
	}

	@Test
	void listsTheColumnsOfASiteListing() {
		DatasetDetails details = details(SITE, "secret.json", true, null);
		// The column list is the first and only value before STOP.
		List<?> all = (List<?>) receive(new SharepointServices(), details, true).get(0);
		assertEquals(List.of("name", "type", "size", "lastModifiedDateTime", "webUrl"),
				all.stream().map(c -> ((MetaData) c).getKey()).collect(Collectors.toList()));
		// Asking for webUrl then size still yields size first at index 0, in listing order.
		details.getSources().get(0).setRequiredCols(List.of("webUrl", "size"));
		List<?> requested = (List<?>) receive(new SharepointServices(), details, true).get(0);
		assertEquals(List.of("size:number:0", "webUrl:string:1"), requested.stream()
				.map(c -> ((MetaData) c).getKey() + ":" + ((MetaData) c).getType() + ":" + ((MetaData) c).getIndex())
				.collect(Collectors.toList()));
	}

	@Test
	void wrongClientSecretGivesNoRows() {
		// A rejected secret sends nothing before STOP, and the job does not throw.
		assertEquals(List.of(), receive(new SharepointServices(), details(SITE, "wrong.json", false, null), false));
	}

	/**
	 * Follows redirects, so a single call goes from the authorization address on to the callback.
	 */
	static HttpResponse<String> browse(String url) throws Exception {
		return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
				.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void signInStoresATokenThatReadsFiles() throws Exception {
		String baseurl = "http://localhost:" + port;
		// Sign-in credentials whose redirect points at this context's own callback endpoint.
		Files.writeString(DATASOURCES.resolve("signin.json"), "{\"client_id\":\"app1\",\"client_secret\":\"s3cret\","
				+ "\"tenant_id\":\"t1\",\"redirect_uri\":\"" + baseurl + "/v5/sharepoint/allow/callback\","
				+ "\"scopes\":\"Sites.Read.All,offline_access\"}");
		Map<String, Object> data = request("signin.json");
		// Sign-in mode; name signin decides the token file signin.ser.
		data.putAll(Map.of("g_key_type", "signin", "username", "ann", "name", "signin", "baseurl", baseurl));
		String csv = SITE + "/Shared%20Documents/Reports/data.csv";
		// A client-secret read of the same file, whose result is not checked.
		receive(new SharepointServices(), details(csv, "secret.json", false, null), false);
		// Before sign-in there is no token, so the signin datasource sends no rows.
		assertEquals(List.of(), receive(new SharepointServices(), details(csv, "signin.json", false, null), false));

		// The first testConnection answers with an authorization address instead of Success.
		String authorizationUrl = new SharepointServices().testConnection(data).get("connection").toString();
		assertTrue(authorizationUrl.startsWith("https://login.microsoftonline.com/t1/oauth2/v2.0/authorize?"), authorizationUrl);
		// Following the address reaches the callback, which must leave signin.ser in Datasources.
		assertEquals(200, browse(authorizationUrl).statusCode());
		assertTrue(Files.exists(DATASOURCES.resolve("signin.ser")));
		// With the token stored, the same request now reports Success.
		assertEquals("Success", new SharepointServices().testConnection(data).get("connection"));

		assertEquals(List.of(List.of("Paris", "10"), List.of("Lyon", "20")), receive(new SharepointServices(),
				details(csv, "signin.json", false, null), false));
		// A new AivSharePointOAuthService resolves the site from its address, then a file by its
		// path within that site's drive.
		AivSharePointOAuthService signedIn = new AivSharePointOAuthService();
		Site site = signedIn.getSiteFromUrl(SITE);
		DriveItem item = signedIn.getDriveItem(site.id, "Reports/q1.xlsx");
		assertEquals("Finance", site.name);
		assertEquals("q1.xlsx", item.name);
	}

	@Test
	void callbackWithAnUnknownStateIsRefused() throws Exception {
		// A snapshot of the folder before the call, compared afterwards to show that nothing was
		// written.
		List<Path> before = Files.list(DATASOURCES).sorted().collect(Collectors.toList());
		HttpResponse<String> response = browse("http://localhost:" + port + "/v5/sharepoint/allow/callback?code=c1&state=unknown");
		// 400 is the badRequest the controller sends for a state it does not hold.
		assertEquals(400, response.statusCode());
		assertEquals(before, Files.list(DATASOURCES).sorted().collect(Collectors.toList()));
	}
}
