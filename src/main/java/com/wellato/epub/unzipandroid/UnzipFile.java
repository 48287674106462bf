/*
 * Extracts a zip archive from the public Downloads folder into a same-named folder beside it, on a
 * background thread. unzipFile stores the book name, the callback and both paths in static fields,
 * then starts UnzipFileAsync, which reads those fields in doInBackground. The callback gets the
 * running file count as each file starts, then "Done", or "Error" when extraction throws.
 */
package com.wellato.epub.unzipandroid;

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

public class UnzipFile{
	private static final String TAG="UnzipFile";
	/**
	 * These static fields are shared by every instance and task and hold the values of the most
	 * recent unzipFile call.
	 */
	private static String fileName = "";
	private static Function callback;
	private static File destinationDir;
	private static File zipFile;
	
	public UnzipFile(){
	}
	
	private static int file_size;
	
	public void unzipFile(String bookName, Function callback){
		Log.d(TAG, "********* Inside unzipFile");
		fileName = bookName;
		UnzipFile.callback = callback;
		// For bookName "Book1", output goes to Downloads/Book1 and input is read from
		// Downloads/Book1.zip.
		destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+ fileName, "");
		Log.d(TAG, "********* destinationDir getAbsolutePath : >>> : "+destinationDir.getAbsolutePath());

		zipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+fileName+".zip");
		Log.d(TAG, "zipFile path : "+zipFile.getAbsolutePath());
		new UnzipFileAsync().execute();
	}
	
	class UnzipFileAsync extends AsyncTask<Void, Integer, Integer>{
		private ZipInputStream zis;
		private int fileCount=0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The trailing separator makes the prefix check below match whole folder names, so for
            // destination Downloads/Book1 an entry resolving to Downloads/Book1X/a is rejected.
            String destinationPath = destinationDir.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(destinationDir, ze.getName());
                // skip entries that would be written outside the destination directory
                if (!file.getCanonicalPath().startsWith(destinationPath))
                    continue;

                // need to create directory if doesn't exists
                File dir = ze.isDirectory() ? file : file.getParentFile();
                // A failure to create the folder is thrown, caught below, and ends the whole
                // extraction with -1.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // Only file entries are counted, since directory entries leave the loop above
                // without publishing progress.
                fileCount++;
                publishProgress(fileCount);
                FileOutputStream fout = new FileOutputStream(file);

                try {
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file gets only its own bytes.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);

                } finally {
                    fout.close();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,ex.getMessage());
            ex.printStackTrace();
            // onPostExecute reports the failure in place of "Done"
            return -1;
        } finally {
            try {

                zis.close();
            } catch (Exception ex) {
                Log.e(TAG,ex.getMessage());
                ex.printStackTrace();
            }
        }

			// Reached only when no exception was thrown; onPostExecute turns any negative result
			// into "Error" and the rest into "Done".
			return file_size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
                Log.d(TAG, "********* extrcted done");
                callback.execute(new Object[]{result < 0 ? "Error" : "Done"});
		                    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
                Log.d(TAG, "extrcted % --------  "+fileCount);
				// The callback gets an Integer count here and a String at the end, so it must
				// handle both types.
				callback.execute(new Object[]{fileCount});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	} 

}
