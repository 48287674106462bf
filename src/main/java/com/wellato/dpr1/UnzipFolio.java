/*
 * Extracts a zip archive from external storage into a folder there on a background task, reporting
 * through the given callback. unzipFile stores the archive path, target folder and callback in
 * static fields and then starts UnzipFileAsync, which reads them, so each call replaces those
 * values for any task still running. The task passes the running count of extracted files to the
 * callback for each file, and finally "Done" or "Error".
 */
package com.wellato.dpr1;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.solvavo.vm.Function;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFolio {

    private static File zipFile;
    private static File destinationDir;
    private static final String TAG = "UnzipFile";
    private static int file_size;
    private static String fileName = "";
    private static Function callback;

    /**
     * For toFile "book", the archive is <external storage>/book.zip and files go under <external
     * storage>/Acme/book.
     */
    public void unzipFile(String toFile, Function callback) {
        fileName = toFile;
        UnzipFolio.callback = callback;
        destinationDir = new File(Environment.getExternalStorageDirectory(), "Acme/" + fileName);
        zipFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName + ".zip");
        new UnzipFileAsync().execute();

    }

    class UnzipFileAsync extends AsyncTask<Void, Integer, Integer> {

        private ZipInputStream zis;
        private int fileCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Void... unused) {

            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[ResumableDownloader.BUFFER_SIZE];
                while (true) {
                    ze = zis.getNextEntry();
                    if (ze == null)
                        break;

                    // Canonical paths resolve "..", so an entry such as "../other/a.txt" resolves
                    // outside the target folder and is refused; the separator suffix keeps a
                    // sibling folder such as "bookX" from passing as inside "book".
                    File file = new File(destinationDir, ze.getName());
                    String basePath = destinationDir.getCanonicalPath();
                    String entryPath = file.getCanonicalPath();
                    if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
                        throw new SecurityException("Zip entry outside target directory: " + ze.getName());
                    // Directory entries create themselves and file entries create their parent,
                    // since an archive need not list a folder before the files in it.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                    if (ze.isDirectory()) {
                        continue;
                    }
                    // Only file entries are counted, and the count is published before the file is
                    // written.
                    fileCount++;
                    publishProgress(fileCount);
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        // Read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, including the path check, stops extraction. Files already written
                // stay, and onPostExecute sends "Error" in place of "Done".
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                return -1;
            } finally {
                // CLOSE THE STREAM
                try {
                    zis.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }

            return file_size;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {
                Log.d(TAG, "********* extrcted done");
                // A negative result, as returned by the catch block, reports "Error"; every other
                // value reports "Done".
                callback.execute(new Object[] { result < 0 ? "Error" : "Done" });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);

            try {
                Log.d(TAG, "extrcted % --------  " + fileCount);
                // Sends the fileCount field rather than the published values; it is read here on
                // the UI thread, so it may already count files published later.
                callback.execute(new Object[] { fileCount });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
