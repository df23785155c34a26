/*
 * Runs a local JDK HttpServer and points the app's url preference at it. The tests then call
 * TmsHttpRequest.getWithCaching to check when it answers from the network, from DiskBasedCache or
 * with an error. The handler reads the status and body fields on each request, so a test can
 * change the status between calls. Stopping the server makes later calls fail to connect.
 */
package com.tms.android.lib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.tms.android.lib.ContextWrapper;

/** getWithCaching answers from the server, then from DiskBasedCache once the server can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class TmsHttpRequestTest {
	private HttpServer server;
	private int status = 200;
	private String body = "<?xml version=\"1.0\"?><list/>";
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and the chosen port is read back through
		// getAddress when the url is stored.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		context = RuntimeEnvironment.getApplication();
		ContextWrapper.CONTEXT = context;
		// commit writes synchronously, so the url is in place before the first request.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void serverUnreachableAnswersFromCache() {
		assertEquals(body, TmsHttpRequest.getWithCaching(context, null, "/links", null));
		server.stop(0);
		// This call cannot reach the server and returns the body cached under /links by the first
		// call. /cities was never fetched, so it gets the fixed error text.
		assertEquals(body, TmsHttpRequest.getWithCaching(context, null, "/links", null));
		assertEquals("Unable to get data and cached data unavailable.",
				TmsHttpRequest.getWithCaching(context, null, "/cities", null));
	}

	@Test
	public void unauthorizedAnswerClearsTheCache() {
		TmsHttpRequest.getWithCaching(context, null, "/links", null);
		status = 401;
		// A 401 answer returns null and removes the path's cache entry, so nothing stale is served
		// for it afterward.
		assertNull(TmsHttpRequest.getWithCaching(context, null, "/links", null));
		assertNull(DiskBasedCache.getInstance(context).get("/links"));
	}

	@Test
	public void offlineAnswerIsNotTheCacheOfOtherParams() {
		TmsHttpRequest.getWithCaching(context, null, "/links", Collections.singletonMap("id", "1"));
		server.stop(0);
		// Cache entries depend on the params as well as the path: id 1 was cached while online and
		// id 2 never was, so only id 1 is answered offline.
		assertEquals(body, TmsHttpRequest.getWithCaching(context, null, "/links", Collections.singletonMap("id", "1")));
		assertEquals("Unable to get data and cached data unavailable.",
				TmsHttpRequest.getWithCaching(context, null, "/links", Collections.singletonMap("id", "2")));
	}

	@Test
	public void requestWithABodyIsAnswered() {
		// The overload with a trailing string is answered with the same list body as a plain
		// request.
		assertEquals(body, TmsHttpRequest.getWithCaching(context, null, "/links", null, "<links/>"));
	}
}
