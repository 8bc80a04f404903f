/*
 * Serializable record of one datasource's sign-in: access token, refresh token and expiry.
 */
package com.galbelia.sharepoint.sign;

import java.io.Serializable;

/** A signed-in datasource's token, kept as <name>.ser beside its credentials file. */
public class StoredToken implements Serializable {

	/**
	 * A fixed id keeps earlier .ser files readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String refreshToken;
	private long expiresAt;

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
	public long getExpiresAt() { return expiresAt; }
	public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }
}
