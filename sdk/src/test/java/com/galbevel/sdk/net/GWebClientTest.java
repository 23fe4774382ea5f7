/*
 * Serves a 302 from /old to /new on a JDK HttpServer bound to a free local port. It checks that
 * GWebClient follows the redirect, that its connection then reports the final URL, and that
 * readLine returns the body one line at a time without the newline.
 */
package com.galbevel.sdk.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GWebClientTest {

	@Test
	public void openStreamFollowsRedirectsToTheFinalAddress() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/old", ex -> {
			ex.getResponseHeaders().add("Location", "/new");
			// A length of -1 sends the redirect with no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/new", ex -> {
			byte[] body = "final\nline".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			GWebClient client = new GWebClient(base + "/old");
			client.openStream();
			// Checks the connection's URL after the redirect, not the one the client was built
			// with.
			assertEquals(base + "/new", client.getUrlConnection().getURL().toString());
			assertEquals("final", client.readLine());
			assertEquals("line", client.readLine());
			client.close();
		} finally {
			server.stop(0);
		}
	}
}
