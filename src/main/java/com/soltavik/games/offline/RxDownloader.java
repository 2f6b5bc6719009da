/*
 * Downloads one URL to a file over HttpURLConnection as a Completable that does its work on
 * subscription, and reports percent progress through a relay read by listen(). download() builds
 * the Completable once and returns that instance each time; each subscription runs the transfer
 * again. listen() can be subscribed before download starts, and the relay gives a late listener
 * the latest update.
 */
package com.soltavik.games.offline;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class RxDownloader {

    private static final String LOG_TAG = "RxDownloader";

    private final String destination;
    private final String url;
    private final String title;
    /**
     * Keeps only the most recent update and replays it to each new listener.
     */
    private final BehaviorRelay<DownloadUpdate> progressRelay;
    private Completable downloading;

    public RxDownloader(String title, String destination, String url) {
        this.title = title;
        this.destination = destination;
        this.url = url;
        progressRelay = BehaviorRelay.create();
    }

    public Observable<DownloadUpdate> listen() {
        return progressRelay.distinctUntilChanged();
    }

    public Completable download() {
        // Built lazily on the first call; later calls return the same instance.
        if (downloading == null) downloading = prepareDownload();
        return downloading;
    }

    private Completable prepareDownload() {
        return Completable.create(emitter -> {
            Timber.tag(DownloadLogs.LOG_TAG).i("Start download %s to %s", url, destination);
            // Holds the exception so the streams and the connection close in finally before the
            // emitter is signalled.
            Exception result = null;

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                File file = new File(destination);
                // A missing or empty file is created fresh; a non-empty one is left and then
                // truncated by FileOutputStream below.
                if (!file.exists()) {
                    file.createNewFile();
                } else if (file.length() == 0) {
                    file.delete();
                    file.createNewFile();
                }

                URL urlConnection = new URL(url);
                connection = (HttpURLConnection) urlConnection.openConnection();
                connection.connect();
                // Any status other than 200 fails the download with the code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception("Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                int fileLength = connection.getContentLength();
                // Rejecting an unknown length leaves fileLength at zero or more; zero skips the
                // progress updates.
                if (fileLength == -1) throw new Exception("File length equals to -1");

                input = connection.getInputStream();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reading stops early once the subscriber disposes
                while (!emitter.isDisposed() && (count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    if (fileLength > 0) {
                        // For example, 1,048,576 of 4,194,304 bytes gives (int) 25.0 = 25.
                        progressRelay.accept(new DownloadUpdate(
                                title,
                                (int) (total * 100.0F / fileLength)));
                    }
                }

            } catch (Exception e) {
                result = e;
            } finally {
                // Closes output before input; an error while closing is only logged and does not
                // change the result.
                closeStream(output);
                closeStream(input);
                if (connection != null) connection.disconnect();
            }

            if (result != null) {
                emitter.onError(result);
            } else {
                Timber.tag(DownloadLogs.LOG_TAG).i("Finish download %s", url);
                // This also runs when the loop stopped because the subscriber disposed; RxJava
                // drops signals sent to a disposed emitter.
                emitter.onComplete();
            }
        });
    }

    private void closeStream(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
