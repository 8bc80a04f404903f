/*
 * Handles Microsoft OAuth for SharePoint and installs the resulting Graph client in the shared
 * static `SharepointApp.graphClient`. `initFromJson` must run first, because it sets the config,
 * the token folder and the scopes that every other method reads. A browser sign-in goes through
 * `getAuthorizationUrl` and then `handleCallback`, which exchanges the code for a token. Tokens
 * are saved as serialized `StoredToken` files named <name>.ser inside repoPath. `isAuthenticated`,
 * `loadGraphClientFromToken` and `refreshToken` read or rewrite those files, and the two helpers
 * query Graph through the shared client.
 */
package com.galbelia.sharepoint.sign;

import com.galbelia.sharepoint.SharepointApp;
import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.AuthorizationCodeCredential;
import com.azure.identity.AuthorizationCodeCredentialBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class AivSharePointOAuthService {

  
    /**
     * Static, so each initFromJson call replaces the scopes for every instance.
     */
    private static List<String> SCOPES = List.of("Sites.Read.All", "offline_access");

    private MicrosoftOAuthConfig config;
    private String repoPath;
    private String userId;

    /**
     * jsonPath is the datasource config file; userId is stored but the token methods take the file
     * name as an argument instead.
     */
    public void initFromJson(String jsonPath, String repoPath, String userId) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            config = mapper.readValue(new File(jsonPath), MicrosoftOAuthConfig.class);
            this.repoPath = repoPath;
            this.userId = userId;
            // Scopes are split on commas without trimming. For example,
            // "Sites.Read.All,offline_access" yields two scopes.
            SCOPES=Arrays.asList(config.scopes.split(","));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load Microsoft OAuth config: " + e.getMessage(), e);
        }
    }
    public String getAuthorizationUrl(String state,String baseRedirectUrl) 
    {
    	 try {
    		    // The OAuth scope parameter expects space-separated scopes. Each value below is
    		    // URL-encoded so spaces and slashes survive in the query string.
    		    String scope = String.join(" ", SCOPES);
    		    return       "https://login.microsoftonline.com/" + config.tenant_id + "/oauth2/v2.0/authorize"
        		 +"?client_id=" + URLEncoder.encode(config.client_id, StandardCharsets.UTF_8)
        		 + "&response_type=code"
        		 +"&redirect_uri=" + URLEncoder.encode(baseRedirectUrl  , StandardCharsets.UTF_8)
        		 +"&response_mode=query"
        		 +"&scope=" + URLEncoder.encode(scope , StandardCharsets.UTF_8)
        		 +"&state="+URLEncoder.encode(state,StandardCharsets.UTF_8)
        		 +"&prompt=select_account";

    		} catch (Exception e) {
    		    throw new RuntimeException("Failed to build SharePoint authorization URL: " + e.getMessage(), e);
    		}
    }

  
    /**
     * credPath is the base name of the token file (without ".ser") inside repoPath.
     */
    public void handleCallback(String code,String credPath) {
        try {
            AuthorizationCodeCredential credential = new AuthorizationCodeCredentialBuilder()
                .clientId(config.client_id)
                .clientSecret(config.client_secret)
                .authorizationCode(code)
                .redirectUrl(config.redirect_uri)
                .tenantId(config.tenant_id)
                .build();

            // `block()` waits synchronously for the token exchange to finish.
            AccessToken token = credential.getToken(new TokenRequestContext().setScopes(SCOPES)).block();

            // Save tokens
            StoredToken stored = new StoredToken();
            stored.setAccessToken(token.getToken());
            stored.setExpiresAt(token.getExpiresAt().toInstant().toEpochMilli());
            stored.setRefreshToken(null); // refresh token not exposed here
            saveToken(stored,credPath);

            // Create Graph client
            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(SCOPES, credential);
            // The Graph client is built on the authorization-code credential itself, not on the
            // saved token string.
            SharepointApp.graphClient = GraphServiceClient.builder()
                .authenticationProvider(authProvider)
                .buildClient();

        } catch (Exception e) {
            throw new RuntimeException("Failed to handle OAuth callback: " + e.getMessage(), e);
        }
    }

    
    public boolean isAuthenticated(String name) {
        StoredToken token = loadToken(name);
        // Expiry is compared in epoch milliseconds. A missing, unreadable or out-of-folder file
        // counts as not authenticated.
        return token != null && token.getExpiresAt() > System.currentTimeMillis();
    }

    /** Acquire a new access token with the client credentials and store it */
    public void refreshToken(String name) {
        try {
            ConfidentialClientApplication app = ConfidentialClientApplication
            .builder(
                config.client_id,
                ClientCredentialFactory.createFromSecret(config.client_secret)
            )
            .authority("https://login.microsoftonline.com/" + config.tenant_id)
            .build();

        // The ".default" scope requests whatever Graph permissions are granted to the application,
        // not the configured SCOPES.
        ClientCredentialParameters parameters =
            ClientCredentialParameters.builder(
                Collections.singleton("https://graph.microsoft.com/.default")
            ).build();

        // `join()` blocks until the token arrives and rethrows any failure, which the catch below
        // wraps.
        IAuthenticationResult result =
            app.acquireToken(parameters).join();
            
            // save updated tokens
            StoredToken updated = new StoredToken();
            updated.setAccessToken(result.accessToken());
            updated.setExpiresAt(result.expiresOnDate().toInstant().toEpochMilli());
            // The new token overwrites <name>.ser, so a later isAuthenticated call on the same
            // name sees it.
            saveToken(updated,name);

            // rebuild Graph client
            TokenCredential tokenCredential = request -> {
                return Mono.just(
                    new AccessToken(
                        result.accessToken(),
                        result.expiresOnDate().toInstant().atOffset(ZoneOffset.UTC)
                    )
                );
            };

            TokenCredentialAuthProvider authProvider =
                new TokenCredentialAuthProvider(SCOPES, tokenCredential);

            SharepointApp.graphClient = GraphServiceClient.builder()
                .authenticationProvider(authProvider)
                .buildClient();

        } catch (Exception e) {
            throw new RuntimeException("Token refresh failed: " + e.getMessage(), e);
        }
    }

    /** Ensure Graph client is initialized from stored token */
    public void loadGraphClientFromToken(String name) {
    	StoredToken token = loadToken(name);
        // Same expiry test as isAuthenticated; callers are expected to check first, because a
        // missing or expired token throws here.
        if (token != null && token.getExpiresAt() > System.currentTimeMillis()) {
        	 long expiresAtMillis = token.getExpiresAt();
        	    Instant expiresAtInstant = Instant.ofEpochMilli(expiresAtMillis);

        	    OffsetDateTime expiresAtOffsetDateTime = expiresAtInstant.atOffset(ZoneOffset.UTC);
            TokenCredential tokenCredential = request -> {
                return Mono.just(new AccessToken(token.getAccessToken(), expiresAtOffsetDateTime));
            };

            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(SCOPES, tokenCredential);

             SharepointApp.graphClient = GraphServiceClient.builder()
                .authenticationProvider(authProvider)
                .buildClient();
        } else {
            throw new RuntimeException("Token expired or not found. Re-authentication required.");
        }
    }

    /** Helper: get a site from URL */
    public Site getSiteFromUrl(String sharePointUrl) {
        try {
            URI uri = new URI(sharePointUrl);
            String hostname = uri.getHost();
            String path = uri.getPath();  // e.g. "/sites/{siteName}/Shared Documents"
            // Graph resolves a site from "hostname:/path".
            String formattedPath = hostname + ":" + path;
            return SharepointApp.graphClient.sites(formattedPath).buildRequest().get();
        } catch (Exception e) {
            throw new RuntimeException("Failed to resolve site: " + e.getMessage(), e);
        }
    }

    /** Helper: get a DriveItem (file or folder) */
    public DriveItem getDriveItem(String siteId, String itemPath) {
        try {
            // itemPath is relative to the root of the site's default drive.
            return SharepointApp.graphClient.sites(siteId)
                .drive()
                .root()
                .itemWithPath(itemPath)
                .buildRequest()
                .get();
        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch drive item: " + e.getMessage(), e);
        }
    }

    // ----------------- Token Persistence -----------------

    private void saveToken(StoredToken token,String credPath) {
        try {
            File dir = new File(repoPath);
            // Creates the token folder on first save.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, credPath+".ser");
            // Refuses a credPath that escapes repoPath. For example, "../x" resolves outside it.
            if (!isInsideRepo(file)) throw new RuntimeException("Failed to save token");
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(token);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save token", e);
        }
    }

    private StoredToken loadToken(String name) {
        File file = new File(repoPath, name+".ser");
        // Returns null instead of throwing, so callers treat a bad or missing file as signed out.
        if (!file.exists() || !isInsideRepo(file)) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            return (StoredToken) ois.readObject();
        } catch (Exception e) {
            // Read or cast failures also return null.
            return null;
        }
    }
    private boolean isInsideRepo(File file) {
        // Both paths are made absolute and normalized before the prefix test, so ".." segments
        // cannot slip past it.
        Path base = new File(repoPath).toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }
    public GraphServiceClient<Request> getGraphClient()
    {
      return SharepointApp.graphClient;
    }
}
