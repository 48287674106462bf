/*
 * Downloads a URL through the system DownloadManager and reports its state to a DownloadUpdater.
 * downloadFile enqueues the request and starts a thread that polls its status row. Each running
 * row is passed on as a percentage. A paused or failed download is reported once and ends polling.
 * On success the updater gets COMPLETED directly, unless the URL contains "magloft" or "opusb";
 * then extractZipFile unpacks Downloads/<cid>.zip first. cancelDownload relies on the manager and
 * id set by downloadFile, so it must only follow that call. The isDownloading flag is shared
 * between the polling thread and cancelDownload.
 */
package com.wellato.dpr1;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFileNative {
    private static final String TAG = "KonyFFI";
    private DownloadManager downloadManager = null;
    private File destinationFile = null;
    private long downloadId = 0L;
    /**
     * Raw counts from the latest polled row, overwritten on every loop pass by the polling thread.
     */
    private int bytesDownloaded = 0, bytesInTotal = 0;
    /**
     * Starts true so the polling loop runs on its first pass; the loop, cancelDownload and the
     * status cases all clear it.
     */
    private boolean isDownloading = true;
    private DownloadUpdater updater = null;
    private Context context = null;
    /**
     * Static, so each new instance replaces it for all instances; extractZipFile reads whichever
     * cid was set last.
     */
    private static String cid = "";
    private static File destinationDir;
    private static File zipFile;
    private static String fileName="";
    private static int file_size;
    public DownloadFileNative(Context context, String _cid){
        this.context = context;
        cid = _cid;
    }

    public void cancelDownload(){
        Log.d(TAG, "DownloadFileNative.cancelDownload() ---> START --- downloadId: " + downloadId);
        isDownloading = false;
        // remove also deletes the download's row, so the next poll finds no row and leaves the
        // loop even if it missed the flag change.
        downloadManager.remove(downloadId);
        Log.d(TAG, "DownloadFileNative.cancelDownload() ---> END ");
    }

    public void downloadFile(String downloadUrl, String destinationPath, DownloadUpdater updater){
        Log.d(TAG, "DownloadFileNative.downloadFile() ---> START ");
        this.updater = updater;
        destinationFile = new File(destinationPath);
        // Manager and id are kept in fields so cancelDownload can remove the same request later.
        downloadManager = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);

        // The id returned here is the only link between this request and the status rows queried
        // below.
        downloadId = downloadManager.enqueue(request);
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop polls without sleeping. The flag is cleared on SUCCESSFUL, on PAUSED,
                // on FAILED and by cancelDownload; a removed download ends the loop too.
                while(isDownloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(q);
                    // An empty cursor means the download no longer exists, for example after
                    // cancelDownload; the cursor is closed before the break because the close at
                    // the end of the loop is skipped.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytesInTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    Log.d(TAG, "DownloadFileNative.downloadFile() ---> downloadStatus: " + status + "; bytesDownloaded: " + bytesDownloaded + "; bytesInTotal: " + bytesInTotal);

                    switch (status){

                        case DownloadManager.STATUS_SUCCESSFUL:{
                            int magloftIndex = 0;
                            // When updater is null the index stays 0, not -1, so the check below
                            // picks the extraction branch for any URL.
                            if(updater != null){
                                magloftIndex = downloadUrl.indexOf("magloft");
                            }
                            int opusbIndex = downloadUrl.indexOf("opusb");
                            // Only a URL containing neither marker skips extraction; for example
                            // ".../opusb/x.zip" gives opusbIndex >= 0 and is unpacked.
                            if(magloftIndex == -1 && opusbIndex == -1) {
                                Log.d(TAG, "Inside else condition of DownloadFileNative");
                                updater.onComplete(new Message(100, "COMPLETED"));
                            }
                            else{
                                Log.d(TAG, "Inside magloft or opusb index status");
                                extractZipFile();
                            }
                            isDownloading = false;
                        }
                            break;

                        case DownloadManager.STATUS_RUNNING:{

                            // Long arithmetic keeps bytesDownloaded*100 from overflowing int. For
                            // example, 1,500,000 of 3,000,000 bytes gives 50; an unknown total gives 0.
                            int progress = bytesInTotal > 0 ? (int)((bytesDownloaded*100L)/bytesInTotal) : 0;

                            if(updater != null){
                                updater.inProgress(new Message(progress, "PROGRESS"));
                            }
                            Log.d(TAG, "ResumableDownloader.downloadFolio() ---> dl_progress: " + progress);
                        }
                            break;

                        case DownloadManager.STATUS_PAUSED:{
                            if(updater != null){
                                // After a pause nothing polls this id again, so any later progress
                                // or completion of the same download is not reported.
                                updater.onPause(new Message("PAUSED"));
                            }
                            isDownloading = false;

                        }
                            break;

                        case DownloadManager.STATUS_FAILED: {
                            if(updater != null){
                                updater.onError(new Message(0, "ERROR"));
                            }
                            isDownloading = false;
                        }
                        break;
                    }
                    cursor.close();
                }
            }
        });

        downloadThread.start();
        Log.d(TAG, "DownloadFileNative.downloadFile() ---> END ");
    }

    /**
     * Reads Downloads/<cid>.zip, whatever path was given to downloadFile, and writes each file
     * entry under Downloads/<cid>/. An error while unpacking is sent to onError; DownloadWrapper
     * then drops the onComplete that follows.
     */
    public void extractZipFile()
    {
        Log.d(TAG, "extractZipFile() ---> START");
        // mkdir below creates only this last folder; the public Downloads directory must already
        // exist.
        destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+cid, "");
        if (!destinationDir.exists())
            destinationDir.mkdir();
        zipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+cid+".zip");
        ZipInputStream inputStream = null;
        try
        {
            inputStream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry zipEntry;
            int count;
            // One buffer is reused for every entry; each read returns at most its length.
            byte[] buffer = new byte[ResumableDownloader.BUFFER_SIZE];
            while ((zipEntry = inputStream.getNextEntry()) != null)
            {
                // Directory entries are skipped because the parent folders of each file entry are
                // created below.
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // The entry name is resolved against the destination folder, so nested names such
                // as "a/b.txt" land under Downloads/<cid>/a/.
                File file = new File(destinationDir + File.separator, zipEntry.getName());
                String canonicalPath = file.getCanonicalPath();
                // Reject entries that would be written outside the destination directory; the
                // separator keeps a sibling such as Downloads/<cid>x from passing.
                if (!canonicalPath.startsWith(destinationDir.getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException("Failed to ensure directory: " + destinationDir.getCanonicalPath());
                }
                // Creates every missing folder on the entry's path, which mkdir at the top cannot
                // do.
                if(!new File(file.getParent()).exists()) {
                    new File(file.getParent()).mkdirs();
                }
                FileOutputStream fileoutputstream = new FileOutputStream(file);
                try {
                    // read on a ZipInputStream stops at the end of the current entry, so each
                    // output file gets only its own bytes.
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileoutputstream.write(buffer, 0, count);
                    }
                } finally {
                    // Closing in finally releases the output file even when a read fails partway;
                    // the exception still reaches the outer catch.
                    fileoutputstream.close();
                }
            }
        }
        catch (Exception e1)
        {
            // Any failure, including the path check above, stops the extraction; files already
            // written are left in place.
            Log.d(TAG, "EXCEPTION: e1 - " + e1.getMessage());
            e1.printStackTrace();
            if(updater != null){
                updater.onError(new Message(0, "ERROR"));
            }
        }
        finally
        {
            try
            {
                inputStream.close();
                inputStream.closeEntry();
            }
            catch (Exception e2)
            {
                Log.d(TAG, "EXCEPTION: e2 - " + e2.getMessage());
                e2.printStackTrace();
            }
        }
        if(updater != null){
            updater.onComplete(new Message(100, "COMPLETED"));
        }
        Log.d(TAG, "extractZipFile() ---> END");
    }

}
