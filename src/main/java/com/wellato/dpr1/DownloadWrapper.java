package com.wellato.dpr1;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class name : DownloadWrapper
 * Description : Wrapper class called from JS to downloading the content
 */

public class DownloadWrapper implements DownloadUpdater{
    private static final String TAG = "KonyFFI";
    private String cid = null;
    private Function callBack = null;
    private DownloadHelperNative downloadHelper = null;
    private DownloadFileNative downloadFileDM = null;
    private String selectedIndex = null;
    /**
     * Selects which downloader stopDownload addresses: set by startDownloadUsingDM, cleared by
     * startDownload.
     */
    private boolean isDownloadViaDM = false;
    /**
     * Set by onError. While it is true, onComplete sends nothing, and each startDownload resets
     * it.
     */
    private boolean isError = false;

    public DownloadWrapper(String _cid, String _selectedIndex, Function _callBack){
        callBack = _callBack;
        cid = _cid;
        selectedIndex = _selectedIndex;
        isError = false;
        downloadHelper = new DownloadHelperNative();
    }

    /**
     * Method name : startDownload
     * Description : method responsible to start the download
     */
    public void startDownload(String _url, String _filename){
        Log.d(TAG, "DownloadWrapper.startDownload() ---> START");
        isError = false;
        isDownloadViaDM = false;
        // init reports the stored progress through inProgress before any download starts.
        downloadHelper.init(getContext(), _url, this, this.cid);
        // _filename becomes the target name in the directory init chose. Nothing starts while a
        // download is running.
        downloadHelper.handleResumeDownload(_filename);
        Log.d(TAG, "DownloadWrapper.startDownload() ---> END");
    }

    /**
     * Method name : startDownloadUsingDM
     * Description : method responsible to download using Download Manager
     */
    public void startDownloadUsingDM(String _url, String _filename){
        Log.d(TAG, "startDownloadUsingDM >>> fileName : " + _filename);
        isDownloadViaDM = true;
        File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File fileDir = new File(downloadsDir, "");
        downloadFileDM = new DownloadFileNative(getContext(), this.cid);
        File file = new File(fileDir.getAbsolutePath(), _filename);
        // The file lands at Downloads/_filename, but extraction reads Downloads/<cid>.zip, so
        // _filename must be "<cid>.zip" for ZIP content to be unpacked.
        downloadFileDM.downloadFile(_url, file.getAbsolutePath(), this);
    }

    /**
     * Method name : stopDownload
     * Description : method responsible to stop the downloading content
     */
    public void stopDownload() {
        Log.d(TAG, "DownloadWrapper.stopDownload() ---> START --- isDownloadViaDM: " + isDownloadViaDM);
        if(isDownloadViaDM){
            // This path removes the download rather than pausing it, and no ONPAUSE is sent.
            downloadFileDM.cancelDownload();
        }else {
            downloadHelper.handlePauseDownload();
        }
        Log.d(TAG, "DownloadWrapper.stopDownload() ---> END");
    }

    /**
     * Method name : getPDFBase64
     * Description : Get the pdf content in base64 string
     */
    public void getPDFBase64(String filePath) {
        Log.d(TAG, "DownloadWrapper.getBase64ofPdf() ---> START");
        //read in with FileInputStream
        File file = new File(filePath);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The buffer is sized from file.length(). A missing file has length 0, and the callback
        // still receives an empty payload.
        byte[] bFile = new byte[(int) file.length()];
        if (fin != null) {
            try {
                int offset = 0;
                int count;
                // read may return fewer bytes than requested, so the loop continues until the
                // buffer is full or the stream ends.
                while (offset < bFile.length && (count = fin.read(bFile, offset, bFile.length - offset)) > 0) {
                    offset += count;
                }
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String encodedString = Base64.encodeToString(bFile, Base64.DEFAULT);
        System.out.println("result is : " + encodedString);

        try 
        {
            // This callback gets a single argument, the Base64 text, unlike the six-element status
            // arrays.
            Object params[] = new Object[]{encodedString};
            callBack.execute(params); 
        } 
        catch (Exception e) 
        {
            Log.d(TAG, "DownloadWrapper.inProgress() ---> Exception: " + e.getMessage());
        }

    }

    /**
     * Method name : inProgress
     * Description : Callback method for when content download is in progress
     */
    @Override
    public void inProgress(Message message){
        try 
        {
            // Every status callback uses the same order: state, progress, message, cid,
            // selectedIndex, isError.
            Object params[] = new Object[]{"INPROGRESS", message.getProgress(), message.getMessage(), cid, selectedIndex, isError};
            callBack.execute(params); 
        } 
        catch (Exception e) 
        {
            Log.d(TAG, "DownloadWrapper.inProgress() ---> Exception: " + e.getMessage());
        }
    }

    /**
     * Method name : onComplete
     * Description : Callback method for when content download is completed
     */
    @Override
    public void onComplete(Message message) {
        Log.d(TAG, "DownloadWrapper.onComplete() ---> START --- " + message);
        try 
        {
            Object params[] = new Object[]{"ONCOMPLETE", message.getProgress(), message.getMessage(), cid, selectedIndex, isError};
            // COMPLETED is dropped after an error. DownloadHelperNative's onPostExecute still
            // calls this after an IO failure.
            if(!isError) {
                callBack.execute(params);
            }
        } 
        catch (Exception e) 
        {
            Log.d(TAG, "DownloadWrapper.onComplete() ---> Exception: " + e.getMessage());
        }
        Log.d(TAG, "DownloadWrapper.onComplete() ---> END ");
    }

    /**
     * Method name : onPause
     * Description : Callback method for when content download is paused
     */
    @Override
    public void onPause(Message message) {
        Log.d(TAG, "DownloadWrapper.onPause() ---> START --- " + message);
        try 
        {
            Object params[] = new Object[]{"ONPAUSE", message.getProgress(), message.getMessage(), cid, selectedIndex, isError};
            callBack.execute(params); 
        } 
        catch (Exception e) 
        {
            Log.d(TAG, "DownloadWrapper.onPause() ---> Exception: " + e.getMessage());
        }
        Log.d(TAG, "DownloadWrapper.onPause() ---> END ");
    }

    /**
     * Method name : onError
     * Description : Callback method for when any exception occurs
     */
    @Override
    public void onError(Message message) {
        Log.d(TAG, "DownloadWrapper.onError() ---> START --- " + message);
        // Set before the callback, so the last slot is true and any later onComplete is
        // suppressed.
        isError = true;
        try 
        {
            Object params[] = new Object[]{"ONERROR", message.getProgress(), message.getMessage(), cid, selectedIndex, isError};
            callBack.execute(params); 
        } 
        catch (Exception e) 
        {
            Log.d(TAG, "DownloadWrapper.onError() ---> Exception: " + e.getMessage());
        }
        Log.d(TAG, "DownloadWrapper.onError() ---> END");
    }

    /**
     * Method name : getContext
     * Description : method responsible to create context
     */
    @Override
    public Context getContext(){
        return KonyMain.getAppContext();
    }
}
