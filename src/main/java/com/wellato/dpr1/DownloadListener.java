package com.wellato.dpr1;

/**
 * Interface Name: DownloadListener
 * Description: AsyncTask callback interface
 */

public interface DownloadListener {
    /**
     * DownloadHelperNative implements this to pass worker-thread progress on to publishProgress.
     */
    public void progressUpdate(Message progress);
}
