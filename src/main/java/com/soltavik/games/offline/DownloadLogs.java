/*
 * Holds the log tag that the download classes share for their Timber messages.
 */
package com.soltavik.games.offline;

public class DownloadLogs {

    public static final String LOG_TAG = "DownloadProcess";
}
