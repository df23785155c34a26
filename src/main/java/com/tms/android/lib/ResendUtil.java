package com.tms.android.lib;

import java.net.HttpURLConnection;

/**
 * Decides whether a failed send is worth storing for a later automatic resend.
 */
public class ResendUtil {
	private static final int HTTP_TOO_MANY_REQUESTS = 429;

	/**
	 * True for failures that may pass on a later try: no valid HTTP answer (-1), a request
	 * timeout (408), throttling (429) or a server-side error (5xx). Other client errors (4xx) would
	 * fail the same way again.
	 */
	public static boolean shouldRetryRequest(int responseCode) {
		return responseCode < 100
				|| responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
				|| responseCode == HTTP_TOO_MANY_REQUESTS
				|| responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
}
