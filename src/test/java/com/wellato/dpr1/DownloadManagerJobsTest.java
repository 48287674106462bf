/*
 * Exercises the jobs that go through Android's DownloadManager: DownloadWrapper's managed download
 * with its unzip, the folio downloads of DownloadHelperNative and ResumableDownloader, the
 * PDF-to-Base64 reader and UnzipFolio. Each test enqueues through the code, writes any file the
 * job needs, and then settles the request with finish. The code's poller picks up that status and
 * reports it through the callback or the downloader's status. Request ids count up from 0 in
 * enqueue order within a test, which is how finish picks the request to settle.
 */
package com.wellato.dpr1;

import static com.solvavo.testing.ScriptRuntime.waitFor;
import static com.solvavo.testing.ScriptRuntime.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.solvavo.testing.ScriptRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/** The DownloadManager jobs; the test plays the download service by setting each request's status. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerJobsTest {
	/**
	 * The public Downloads folder. Managed downloads land here, and c1.zip is extracted into the
	 * sibling folder c1.
	 */
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private ShadowDownloadManager dm;

	@Before
	public void startRuntime() {
		ScriptRuntime.start();
		// Fetched after the runtime starts, from the same application the code enqueues through.
		dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private void finish(long id, int status) {
		// Only the shadow request's status changes and no broadcast is sent, so the code must
		// notice the change by polling.
		shadowOf(dm.getRequest(id)).setStatus(status);
	}

	@Test
	public void downloadUsingDMExtractsMagloftZipThenCompletes() throws Exception {
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		// The zip name without its extension, c1, becomes the extraction folder beside the zip.
		new DownloadWrapper("c1", "2", callback).startDownloadUsingDM("http://127.0.0.1/magloft/c1.zip", "c1.zip");
		assertEquals(Uri.parse("http://127.0.0.1/magloft/c1.zip"), shadowOf(dm.getRequest(0)).getUri());
		assertEquals(Uri.fromFile(new File(downloads, "c1.zip")), shadowOf(dm.getRequest(0)).getDestination());

		// The zip is written before the status flips to successful, so it is in place when the
		// code opens it.
		zip(new File(downloads, "c1.zip"), "page1.html", "P1", "img/cover.png", "IMG");
		finish(0, DownloadManager.STATUS_SUCCESSFUL);
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));
		assertEquals("P1", Files.readString(new File(downloads, "c1/page1.html").toPath()));
		assertEquals("IMG", Files.readString(new File(downloads, "c1/img/cover.png").toPath()));
	}

	@Test
	public void downloadUsingDMRejectsEntryInSiblingFolderAsError() throws Exception {
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new DownloadWrapper("c1", "2", callback).startDownloadUsingDM("http://127.0.0.1/magloft/c1.zip", "c1.zip");
		// The path ../c1x shares the prefix c1 with the target folder. Even so, it must end as
		// ONERROR and leave no c1x folder behind.
		zip(new File(downloads, "c1.zip"), "../c1x/evil.txt", "E");
		finish(0, DownloadManager.STATUS_SUCCESSFUL);
		waitFor("ONERROR", () -> callback.has("ONERROR"));
		// Drains main-looper posts, so any late ONCOMPLETE would be delivered before the check.
		ShadowLooper.idleMainLooper();
		assertFalse(callback.has("ONCOMPLETE"));
		assertFalse(new File(downloads, "c1x").exists());
	}

	@Test
	public void downloadUsingDMReportsProgressBeforeSizeIsKnownThenFailure() {
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new DownloadWrapper("c1", "0", callback).startDownloadUsingDM("http://127.0.0.1/c1.pdf", "c1.pdf");
		// RUNNING with no known size still yields a progress report, with percent 0, as the first
		// recorded call shows.
		finish(0, DownloadManager.STATUS_RUNNING);
		waitFor("INPROGRESS", () -> callback.has("INPROGRESS"));
		finish(0, DownloadManager.STATUS_FAILED);
		waitFor("ONERROR", () -> callback.has("ONERROR"));
		// Each callback call carries state, percent, message, the id c1, the second constructor
		// argument and an error flag.
		assertEquals(Arrays.asList("INPROGRESS", 0, "PROGRESS", "c1", "0", false), callback.calls.get(0));
	}

	@Test
	public void secondDownloadUsingDMWaitsForItsOwnRequestAndStopCancelsIt() throws Exception {
		ScriptRuntime.Callback first = new ScriptRuntime.Callback();
		new DownloadWrapper("c1", "0", first).startDownloadUsingDM("http://127.0.0.1/c1.pdf", "c1.pdf");
		finish(0, DownloadManager.STATUS_SUCCESSFUL);
		waitFor("first ONCOMPLETE", () -> first.has("ONCOMPLETE"));

		ScriptRuntime.Callback second = new ScriptRuntime.Callback();
		DownloadWrapper wrapper = new DownloadWrapper("c2", "1", second);
		wrapper.startDownloadUsingDM("http://127.0.0.1/c2.pdf", "c2.pdf");
		// Request 1 is never settled. After 300 ms the second download must still be pending, not
		// completed by request 0's success.
		Thread.sleep(300);
		assertFalse(second.has("ONCOMPLETE"));

		// stopDownload removes the pending request 1 from the DownloadManager, leaving only the
		// first request.
		wrapper.stopDownload();
		assertNull(dm.getRequest(1));
		assertEquals(1, dm.getRequestCount());
	}

	@Test
	public void folioDownloadEnqueuesMp4AndPollsEachNewDownload() throws Exception {
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		DownloadHelperNative helper = new DownloadHelperNative();
		helper.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1/f.mp4", new DownloadWrapper("f", "0", callback), "f");
		// The wrapper's ONCOMPLETE is awaited before request 0 is settled. The enqueued file is
		// folio.mp4 in the app's data directory, hidden from the Downloads UI.
		helper.handleResumeDownload("folio", true);
		waitFor("ONCOMPLETE", () -> callback.has("ONCOMPLETE"));
		DownloadManager.Request request = dm.getRequest(0);
		File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		assertEquals(Uri.fromFile(new File(dataDir, "folio.mp4")), shadowOf(request).getDestination());
		assertFalse(shadowOf(request).getVisibleInDownloadsUi());
		finish(0, DownloadManager.STATUS_SUCCESSFUL);
		Thread.sleep(100); // the pollers share static state: let this one end first

		// each folio download polls its own status, the second one too
		for (int i = 1; i <= 2; i++) {
			// Each pass enqueues request i (1, then 2) and settles it. Reaching COMPLETE on the
			// second pass shows that every new downloader gets its own poll.
			ResumableDownloader downloader = new ResumableDownloader("", ResumableDownloader.PAUSE);
			downloader.setContext(RuntimeEnvironment.getApplication());
			downloader.setIsFolio(true);
			// The listener discards its messages; completion is read through getStatus instead.
			downloader.downloadFile("http://127.0.0.1/f.mp4", new File(dataDir, "folio" + i).getPath(), message -> { });
			finish(i, DownloadManager.STATUS_SUCCESSFUL);
			waitFor("COMPLETE", () -> downloader.getStatus() == ResumableDownloader.COMPLETE);
			Thread.sleep(100);
		}

		// progress while the size is unknown, then a failure ends the polling
		List<Message> progress = new CopyOnWriteArrayList<>();
		ResumableDownloader downloader = new ResumableDownloader("", ResumableDownloader.PAUSE);
		downloader.setContext(RuntimeEnvironment.getApplication());
		downloader.setIsFolio(true);
		downloader.downloadFile("http://127.0.0.1/f.mp4", new File(dataDir, "folio3").getPath(), progress::add);
		finish(3, DownloadManager.STATUS_RUNNING);
		waitFor("progress", () -> !progress.isEmpty());
		finish(3, DownloadManager.STATUS_FAILED);
		waitFor("ERROR", () -> downloader.getStatus() == ResumableDownloader.ERROR);
		// Marking the request successful after the failure must leave the status at ERROR, because
		// polling has already ended.
		finish(3, DownloadManager.STATUS_SUCCESSFUL);
		Thread.sleep(100);
		assertEquals(ResumableDownloader.ERROR, downloader.getStatus());
	}

	@Test
	public void pdfBase64GivesFileContent() throws Exception {
		File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf");
		// The bytes include zero and 0xff, so the Base64 round trip is checked on non-text
		// content.
		byte[] bytes = { '%', 'P', 'D', 'F', 0, (byte) 0xff, 7 };
		Files.write(pdf.toPath(), bytes);
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new DownloadWrapper("c1", "0", callback).getPDFBase64(pdf.getPath());
		// The callback's last call carries the encoded string as its first argument.
		assertArrayEquals(bytes, Base64.decode((String) callback.last().get(0), Base64.DEFAULT));
	}

	@Test
	public void unzipFolioExtractsIntoAcmeAndStopsWithErrorAtEntryOutsideTarget() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// The middle entry resolves to Acme/issue10, a sibling folder whose name starts with
		// issue1.
		zip(new File(storage, "issue1.zip"), "a.txt", "A", "../issue10/evil.txt", "E", "b.txt", "B");
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new UnzipFolio().unzipFile("issue1", callback);
		waitFor("Error", () -> callback.has("Error"));
		assertFalse(callback.has("Done"));
		// The count 1 in the call before Error means only a.txt was extracted. Extraction stops at
		// the bad entry, so b.txt after it is never written.
		assertEquals(Arrays.asList(1), callback.calls.get(callback.calls.size() - 2));
		assertEquals("A", Files.readString(new File(storage, "Acme/issue1/a.txt").toPath()));
		assertFalse(new File(storage, "Acme/issue10/evil.txt").exists());
		assertFalse(new File(storage, "Acme/issue1/b.txt").exists());
	}
}
