package com.soltavik.games.api.interfaces;

import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * What a download reports: its start, its progress in percent, the stream over the written file
 * (true when it is the precached copy) and its failure.
 */
public interface IDownload {

    void onDownloadStarted(String urlDestination);

    void onProgressChanged(int progress);

    void onDownloadFinished(SoftReference<InputStream> inputStream, boolean isPrecachedRequest);

    void onFailed(Exception e);
}
