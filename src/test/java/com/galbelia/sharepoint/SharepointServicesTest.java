package com.galbelia.sharepoint;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class SharepointServicesTest {

	static final Path REPO = tempRepository();
	static final Path DATASOURCES = REPO.resolve("D1/Resources/Datasources");

	@DynamicPropertySource
	static void repositoryLocation(DynamicPropertyRegistry registry) {
		registry.add("app.repositoryLocation", REPO::toString);
	}

	static Path tempRepository() {
		try {
			return Files.createTempDirectory("sharepoint-repo");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String clientSecretFile(String secret) {
		return "{\"AZURE_TENANT_ID\":\"t1\",\"AZURE_CLIENT_ID\":\"app1\",\"AZURE_CLIENT_SECRET\":\"" + secret
				+ "\",\"TARGET_SITE_IDS\":\"contoso.sharepoint.com:/sites/Finance\"}";
	}

	static Map<String, Object> request(String fileName) {
		Map<String, Object> data = new HashMap<>();
		data.put("deptCode", "D1");
		data.put("g_key_type", "secret");
		data.put("g_filename", fileName);
		data.put("ext_ds", Map.of("g_filename", fileName));
		return data;
	}

	@Test
	void credentialsFileOutsideTheDatasourcesFolderIsNotRead() throws IOException {
		Files.createDirectories(DATASOURCES);
		Files.writeString(REPO.resolve("D1/x.json"), clientSecretFile("s3cret"));
		assertNull(new SharepointServices().testConnection(request("../../x.json")));
		assertNull(new SharepointExcelServices().getDataSourceDetails(request("../../x.json"), Map.of()));
	}
}
