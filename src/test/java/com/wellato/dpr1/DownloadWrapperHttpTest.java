/*
 * Runs DownloadWrapper's HTTP download against a loopback HttpServer. Its handler serves a fixed
 * 64 KiB body, honours or ignores Range, can leave out the length, and can stall halfway on a
 * latch. Tests read the status tuples recorded by the script callback and the bytes written to
 * issue.pdf in the app data directory. Pausing stops the wrapper while the server is stalled, then
 * releases the latch so the request unwinds. Resuming checks the Range header the client sent and
 * that the file ends byte-identical to the content.
 */
package com.wellato.dpr1;

import static com.solvavo.testing.ScriptRuntime.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.testing.ScriptRuntime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** DownloadWrapper.startDownload and stopDownload against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWrapperHttpTest {
	/**
	 * Filled from Random seeded with 1, so every test serves the same bytes.
	 */
	private final byte[] content = new byte[64 * 1024];
	/**
	 * Records every Range header the server sees, in request order, with "null" when the header is
	 * absent.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	/**
	 * The count starts at zero, so by default the handler never waits. pauseHalfway and one test
	 * swap in a latch with count 1 to hold the response open at its midpoint.
	 */
	private volatile CountDownLatch stall = new CountDownLatch(0);
	private volatile boolean ignoreRange, noLength;
	private HttpServer server;
	private String url;
	private File file;
	private final ScriptRuntime.Callback callback = new ScriptRuntime.Callback();

	@Before
	public void startServer() throws IOException {
		new Random(1).nextBytes(content);
		// Port 0 lets the system pick a free port, and the URL is built from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a resumed request be served while an earlier one is still stalled.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/issue.pdf";
		ScriptRuntime.start();
		file = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "issue.pdf");
	}

	@After
	public void stopServer() {
		// Releases the latch first, so any stalled handler thread can finish before the server
		// stops.
		stall.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(String.valueOf(range));
		range = ignoreRange ? null : range;
		// Stripping the non-digits from bytes=N- leaves N, the resume offset; for example,
		// bytes=32768- gives 32768. With no Range, or an ignored one, the body starts at 0.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		exchange.getResponseHeaders().set("Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT");
		// Sends 206 for a range reply and 200 otherwise. A length of 0 makes HttpServer use
		// chunked encoding, so the client sees no Content-Length.
		exchange.sendResponseHeaders(range == null ? 200 : 206, noLength ? 0 : content.length - from);
		try (OutputStream body = exchange.getResponseBody()) {
			// Half of the remaining bytes are sent and flushed before the stall. From offset 0
			// over 65536 bytes, half is 32768.
			int half = from + (content.length - from) / 2;
			body.write(content, from, half - from);
			body.flush();
			stall.await(10, TimeUnit.SECONDS);
			body.write(content, half, content.length - half);
		} catch (IOException | InterruptedException e) {
			// the client closed the connection
		}
	}

	private List<Object> status(String state, int progress, String message, boolean isError) {
		// Builds the expected tuple: state, percent, message, id c1, type "0" and the error flag.
		return Arrays.asList(state, progress, message, "c1", "0", isError);
	}

	@Test
	public void startDownloadReportsProgressThenCompleteWithWholeFile() throws Exception {
		new DownloadWrapper("c1", "0", callback).startDownload(url, "issue.pdf");
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));

		// The first call reports 0 percent with a null message, before any bytes arrive.
		assertEquals(status("INPROGRESS", 0, null, false), callback.calls.get(0));
		assertTrue(callback.calls.contains(status("INPROGRESS", 100, "PROGRESS", false)));
		assertEquals(status("ONCOMPLETE", 100, "COMPLETED", false), callback.last());
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadWithoutContentLengthReportsNoNegativeProgress() throws Exception {
		noLength = true;
		new DownloadWrapper("c1", "0", callback).startDownload(url, "issue.pdf");
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));
		// Without a length no percent can be computed, yet no call may report a negative value.
		assertTrue(callback.calls.stream().allMatch(c -> (Integer) c.get(1) >= 0));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	private DownloadWrapper pauseHalfway() {
		stall = new CountDownLatch(1);
		DownloadWrapper wrapper = new DownloadWrapper("c1", "0", callback);
		wrapper.startDownload(url, "issue.pdf");
		// Stops only after some progress has been reported, so part of the file is on disk.
		waitFor("progress", () -> callback.calls.stream().anyMatch(c -> (Integer) c.get(1) > 0));
		wrapper.stopDownload();
		stall.countDown();
		waitFor("ONPAUSE", () -> callback.has("ONPAUSE"));
		// A pause reports 0 percent with PAUSED and leaves a partial file shorter than the
		// content.
		assertEquals(status("ONPAUSE", 0, "PAUSED", false), callback.last());
		assertTrue(file.length() > 0 && file.length() < content.length);
		return wrapper;
	}

	@Test
	public void stopDownloadPausesAndStartDownloadResumesWithRange() throws Exception {
		DownloadWrapper wrapper = pauseHalfway();
		long partial = file.length();
		wrapper.startDownload(url, "issue.pdf");
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));
		// The resume asks for the bytes that follow the partial file's length.
		assertEquals("bytes=" + partial + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void resumeFromServerIgnoringRangeRewritesWholeFile() throws Exception {
		DownloadWrapper wrapper = pauseHalfway();
		// From here the server answers 200 with the whole body, so the file only matches if it is
		// rewritten from the start rather than appended to.
		ignoreRange = true;
		wrapper.startDownload(url, "issue.pdf");
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void folioFlagOverloadWaitsForPausedTaskToUnwind() throws Exception {
		stall = new CountDownLatch(1);
		DownloadHelperNative helper = new DownloadHelperNative();
		helper.init(RuntimeEnvironment.getApplication(), url, new DownloadWrapper("c1", "0", callback), "c1");
		helper.handleResumeDownload("issue.pdf", false);
		waitFor("progress", () -> callback.calls.stream().anyMatch(c -> (Integer) c.get(1) > 0));
		helper.handlePauseDownload();
		// This resume is issued while the first request is still stalled mid-body. Exactly two
		// requests reach the server: the first one and this resume.
		helper.handleResumeDownload("issue.pdf", false);
		Thread.sleep(300);
		stall.countDown();
		waitFor("ONPAUSE", () -> callback.has("ONPAUSE"));
		assertEquals(2, ranges.size());
	}

	@Test
	public void refusedConnectionGivesErrorAndNoComplete() throws Exception {
		int port;
		// Binding and then closing a socket yields a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		new DownloadWrapper("c1", "0", callback).startDownload("http://127.0.0.1:" + port + "/a.pdf", "a.pdf");
		// The error tuple carries 0 percent, the message ERROR and the error flag set.
		waitFor("ONERROR", () -> callback.calls.contains(status("ONERROR", 0, "ERROR", true)));
		Thread.sleep(300);
		// After a grace period and a drained main looper, no ONCOMPLETE may follow the error.
		ShadowLooper.idleMainLooper();
		assertFalse(callback.has("ONCOMPLETE"));
	}
}
