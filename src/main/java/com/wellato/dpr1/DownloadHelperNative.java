package com.wellato.dpr1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * Class name : DownloadHelperNative
 * Description : Class responsible for download/pause the content by calling ResumableDownloader
 */
public class DownloadHelperNative {
    private static final String TAG = "KonyFFI";
    private static File destinationDir;
    private static String fileName="";
    private static int file_size;
    private static File zipFile;
    /**
     * True while no AsyncTask is running. A pause sets it to false, and it becomes true again only
     * when onCancelled or onPostExecute runs.
     */
    private boolean asyncTaskFinished = true;
    private String urlStr = null;
    private String filename = "";
    private String fileExtension = "";
    private String contentId = "";
    private File fileDir = null;
    private Context context = null;

    /**
     * The prefs file name and its keys are both suffixed with contentId, so each content item
     * keeps its own Last-Modified value and progress.
     */
    private final String PREFS_NAME = "ResumableDownloadPref";
    private final String PREFS_KEY_PROGRESS = "Progress";
    private final String PREFS_KEY_LASTMODIFIED = "LastModified";

    private AsyncTask asyncTask = null;
    private ResumableDownloader downloader = null;
    private DownloadUpdater updater = null;

    public DownloadHelperNative()
    {
    }

    /**
     * Method name : init
     * Description : Initialize the required params required
     * @param _context, _urlStr, _DownloadUpdater(Callback), _contentId
     */
    public void init(Context _context, String _urlStr, DownloadUpdater _updater, String _contentId){
        context = _context;
        urlStr = _urlStr;
        updater = _updater;
        contentId = _contentId;
        int magloftIndex = urlStr.indexOf("magloft");
        int opusbIndex = urlStr.indexOf("opusb");
        // URLs containing either marker are saved to public Downloads, where the ZIP extraction
        // reads from. All others go to the app's private data directory.
        if(magloftIndex >= 0 || opusbIndex >= 0) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            fileDir = new File(downloadsDir, "");
        }
        else {
            String dataDir = _context.getApplicationInfo().dataDir;
            fileDir = new File(dataDir, "");
        }
        Log.d(TAG, "DownloadHelperNative ---> file dir: " + fileDir.getAbsolutePath());
        Log.d(TAG, "DownloadHelperNative ---> file dir: " + fileDir.getPath());
        SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME+contentId, Context.MODE_PRIVATE);
        Log.d(TAG, "DownloadHelperNative.onCreate() ---> shared preferences created");

        // Last-Modified value stored by a previous download of this content
        String lastModified = settings.getString(PREFS_KEY_LASTMODIFIED+contentId, "");
        downloader = new ResumableDownloader(lastModified, ResumableDownloader.PAUSE);
        downloader.setContext(context);
        downloader.setContentId(contentId);

        // Defaults to 0 when nothing was stored. It is reported once, so the caller can show the
        // saved state before any download starts.
        int progress = settings.getInt(PREFS_KEY_PROGRESS+contentId, 0);

        _updater.inProgress(new Message(progress));
    }

    /**
     * Method name : handleResumeDownload
     * Description : method responsible for downloading the content
     */
    public void handleResumeDownload(String _file, boolean isFolio) {
        // isFolio is applied before the status check, so it is set even when no download starts.
        downloader.setIsFolio(isFolio);
        int dwStatus = downloader.getStatus();
        // Nothing starts while a download is running. A paused task that is still unwinding is
        // waited for, as in the overload below.
        if (asyncTaskFinished && dwStatus != ResumableDownloader.DOWNLOADING) {
            filename = _file;
            startDownload();
        }
    }

    public void handleResumeDownload(String _file) {
        int dwStatus = downloader.getStatus();
        // Also waits for the previous task to reach onPostExecute or onCancelled, so a paused task
        // that is still unwinding is not run twice.
        if(asyncTaskFinished && dwStatus != ResumableDownloader.DOWNLOADING){
            filename = _file;
            startDownload();
        }

    }

    /**
     * Method name : handlePauseDownload
     * Description : method responsible to stop downloading the content
     */
    public void handlePauseDownload() {
        Log.d(TAG, "DownloadHelperNative.handlePauseDownload() ---> START");

        if (downloader != null) {
            Log.d(TAG, "DownloadHelperNative.handlePauseDownload() ---> status: " + downloader.getStatus());
            // only a running download is paused
            if (downloader.getStatus() == ResumableDownloader.DOWNLOADING) {
                // Status changes before the cancel, so getStatus is PAUSE once this returns. A task
                // still running keeps asyncTaskFinished false until onCancelled runs on the main
                // thread; a folio task has already returned and is not cancelled.
                downloader.setStatus(ResumableDownloader.PAUSE);
                asyncTaskFinished = !asyncTask.cancel(true);
                Log.d(TAG, "DownloadHelperNative.handlePauseDownload() ---> Download task cancelled.");
            }
        } else {
            Log.d(TAG, "No Downloader available to pause");
        }
        Log.d(TAG, "DownloadHelperNative.handlePauseDownload() ---> END");
    }

    /**
     * Method name : initUrl
     * Description : method responsible to get the filename from url
     */
    private void initUrl() {
        Log.d(TAG, "DownloadHelperNative.initUrl() ---> START");
        // For ".../b/book.pdf", filename is "book" and fileExtension is ".pdf". A name without "."
        // makes lastIndexOf return -1, and substring then throws.
        int ix = urlStr.lastIndexOf("/");
        String file = urlStr.substring(ix + 1);
        Log.d(TAG, "DownloadHelperNative.initUrl() ---> file: " + file);

        int extIx = file.lastIndexOf(".");
        fileExtension = file.substring(extIx);
        filename = file.substring(0, extIx);

        Log.d(TAG, "DownloadHelperNative.initUrl() ---> filename: " + filename + "; extn: " + fileExtension);
        Log.d(TAG, "DownloadHelperNative.initUrl() ---> END");
    }

    /**
     * Method name : startDownload
     * Description : method responsible to download the content
     */
    private void startDownload(){
        // Set before the task starts, so a handleResumeDownload(String) call made in the meantime
        // is ignored.
        asyncTaskFinished = false;

        asyncTask = new AsyncTask<URL, Message, ResumableDownloader>(){
            @Override
            protected ResumableDownloader doInBackground(URL... params) {
                try {
                    if (!fileDir.exists()){
                        fileDir.mkdirs();
                    }
                    // The target is fileDir/filename, where filename comes from the caller, not
                    // from the URL.
                    File targetFile = new File(fileDir.getAbsolutePath(), filename);
                    String absFilePath = targetFile.getAbsolutePath();
                    Log.d(TAG, "DownloadHelperNative.startDownload.doInBackground() ---> absFilePath: " + absFilePath);
                    // downloadFile runs on the worker thread. Progress goes through
                    // publishProgress, so updater.inProgress runs on the main thread.
                    downloader.downloadFile(urlStr, absFilePath, new DownloadListener() {
                        @Override
                        public void progressUpdate(Message message) {
                            publishProgress(message);
                        }
                    });
                }
                catch (FileNotFoundException e) {
                    // onError is called from the worker thread here, and status ERROR marks the
                    // failure. onPostExecute still follows and sends COMPLETED, but
                    // DownloadWrapper drops it once isError is set.
                    e.printStackTrace();
                    updater.onError(new Message(0, "ERROR"));
                    downloader.setStatus(ResumableDownloader.ERROR);
                    Log.d(TAG, "DownloadHelperNative.startDownload.doInBackground() ---> File not found");
                } catch (IOException e) {
                    e.printStackTrace();
                    updater.onError(new Message(0, "ERROR"));
                    downloader.setStatus(ResumableDownloader.ERROR);
                }
                Log.d(TAG, "DownloadHelperNative.startDownload.doInBackground() --->END");
                return downloader;
            }

            @Override
            protected void onProgressUpdate(Message... values) {
                super.onProgressUpdate(values);
                int progress = values[0].getProgress();
                updater.inProgress(new Message(progress, "PROGRESS"));
            }

            @Override
            protected void onPostExecute(ResumableDownloader downloader) {
                super.onPostExecute(downloader);
                // Runs after every finish that was not cancelled, including after the IO errors
                // caught above.
                updater.onComplete(new Message(100, "COMPLETED"));
                asyncTaskFinished = true;
                updateStorage();
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "DownloadHelperNative.startDownload.onCancelled() ---> START");
                super.onCancelled();
                updater.onPause(new Message("PAUSED"));
                asyncTaskFinished = true;
                updateStorage();

                Log.d(TAG, "DownloadHelperNative.startDownload.onCancelled() ---> END");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.d(TAG, "DownloadHelperNative.startDownload() ---> END");
    }

    /**
     * Method name : updateStorage
     * Description : method responsible to update the storage
     */
    private void updateStorage(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME+contentId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_LASTMODIFIED+contentId, downloader.getLastModified());
        // commit writes synchronously on the calling thread, here the main thread. Its boolean
        // result is not checked.
        editor.commit();
    }
}
