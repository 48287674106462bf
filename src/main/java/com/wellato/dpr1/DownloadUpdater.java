package com.wellato.dpr1;

import android.content.Context;

/**
 * Interface name: DownloadUpdater
 * Description : An interface class contains callback methods
 */

public interface DownloadUpdater {
    /**
     * Callbacks may arrive on the main thread or on a background thread, depending on which
     * downloader sends them.
     */
    public void inProgress(Message message);
    public void onComplete(Message message);
    public void onPause(Message message);
    public void onError(Message message);
    public Context getContext();
}
