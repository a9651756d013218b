package com.raltatia.components;

/**
 * One download record of a card: server date (ms), size (bytes) and time taken (ms).
 */
public final class CardDownloadStats {
    public final UniqueCardId cardId;
    public final long date;
    public final long downloadSize;
    public final long downloadTime;

    public CardDownloadStats(UniqueCardId cardId, long date, long downloadSize, long downloadTime) {
        this.cardId = cardId;
        this.date = date;
        this.downloadSize = downloadSize;
        this.downloadTime = downloadTime;
    }
}
