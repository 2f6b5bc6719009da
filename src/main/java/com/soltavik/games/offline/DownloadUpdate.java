/*
 * Immutable progress event from RxDownloader: a game title and whole percent, shown as the service
 * notification text.
 */
package com.soltavik.games.offline;

public class DownloadUpdate {

    public final String title;
    public final int progress;

    public DownloadUpdate(String title, int progress) {
        this.title = title;
        this.progress = progress;
    }
}
