package com.wellato.downloadunzip;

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

/**
 * Extracts <fileName>.zip from the external storage root into AcmeDocs/<fileName>, the same paths
 * DowonloadFile uses.
 */
public class UnzipFile {
	private static final String TAG = "UnzipFile";
	private static File zipFile;
	private static File destinationDir;
	private static Function callback;
	private static String fileName = "";
	private static int file_size;

	public void unzipFile(String fileName,Function callback) {
		UnzipFile.fileName = fileName;
		UnzipFile.callback=callback;
		destinationDir= new File(Environment.getExternalStorageDirectory(), "AcmeDocs/"+fileName);
		zipFile= new File(Environment.getExternalStorageDirectory()+ "/"+UnzipFile.fileName+".zip");
		// Extraction runs off the UI thread. AsyncTask delivers progress and completion on the UI
		// thread.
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
		protected Integer doInBackground(Void... params) {
			try {
				zis = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(zipFile)));
				// A buffer to write out the data that can be read from
				// the archive.
				byte[] buffer = new byte[8192];
				// The trailing separator stops a sibling folder such as AcmeDocs/abc2 from passing
				// the prefix check for AcmeDocs/abc.
				String destinationPath = destinationDir.getCanonicalPath() + File.separator;
				while (true) {
					// Get the next entry from the archive, or null if
					// we're all done.
					ZipEntry ze = zis.getNextEntry();
					if (ze == null)
						break;
					// Entry names may hold ".." parts. The canonical-path check below drops any
					// entry that resolves outside the destination.
					File file = new File(destinationDir, ze.getName());
					// Skip entries that would end up outside the destination directory.
					if (!file.getCanonicalPath().startsWith(destinationPath))
						continue;
					// Make sure the entry's directory exists.
					File dir = ze.isDirectory() ? file : file.getParentFile();
					// A directory that can't be created aborts the whole extraction through the
					// catch below.
					if (!dir.isDirectory() && !dir.mkdirs())
						throw new FileNotFoundException(
								"Failed to ensure directory: "
										+ dir.getAbsolutePath());
					if (ze.isDirectory())
						continue;
					// This counts files, not percent, and is published before the file is written.
					fileCount++;
					publishProgress(fileCount);
					// Write out the data.
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);
					try {
						// Copies in 8 KB chunks until read returns -1 at the end of the entry.
						for (int len = zis.read(buffer); len != -1; len = zis
								.read(buffer))
							fileOutputStream.write(buffer, 0, len);
					} finally {
						// we must always close the output streams.
						fileOutputStream.close();
					}
				}
			} catch (Exception e) {
				// Any failure ends extraction early. Files already written stay, and onPostExecute
				// reports "Error" in place of "Done".
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				return -1;
			} finally {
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
		protected void onPostExecute(Integer size) {
			super.onPostExecute(size);
			try{
				Log.d(TAG, "********* extrcted done");
				callback.execute(new Object[]{size < 0 ? "Error" : "Done"});
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try{
				// Reads the field rather than values, so it reports the latest count even if
				// updates were merged.
				Log.d(TAG, "extrcted % --------  "+ fileCount);
				callback.execute(new Object[]{""+fileCount});
			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}
}
