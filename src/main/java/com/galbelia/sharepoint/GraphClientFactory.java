/*
 * Builds a Microsoft Graph SDK client that calls Graph as the application itself, from a tenant
 * id, client id and client secret.
 */
package com.galbelia.sharepoint;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.requests.GraphServiceClient;

import java.util.List;

import okhttp3.Request;

/** Graph client for an app registration's client secret (client-credentials flow). */
public class GraphClientFactory {

	/**
	 * Each call builds a new credential and client; nothing here is cached.
	 */
	public GraphServiceClient<Request> create(String tenantId, String clientId, String clientSecret) {
		ClientSecretCredential credential = new ClientSecretCredentialBuilder().tenantId(tenantId).clientId(clientId)
				.clientSecret(clientSecret).build();
		// The .default scope requests every application permission already granted to the
		// registration, which is the only scope form the client-credentials flow accepts.
		TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
				List.of("https://graph.microsoft.com/.default"), credential);
		return GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
	}
}
