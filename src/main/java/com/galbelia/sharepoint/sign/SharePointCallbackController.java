/*
 * Finishes a browser sign-in. The state value selects the request details stored when sign-in
 * began, those details locate the credentials file, and AivSharePointOAuthService handles the
 * returned code for the datasource. SharepointServicesTest then expects a <name>.ser token beside
 * the credentials file.
 */
package com.galbelia.sharepoint.sign;

import com.galbelia.sharepoint.SharepointApp;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Where Microsoft's sign-in sends the browser back, with the state that testConnection stored. */
@RestController
public class SharePointCallbackController {

	@GetMapping("/v5/sharepoint/allow/callback")
	public ResponseEntity<String> callback(@RequestParam String code, @RequestParam String state) {
		@SuppressWarnings("unchecked")
		Map<String, Object> details = (Map<String, Object>) SharepointApp.storedetails.remove(state);
		// An unknown state returns before any file is read or written, which
		// callbackWithAnUnknownStateIsRefused checks.
		if (details == null)
			return ResponseEntity.badRequest().body("Unknown sign-in state.");
		// deptCode, name and cred_file come from the stored details; a missing name throws on
		// toString.
		String folder = SharepointApp.REPOSITORYLOCATION_PATH + "/" + details.get("deptCode") + "/Resources/Datasources/";
		String name = details.get("name").toString();
		AivSharePointOAuthService aivSharePointOAuthService = new AivSharePointOAuthService();
		// The service is initialised from the credentials file and folder before handleCallback is
		// given the code.
		aivSharePointOAuthService.initFromJson(folder + details.get("cred_file"), folder, name);
		aivSharePointOAuthService.handleCallback(code, name);
		return ResponseEntity.ok("Signed in to SharePoint as datasource " + name + ". You can close this page.");
	}
}
