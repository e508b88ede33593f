package com.norraria.lib.web;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the HTTP client each request runs on. Callers cast the result to DefaultHttpClient and set
 * their own timeouts on it.
 */
public class WebMethodHttpClient {

	/**
	 * Every caller passes true; the flag does not change the client returned.
	 */
	public static HttpClient newInstance(boolean flag) {
		return new DefaultHttpClient();
	}
}
