/*
 * Drives the download-and-unzip plug-ins under Robolectric, with the test acting as the download
 * service. It reads the request the code enqueued from the shadow DownloadManager, writes the zip
 * where that request points, sets the request's status and broadcasts the completion intent.
 * Assertions then check the script callback's recorded calls, the toast and the files left under
 * external storage. The unzip test needs no download: it builds the zip itself and calls the
 * extractor directly.
 */
package com.wellato.downloadunzip;

import static com.solvavo.testing.ScriptRuntime.waitFor;
import static com.solvavo.testing.ScriptRuntime.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.solvavo.android.KonyMain;
import com.solvavo.testing.ScriptRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadUnzipTest {
	/**
	 * Robolectric's external storage root. The downloaded zip lands directly in it, and extracted
	 * content goes under AcmeDocs/<name>, as the assertions below expect.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	@Test
	public void downloadFileEnqueuesZipAndReportsEntryCountOnCompletion() throws Exception {
		// Starts the script runtime and returns its main activity, whose download service is the
		// shadow inspected below.
		KonyMain activity = ScriptRuntime.start();
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new DowonloadFile().downloadFile("doc", "http://127.0.0.1/doc.zip", callback);

		ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The first request enqueued in this test has id 0.
		DownloadManager.Request request = dm.getRequest(0);
		File zipFile = new File(storage, "doc.zip");
		assertEquals(Uri.parse("http://127.0.0.1/doc.zip"), shadowOf(request).getUri());
		assertEquals(Uri.fromFile(zipFile), shadowOf(request).getDestination());
		// The target folder already exists right after the enqueue, before any download has
		// completed.
		assertTrue(new File(storage, "AcmeDocs/doc").isDirectory());

		// the download service places the file and announces it
		zip(zipFile, "a.txt", "A", "b.txt", "B", "c.txt", "C");
		// The status is set before the broadcast, so it already reads SUCCESSFUL when the
		// completion is handled.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Three zip entries give filesize:3. waitFor keeps polling because the report arrives
		// asynchronously.
		waitFor("filesize", () -> callback.calls.contains(Arrays.asList("filesize:3")));
		// The toast names the document with an .hpub suffix, even though the enqueued file is
		// doc.zip.
		assertEquals("Sucessfully downloaded doc.hpub", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachDownloadPollsUntilItEndsAndReportsItsCompletionOnce() throws Exception {
		KonyMain activity = ScriptRuntime.start();
		ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		ScriptRuntime.Callback first = new ScriptRuntime.Callback();
		new DowonloadFile().downloadFile("doc", "http://127.0.0.1/doc.zip", first);
		// the size is not known yet
		waitFor("progress", () -> first.calls.contains(Arrays.asList("0")));
		shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		// The poller must stop after the failure: the call count sampled at 100 ms must not grow
		// over the next 100 ms.
		Thread.sleep(100);
		int polls = first.calls.size();
		Thread.sleep(100);
		assertEquals(polls, first.calls.size());

		// The second download gets request id 1 and its own callback, independent of the first
		// one's ended poller.
		ScriptRuntime.Callback second = new ScriptRuntime.Callback();
		new DowonloadFile().downloadFile("doc2", "http://127.0.0.1/doc2.zip", second);
		waitFor("progress", () -> second.calls.contains(Arrays.asList("0")));
		shadowOf(dm.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		zip(new File(storage, "doc2.zip"), "a.txt", "A");
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		// Exactly one filesize:1 call shows that this single-entry download reports its completion
		// once.
		assertEquals(1, second.calls.stream().filter(c -> c.get(0).equals("filesize:1")).count());
	}

	@Test
	public void unzipFileExtractsIntoAcmeDocsSkipsEntriesOutsideTargetAndReportsMissingZip() throws Exception {
		// Three entries: one plain, one escaping the target through ../, and one in a subfolder.
		// Only the first and third are extracted, so the count reported is 2.
		zip(new File(storage, "doc.zip"), "a.txt", "A", "../evil.txt", "E", "sub/b.txt", "B");
		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		new UnzipFile().unzipFile("doc", callback);

		waitFor("Done", () -> callback.has("Done"));
		// The entry count is carried by the call just before the final Done call.
		assertEquals(Arrays.asList("2"), callback.calls.get(callback.calls.size() - 2));
		assertEquals("A", Files.readString(new File(storage, "AcmeDocs/doc/a.txt").toPath()));
		assertEquals("B", Files.readString(new File(storage, "AcmeDocs/doc/sub/b.txt").toPath()));
		// The escaping entry would have resolved to AcmeDocs/evil.txt, outside AcmeDocs/doc.
		assertFalse(new File(storage, "AcmeDocs/evil.txt").exists());

		ScriptRuntime.Callback missing = new ScriptRuntime.Callback();
		// No nodoc.zip exists, so the unzip reports Error and never Done.
		new UnzipFile().unzipFile("nodoc", missing);
		waitFor("Error", () -> missing.has("Error"));
		assertFalse(missing.has("Done"));
	}
}
