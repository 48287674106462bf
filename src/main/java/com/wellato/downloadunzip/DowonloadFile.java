/*
 * Downloads a zip archive through the system download manager to a fixed path on external storage
 * and reports to a script callback. A background thread polls the download's row and sends whole
 * percentages as strings. A receiver registered for download completion shows a toast, counts the
 * archive's entries and sends the count as a "filesize:" string. All state lives in static fields,
 * so a second call replaces the download id, paths and callback that a running thread and receiver
 * read.
 */
package com.wellato.downloadunzip;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

import java.io.File;
import java.util.zip.ZipFile;

public class DowonloadFile {
	/**
	 * Loop flag for the polling thread; each call sets it to true, and it is cleared once the
	 * status is successful or failed.
	 */
	private static boolean downloading = true;
	private static int bytes_downloaded;
	private static int bytes_total;
	private static long enqueue;
	private static DownloadManager dm;
	private static File destinationDir;
	private static File zipFile;
	private static ZipFile zipf;
	private static int file_size;
	private static Function callback;
	private static String fileName = "";
	private static KonyMain konymain;

	public void downloadFile(String fileName,String url,Function callback) {
		DowonloadFile.fileName = fileName;
		// The archive lands in the external storage root as the given name plus ".zip", and the
		// matching folder under it is created up front.
		zipFile= new File(Environment.getExternalStorageDirectory()+ "/"+fileName+".zip");
		destinationDir= new File(Environment.getExternalStorageDirectory(), "AcmeDocs/"+fileName);
		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}
		DowonloadFile.callback=callback;
		// The download service, the toast and the receiver registration all go through this
		// activity context.
		konymain=KonyMain.getActContext();
		dm = (DownloadManager) konymain.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationUri(Uri.fromFile(zipFile));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The returned id is what the polling thread filters its queries on.
		enqueue = dm.enqueue(request);
		downloading = true;

		// Polls the download and reports its progress in percent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls with no pause until the status reads successful or failed, or the download
				// is removed, and reports progress on every pass.
				while (downloading) {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(enqueue);
					Cursor cursor = dm.query(q);
					// An empty result means the download entry no longer exists, so polling stops
					// without a final report.
					if (!cursor.moveToFirst()) {
						cursor.close();
						break;
					}
					bytes_downloaded = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					bytes_total = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// Clearing the flag still lets this pass report, so the final progress is sent
					// once more before the loop ends.
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						downloading = false;
					}

					// The 100L makes the product a long, so files over about 21 MB don't overflow
					// int. Integer division truncates, e.g. 2500 of 10000 bytes gives 25. While the
					// total is not known yet (0) the progress is 0.
					final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;

					try{
						// Progress goes out as a string such as "25"; a failing callback is logged
						// and polling carries on.
						DowonloadFile.callback.execute(new Object[]{""+dl_progress});
					}catch (Exception e){
						e.printStackTrace();
					}

					cursor.close();
				}

			}
		}).start();
		
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only the completion action is handled here; other broadcasts pass through.
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					Toast toast = Toast.makeText(konymain,
							"Sucessfully downloaded "+DowonloadFile.fileName+".hpub", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 25, 400);
					toast.show();
                    try {
                        // Opens the archive to count its entries, so an archive of 12 files and
                        // folders reports "filesize:12". If the file can't be read as a zip, the
                        // exception is swallowed and no size is sent.
                        zipf = new ZipFile(zipFile);
                        file_size = zipf.size();
                        zipf.close();
                        try{
                            DowonloadFile.callback.execute(new Object[]{"filesize:"+file_size});
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }catch (Exception e){
                    }
                    // Each call registers its own receiver, so each one ends with its download.
                    context.unregisterReceiver(this);
                }
			}
		};
		// Registered after the polling thread starts; the loop also sees completion through the
		// status column.
		konymain.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
