/*
 * Blocking HTTP client base whose subclasses map relative paths to absolute URLs.
 */
package com.lanralin.instavoip.android.softphone.service;

import com.loopj.android.http.SyncHttpClient;

public abstract class SyncRestClient extends SyncHttpClient {
	public abstract String getAbsoluteUrl(String relativeUrl);
}
