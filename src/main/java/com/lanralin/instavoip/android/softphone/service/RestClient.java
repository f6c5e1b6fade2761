/*
 * Asynchronous HTTP client base whose subclasses map relative paths to absolute URLs.
 */
package com.lanralin.instavoip.android.softphone.service;

import com.loopj.android.http.AsyncHttpClient;

public abstract class RestClient extends AsyncHttpClient {
	public abstract String getAbsoluteUrl(String relativeUrl);
}
