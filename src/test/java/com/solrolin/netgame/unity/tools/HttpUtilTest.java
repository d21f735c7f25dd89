/*
 * Starts a JDK HttpServer on the loopback address that records each request's method, raw query,
 * content type and body, then drives HttpUtil against it. Each test checks both what the server
 * received and what the response handler recorded. Requests arrive on server threads, so they are
 * taken from the queue with a timeout.
 */
package com.solrolin.netgame.unity.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.loopj.android.http.TextHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	private static final String ANSWER = "{\"ok\":1}";
	/** method, query, content type and body of each request the server got */
	private final LinkedBlockingQueue<String[]> seen = new LinkedBlockingQueue<>();
	private HttpServer server;

	private String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			seen.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
					exchange.getRequestHeaders().getFirst("Content-Type"),
					AppConfigTest.read(exchange.getRequestBody()) });
			// ANSWER is ASCII, so its char length equals the byte count sent as Content-Length.
			exchange.sendResponseHeaders(200, ANSWER.length());
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(ANSWER.getBytes("UTF-8"));
			}
		});
		server.start();
		// Port 0 lets the system pick a free port; the URL reads the real one back.
		return "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String[] next() throws InterruptedException {
		String[] request = seen.poll(10, TimeUnit.SECONDS);
		assertTrue("no request reached the server", request != null);
		return request;
	}

	static class Answer extends TextHttpResponseHandler {
		String body;

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			body = responseString;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			body = "failed " + statusCode;
		}
	}

	@Test
	public void requestsReachServerWithParamsAndHandlerGetsAnswer() throws Exception {
		String base = start(0);
		Answer get = new Answer();
		// Synchronous, so the handler has run when execute returns. getParam encodes "a b&c" as
		// a%20b%26c and k=v is appended, while "junk" does not appear in the query.
		HttpUtil.buildReq(base + "/get?" + HttpUtil.getParam("q", "a b&c"), HttpUtil.HTTP_GET, false, "k=v", "junk")
				.execute(get);
		assertEquals(ANSWER, get.body);
		String[] request = next();
		assertEquals("GET", request[0]);
		assertEquals("q=a%20b%26c&k=v", request[1]);

		Answer post = new Answer();
		HttpUtil.buildReq(base + "/post", HttpUtil.HTTP_POST, true, "k=v", "n=1").execute(post);
		// Asynchronous: the callback is queued on the main Looper, so the body is still null right
		// after execute.
		assertNull(post.body);
		request = next();
		assertEquals("POST", request[0]);
		assertEquals("k=v&n=1", request[3]);
		// Idles Robolectric's main Looper up to 500 times at 10 ms, about five seconds, until the
		// queued callback has run.
		for (int i = 0; i < 500 && post.body == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(ANSWER, post.body);

		Answer down = new Answer();
		HttpUtil.downFile(base + "/file", down, false);
		assertEquals("GET", next()[0]);
		assertEquals(ANSWER, down.body);
	}

	@Test
	public void uploadFilePostsFileAsMultipartPartNamedFile() throws Exception {
		String base = start(0);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
		AppConfigTest.write(file.getPath(), "file body 123");
		Answer answer = new Answer();
		HttpUtil.uploadFile(base + "/upload", answer, false, file);
		assertEquals(ANSWER, answer.body);
		String[] request = next();
		assertEquals("POST", request[0]);
		assertTrue(request[2].startsWith("multipart/form-data"));
		assertTrue(request[3].contains("name=\"file\"; filename=\"save.dat\""));
		assertTrue(request[3].contains("file body 123"));
	}

	private static String logged(String[] request) throws Exception {
		// Encodes + before decoding so plus signs in the Base64 log survive, since URLDecoder
		// turns them into spaces.
		String query = URLDecoder.decode(request[1].replace("+", "%2B"), "UTF-8");
		assertEquals("POST", request[0]);
		assertTrue(query, query.startsWith("service=JoymengLog.Index&gameId=2002&channelId=7700001&"));
		assertTrue(query.contains("&reqType=updateCheck&log="));
		// Everything after "&log=", five characters past its index, is the Base64 message.
		return new String(Base64.decode(query.substring(query.indexOf("&log=") + 5), Base64.DEFAULT), "UTF-8");
	}

	@Test
	public void logToSimonPostsBase64MessageToLogHost() throws Exception {
		// Port 80 because the test expects logToSimon's request to arrive on this local server
		// there, once init has loaded the settings.
		start(80);
		AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
		HttpUtil.logToSimon("hello 日志");
		assertEquals("hello 日志", logged(next()));
		HttpUtil.logToSimon(new IllegalStateException("broken state"));
		String log = logged(next());
		// An exception is logged as its stack trace text: the class and message line, then
		// tab-indented frames naming this test method.
		assertTrue(log, log.startsWith("java.lang.IllegalStateException: broken state\n\t"));
		assertTrue(log.contains("HttpUtilTest.logToSimonPostsBase64MessageToLogHost"));
	}
}
