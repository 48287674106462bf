package com.wellato.dpr1;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The Resumable File Downloader.
 */
public class ResumableDownloader {

    /** The Constant BUFFER_SIZE. */
    public static final int BUFFER_SIZE = 8192;

    private static final String TAG = "KonyFFI";

    /** The last modified date. */
    private String lastModified = "";

    /** the request timeout. */
    private int timeout = 0;

    /** The downloaded file. */
    private File downloadedFile = null;
    // the download flag
    /** The start download. */
    private boolean startNewDownload = false;

    /** the length of the file. */
    private long fileLength = 0;

    /** the download status. */
    public static final int DOWNLOADING = 0;

    /** The Constant COMPLETE. */
    public static final int COMPLETE = 1;

    /** The Constant PAUSE. */
    public static final int PAUSE = 2;

    /** The Constant ERROR. */
    public static final int ERROR = 3;

    /* the download status; volatile, since a pause sets it from another thread. */
    private volatile int status = -1;

    // states
    /** The states. */
    private String[] statuses = null;

    /**
     * These folio fields are static, so every instance shares them; starting another folio
     * download replaces the manager and the id the polling thread queries.
     */
    private static DownloadManager dm;
    private static long enqueue;
    private Context context = null;
    /**
     * The polling loop in downloadFolio runs while this is true; each folio download sets it to
     * true, and a successful, paused or failed download sets it to false.
     */
    private static boolean downloading = true;
    private static File zipFile;
    private static File destinationDir;
    private static int bytes_downloaded;
    private static int bytes_total;
    private boolean isFolio = false;
    private static ZipFile zipf;
    private String contentId = "";

    /**
     * Instantiates a new resumable downloader.
     */
    public ResumableDownloader(String lastmodified, int status) {
        Log.d(TAG, "ResumableDownloader ---> START");
        this.lastModified = lastmodified;
        // Timeout in milliseconds. HTTPS uses it for both connect and read; HTTP uses it for
        // connect and a hundredfold value for read.
        this.timeout = 9000;
        // This is only a default; prepareDownloadHttp and prepareDownloadHttps recompute it before
        // every transfer.
        this.startNewDownload = true;
        this.status = status;

        // Labels by index, in the same order as DOWNLOADING (0) to ERROR (3).
        this.statuses = new String[] { "Downloading", "Complete", "Pause", "Error" };
        Log.d(TAG, "ResumableDownloader ---> END");
    }

    /**
     * Gets the status.
     * 
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the status.
     * 
     * @param status
     *            the new status
     */
    public void setStatus(int status) {
        // Any value other than DOWNLOADING ends a running HTTP or HTTPS transfer at the next loop
        // check, and the partial file stays on disk for a later resume.
        this.status = status;
    }

    /**
     * set whether is folio or not
     * 
     * @param is_folio
     */
    public void setIsFolio(boolean is_folio) {
        this.isFolio = is_folio;
    }

    /**
     * set the context
     * 
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * set the content id
     * 
     * @param content_id
     */
    public void setContentId(String content_id) {
        this.contentId = content_id;
    }

    /**
     * Gets the last modified date.
     * 
     * @return the last modified date
     */
    public String getLastModified() {
        // After a new HTTP or HTTPS download this holds the server's Last-Modified header, which
        // may be null. A resume is only attempted when a later instance is constructed with the
        // same value.
        return lastModified;
    }

    /**
     * Downloads the file. Supports both HTTP and HTTPS.
     * 
     * @param urlCont
     *            the url of the resource
     * @param toFile
     *            the directory to where to download the resource
     * @param resultListener
     *            the return of the result
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void downloadFile(String urlCont, String toFile, final DownloadListener resultListener) throws IOException {

        // A folio download takes precedence over the scheme check and needs setContext first. The
        // scheme test ignores case, and every other URL goes through plain HTTP.
        if (isFolio) {
            downloadFolio(urlCont, toFile, resultListener);
        }else if (urlCont.toLowerCase().startsWith("https")) {
            downloadFileHttps(urlCont, toFile, resultListener);
        } else {
            downloadFileHttp(urlCont, toFile, resultListener);
        }
    }

    /**
     * Reads the headers first, then streams the body into toFile, either from the start or
     * appended after the bytes already on disk. Returns when the stream ends, the full length is
     * reached or the status changes.
     */
    private void downloadFileHttp(String urlCont, String toFile, final DownloadListener resultListener) throws IOException {
        // set the download environment
        prepareDownloadHttp(urlCont, toFile, resultListener);

        HttpURLConnection urlConn = createHttpConnection(urlCont, resultListener);
        // The read loop below only runs while the status stays DOWNLOADING.
        this.status = DOWNLOADING;

        if (!startNewDownload) {
            // set the http header range to return from the previous download
            // header range formats:
            // Range:
            // bytes=<range-start>-<range-end>
            // range-start - the bytes range-start in the file
            // range-end - the bytes range-end in the file
            // ex: "Range: bytes=12345-6789000"
            // Range: bytes=<B-range-start>-[<E-range-start>[,<B-range-start>-<E-range-start>]]
            String range = "bytes=" + downloadedFile.length() + "-";
            // This is an open-ended range from the local length; with 4000 bytes on disk it asks
            // for "bytes=4000-".
            urlConn.setRequestProperty("Range", range);
        }

        // Reading the response code sends the request, so every request header has to be set above
        // this line.
        resultListener.progressUpdate(new Message("ResponseCode: " + urlConn.getResponseCode() + "; file length:"
                + fileLength + "\nResponseMessage: " + urlConn.getResponseMessage()));
        // A server that ignores the range answers 200 with the whole body, which replaces the file.
        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            startNewDownload = true;
        }

        BufferedInputStream httpStream = new BufferedInputStream(urlConn.getInputStream(), BUFFER_SIZE);
        int numRead = 0;
        FileOutputStream fos = null;
        long proccess_length = 0;

        if (!startNewDownload) {
            // get the process length of a previous download
            proccess_length = proccess_length + downloadedFile.length();
            resultListener.progressUpdate(new Message("resume download to: " + toFile));
            // Append mode keeps the earlier bytes. The counter starts at the local length, so
            // percentages refer to the whole file: with 4000 bytes on disk and fileLength 10000,
            // 1000 more bytes give 5000 * 100 / 10000 = 50.
            fos = new FileOutputStream(toFile, true);
        } else {
            // download from the start
            resultListener.progressUpdate(new Message("new download to: " + toFile));
            // open the file output stream
            fos = new FileOutputStream(toFile);
            // get last modified header info
            this.lastModified = urlConn.getHeaderField("Last-Modified");
            // initialize the process length
            proccess_length = 0;
        } // end else
        try {
            // create a buffer
            byte[] buffer = new byte[BUFFER_SIZE];
            // start reading in the data
            while (this.status == DOWNLOADING) {
                numRead = httpStream.read(buffer);
                if (numRead == -1) {
                    // Without a content length (-1) the end of the stream completes the download.
                    if (this.fileLength < 0)
                        this.status = COMPLETE;
                    break;
                }
                // add the number of bytes read to the process length
                proccess_length = proccess_length + numRead;
                // write the bytes into the file output stream
                fos.write(buffer, 0, numRead);

                // send the process length to the caller thread/activity; 0 while the length is unknown
                resultListener.progressUpdate(new Message(this.fileLength > 0 ? (int) ((proccess_length * 100) / this.fileLength) : 0));
                // check if download is finished
                if (proccess_length == this.fileLength) {
                    // With a content length, completion is only detected when the counted bytes equal
                    // it; if the stream ends first, the loop exits with status still DOWNLOADING.
                    proccess_length = 0;
                    this.status = COMPLETE;
                    break;
                }
            }
        } finally {
            // fos is assigned in both branches above, so it is never null here.
            fos.close();
            httpStream.close();
            urlConn.disconnect();

        }
    }

    /**
     * Same flow as downloadFileHttp over an HttpsURLConnection, with logging at each step.
     */
    private void downloadFileHttps(String urlCont, String toFile, final DownloadListener resultListener) throws IOException {
        Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> START");
        // set the download environment
        prepareDownloadHttps(urlCont, toFile, resultListener);

        Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> prepared for download");

        HttpsURLConnection urlConn = createHttpsConnection(urlCont, resultListener);
        this.status = DOWNLOADING;

        if (!startNewDownload) {
            // set the http header range to return from the previous download
            // header range formats:
            // Range:
            // bytes=<range-start>-<range-end>
            // range-start - the bytes range-start in the file
            // range-end - the bytes range-end in the file
            // ex: "Range: bytes=12345-6789000"
            // Range: bytes=<B-range-start>-[<E-range-start>[,<B-range-start>-<E-range-start>]]
            String range = "bytes=" + downloadedFile.length() + "-";

            urlConn.setRequestProperty("Range", range);
        }

        Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> Range set for download --- download file length: "
                + downloadedFile.length());

        // Sends the request; the Range header must already be set by now.
        resultListener.progressUpdate(new Message("ResponseCode: " + urlConn.getResponseCode() + "; file length:"
                + fileLength + "\nResponseMessage: " + urlConn.getResponseMessage()));
        // A server that ignores the range answers 200 with the whole body, which replaces the file.
        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            startNewDownload = true;
        }

        BufferedInputStream httpStream = new BufferedInputStream(urlConn.getInputStream(), BUFFER_SIZE);

        Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> Input stream created.");

        int numRead = 0;
        FileOutputStream fos = null;
        long proccess_length = 0;

        if (!startNewDownload) {
            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> start resume download");
            // get the process length of a previous download
            proccess_length = proccess_length + downloadedFile.length();

            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> process length: " + proccess_length);

            resultListener.progressUpdate(new Message("resume download to: " + toFile));
            // reset the fos to append to the current file
            fos = new FileOutputStream(toFile, true);
        } else {
            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> start new download");

            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> toFile is : " + toFile);

            // download from the start
            resultListener.progressUpdate(new Message("new download to: " + toFile));
            // open the file output stream

            fos = new FileOutputStream(toFile);

            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> file output stream created. ");

            // get last modified header info
            this.lastModified = urlConn.getHeaderField("Last-Modified");

            // initialize the process length
            proccess_length = 0;

        } // end else

        try {
            // create a buffer
            byte[] buffer = new byte[BUFFER_SIZE];
            // start reading in the data

            while (this.status == DOWNLOADING) {

                numRead = httpStream.read(buffer);
                if (numRead == -1) {
                    // Without a content length (-1) the end of the stream completes the download.
                    if (this.fileLength < 0)
                        this.status = COMPLETE;
                    break;
                }
                // add the number of bytes read to the process length
                proccess_length = proccess_length + numRead;


                Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> process length: " + proccess_length);

                // write the bytes into the file output stream
                fos.write(buffer, 0, numRead);
                Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> writing the data to stream");
                // send the process length to the caller thread/activity
                resultListener.progressUpdate(new Message(this.fileLength > 0 ? (int) ((proccess_length * 100) / this.fileLength) : 0));



                Log.d(TAG, "ResumableDownloader.downloadFile() ---> file length: " + fileLength + "; status: " + status);

                // check if download is finished
                if (proccess_length == this.fileLength) {
                    proccess_length = 0;
                    this.status = COMPLETE;

                    break;
                }

            }


            Log.d(TAG, "ResumableDownloader.downloadFileHttps() ---> status: " + status);

        } finally {
            fos.close();
            httpStream.close();
            urlConn.disconnect();
        } // end finally
    }

    /**
     * Prepare HTTP the requested resource to download to a directory.
     * 
     * @param urlCont
     *            url of the resource
     * @param toFile
     *            the directory where to download
     * @param resultListener
     *            the return callback to return the result of the download
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void prepareDownloadHttp(String urlCont, String toFile, final DownloadListener resultListener) throws IOException {
        resultListener.progressUpdate(new Message("Preparing for Download"));

        // This connection is used only to read headers, and reading a header field sends the
        // request. The download itself opens a second connection.
        HttpURLConnection urlConn = createHttpConnection(urlCont, resultListener);

        this.downloadedFile = new File(toFile);
        // A missing header becomes "" so the comparison below never compares against null.
        String lastModified = urlConn.getHeaderField("Last-Modified");
        if (lastModified == null) {
            lastModified = "";
        }

        // get the content length (the length of the files -> "file length")
        this.fileLength = urlConn.getContentLength();
        // check if to download
        if (!this.downloadedFile.exists() || this.downloadedFile.length() >= this.fileLength
                || !lastModified.equalsIgnoreCase(this.lastModified)) {
            // Start over when the file is missing, is at least as long as the remote content, or
            // the server's Last-Modified differs (ignoring case) from the constructor value.
            // getContentLength returns -1 when the length is unknown, which always forces a new
            // download, and a null constructor value does too.
            this.startNewDownload = true;
        } else {
            // Resume only when a shorter partial file exists and Last-Modified matches.
            this.startNewDownload = false;
        }
        urlConn.disconnect();
        resultListener.progressUpdate(new Message("Start Download = " + this.startNewDownload));

    }

    /**
     * Prepare HTTPS the requested resource to download to a directory.
     * 
     * @param urlCont
     *            url of the resource
     * @param toFile
     *            the directory where to download
     * @param resultListener
     *            the return callback to return the result of the download
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void prepareDownloadHttps(String urlCont, String toFile, final DownloadListener resultListener) throws IOException {
        resultListener.progressUpdate(new Message("Preparing for Download"));

        // Same checks as prepareDownloadHttp, over HTTPS.
        HttpsURLConnection urlConn = createHttpsConnection(urlCont, resultListener);

        this.downloadedFile = new File(toFile);

        String lastModified = urlConn.getHeaderField("Last-Modified");
        if (lastModified == null) {
            lastModified = "";
        }

        // get the content length (the length of the files -> "file length")
        this.fileLength = urlConn.getContentLength();
        // check if to download

        if (!this.downloadedFile.exists() || this.downloadedFile.length() >= this.fileLength
                || !lastModified.equalsIgnoreCase(this.lastModified)) {
            this.startNewDownload = true;
        } else {
            this.startNewDownload = false;
        }

        urlConn.disconnect();
        resultListener.progressUpdate(new Message("Start Download = " + this.startNewDownload));
    }

    /**
     * Creates the HTTPS connection to the resource.
     * 
     * @param urlCont
     *            the resource url
     * @param resultListener
     *            the return callback to return the result of the download
     * 
     * @return the https url connection
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private HttpsURLConnection createHttpsConnection(String urlCont, final DownloadListener resultListener) throws IOException {

        resultListener.progressUpdate(new Message("Creating HTTP Connection"));

        HttpsURLConnection urlConn = null;
        try {
            // Null key and trust managers make init fall back to the platform defaults.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());

            urlConn = (HttpsURLConnection) new URL(urlCont).openConnection();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            urlConn.setRequestProperty("Accept", "*/*");

            urlConn.setReadTimeout(timeout);
            urlConn.setConnectTimeout(timeout);
        } catch (Exception e) {
            throw new IOException(e);
        }

        return urlConn;

    }

    /**
     * Creates the HTTP connection to the resource.
     * 
     * @param urlCont
     *            the resource url
     * @param resultListener
     *            the return callback to return the result of the download
     * 
     * @return the http url connection
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    private HttpURLConnection createHttpConnection(String urlCont, final DownloadListener resultListener) throws IOException {

        try {
            // send a status update to the caller thread/activity
            resultListener.progressUpdate(new Message("Creating HTTP Connection"));
            // create client request connection
            HttpURLConnection urlConn = (HttpURLConnection) new URL(urlCont).openConnection();
            // set the url connection properties
            urlConn.setDoInput(true);
            // No request body: on Android, output mode turns a GET into a POST.
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Content-Type", "application/x-www.form-urlencoded");
            // The read timeout is 100 times the connect timeout: 9000 ms to connect, 900000 ms (15
            // minutes) to read.
            urlConn.setReadTimeout(timeout * 100);
            urlConn.setConnectTimeout(timeout);

            return urlConn;

        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }

    }

    /**
     * Hands the transfer to the system DownloadManager and returns at once; a background thread
     * then mirrors its state into status and the listener.
     */
    private void downloadFolio(String urlCont, String toFile, final DownloadListener resultListener) {
        // The download is written next to toFile with ".mp4" appended.
        zipFile = new File(toFile + ".mp4");
        destinationDir = new File("", toFile);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }
        status = DOWNLOADING;
        downloading = true;
        dm = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlCont));
        request.setDestinationUri(Uri.fromFile(zipFile));
        request.setVisibleInDownloadsUi(false);
        // This id selects the request in the polling queries below.
        enqueue = dm.enqueue(request);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // poll the download manager until the download has finished or paused
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(enqueue);
                    Cursor cursor = dm.query(q);
                    // a download removed from the list ends the polling
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int dl_progress = 0;
                    // Success, pause and failure stop polling; pending just updates status and
                    // polling continues.
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        status = COMPLETE;
                        downloading = false;
                   } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED) {
                        status = PAUSE;
                        downloading = false;
                    } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                        status = ERROR;
                        downloading = false;
                    } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING) {
                        status = PAUSE;
                    } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                        // 100L keeps the product in long, since 30,000,000 * 100 already exceeds
                        // Integer.MAX_VALUE. For example, 2,500,000 of 10,000,000 bytes gives 25; an
                        // unknown total gives 0.
                        dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
                        // Only multiples of 5 are reported, and because polling repeats, the same
                        // value can be sent several times.
                        if (dl_progress % 5 == 0) {
                            resultListener.progressUpdate(new Message(dl_progress));
                            Log.d(TAG, "ResumableDownloader.downloadFolio() ---> dl_progress: " + dl_progress);
                        }
                    }
                    cursor.close();
                }
            }
        }).start();
    }

}
