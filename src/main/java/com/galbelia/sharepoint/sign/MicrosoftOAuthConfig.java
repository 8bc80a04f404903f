package com.galbelia.sharepoint.sign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The sign-in datasource's credentials file; scopes are comma-separated. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicrosoftOAuthConfig {
	public String client_id;
	public String client_secret;
	public String tenant_id;
	public String redirect_uri;
	public String scopes;
}
