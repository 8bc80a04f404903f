/*
 * Starts the full Spring context with the default properties and checks the static repository path
 * the application sets at startup.
 */
package com.galbelia.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SharepointAppTest {

	@Test
	void startSetsRepositoryLocationFromApplicationProperties() {
		// Assumes the default app.repositoryLocation is the relative folder repository, and that
		// the test runs from the project root, where econfig/sharepointcols.json must exist.
		assertEquals("repository", SharepointApp.REPOSITORYLOCATION_PATH);
		assertTrue(Files.exists(Paths.get(SharepointApp.REPOSITORYLOCATION_PATH, "econfig", "sharepointcols.json")));
	}
}
