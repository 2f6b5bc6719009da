package com.soltavik.games.api;

import android.os.AsyncTask;
import android.os.Handler;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.interfaces.IDownload;
import com.soltavik.games.libraries.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads one URL into a file. The result is an Exception, also when the length is unknown, or a
 * SoftReference to a stream over the written file. A watchdog fails the task if progress stalls.
 */
public class AsyncDownload extends AsyncTask<String, Integer, Object> {

    private static final String TAG = "AsyncDownload";
    /**
     * 8000 ms without a change in the reported percentage.
     */
    private static final int PROGRESS_TIME_OUT = 8 * 1000;               /*After PROGRESS_TIME_OUT the process will became fallback*/
    private String urlDestination;                              /*URL include the url + game ID */
    private String destination;                                 /*Where the files will store */

    private IDownload listener;
    private int downloadProgress = 0;                           /*Record the download progress changes*/

    private boolean inProgress = false;
    private Runnable progressCallBack;                          /*Runnable CallBack for download timeout, if download isn't progress*/
    private Handler progressHandler;                            /*Handler of progressCallBack*/

    /***
     * @param listener: callback for the game loader activity
     * @param destination: The download path
     */
    public AsyncDownload(IDownload listener, String destination) {
        super();
        this.destination = destination;
        progressHandler = new Handler();
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        inProgress = true;
        // A new watchdog is posted only when the percentage changes. Older watchdogs stay posted
        // but do nothing, because progress has moved past the value they captured.
        if (downloadProgress != values[0]) {
            updateProgressFallback(values[0]);        /*Let's record the download progress, if download failed in PROGRESS_TIME_OUT time, we calls onPostExecut(Exception)*/
        }
        downloadProgress = values[0];
        if (listener != null) {
            listener.onProgressChanged(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Removes only the most recently posted watchdog.
        inProgress = false;
        if (progressCallBack != null) {
            progressHandler.removeCallbacks(progressCallBack);
        }
        if (listener == null) {
            return;
        }
        if (result instanceof Exception) {
            listener.onFailed((Exception) result);
        } else if (result instanceof SoftReference) {               /*If result is a SoftReference<InputStream> we unzip the downloaded file*/
            listener.onDownloadFinished((SoftReference<InputStream>) result, false);
        }
    }

    @Override
    protected Object doInBackground(String... gameLink) {
        inProgress = true;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection httpConnection = null;

        try {
            //url of the game
            urlDestination = gameLink[0];
            if (listener != null) {
                listener.onDownloadStarted(urlDestination);
            }

            // The first watchdog is posted from the worker thread but runs on the Handler's
            // thread. That is the thread that called the constructor, which must have a Looper.
            updateProgressFallback(0);

            URL url = new URL(urlDestination);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.connect();
            //200 is a successful connection
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Exception("Server returned HTTP " + httpConnection.getResponseCode()
                        + " " + httpConnection.getResponseMessage());
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = httpConnection.getContentLength();
            // Returned, so onPostExecute tells the listener on the UI thread.
            if (fileLength == -1) {
                return new Exception("File length equals to -1");
            }

            // input stream to read file
            input = httpConnection.getInputStream();
            // output stream to write file

            output = new FileOutputStream(destination);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Cancellation is checked only between 4096-byte reads, and a partly written file
            // stays on disk.
            while (!isCancelled() && (count = input.read(data)) != -1) {

                total += count;

                // publishing the progress....
                if (fileLength > 0) {
                    // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            return e;
        } finally {
            // Both streams are closed before the file is reopened below.
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (httpConnection != null) {
                //close the connection
                httpConnection.disconnect();
            }
        }

        // AsyncTask delivers a cancelled task's result to onCancelled, not onPostExecute.
        if (isCancelled()) {
            return new Exception("Task is canceled");
        }

        InputStream checkFile;
        try {
            checkFile = new FileInputStream(destination);
        } catch (Exception e) {
            return e;
        }
        // The file is reopened so the listener can unzip exactly what was written.
        return new SoftReference<>(checkFile);
    }

    /**
     * This is a fallback method, called after the download started. After PROGRESS_TIME_OUT it checks whether the download
     * progress changed. If it didn't, the download is cancelled and reported as failed.
     *
     * @param currentProgress: the downloadProgress
     */

    private void updateProgressFallback(final int currentProgress) {
        progressCallBack = new Runnable() {
            @Override
            public void run() {
                // Fires only if a game activity listener is set and the percentage has not changed
                // since this watchdog was posted. It calls onPostExecute itself because a
                // cancelled task's own result never reaches it.
                if (YoobApplication.gameActivityListener != null && downloadProgress == currentProgress) {
                    Timber.tag(TAG).e("Game download timeout: " + downloadProgress + ", currentProgress " + currentProgress);
                    Tracker.event("download", "fallback", "" + urlDestination);
                    AsyncDownload.this.cancel(false);
                    onPostExecute(new Exception("Too many fallbacks"));
                }
            }
        };
        progressHandler.postDelayed(progressCallBack, PROGRESS_TIME_OUT);
    }

    /**
     * Set at start and on each progress update; cleared only in onPostExecute.
     */
    public boolean inProgress() {
        return inProgress;
    }

}
