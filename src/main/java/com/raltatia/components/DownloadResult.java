package com.raltatia.components;

/**
 * Outcome of one card download: the HTTP status, the card added or kept, the URL asked for,
 * whether an installed card was updated, and whether the download counts as successful.
 */
public final class DownloadResult {
    public final int responseCode;
    public final String message;
    public final BaseCard card;
    public final String url;
    public final boolean isUpdate;
    public final boolean successful;

    public DownloadResult(int responseCode, String message, BaseCard card, String url, boolean isUpdate, boolean successful) {
        this.responseCode = responseCode;
        this.message = message;
        this.card = card;
        this.url = url;
        this.isUpdate = isUpdate;
        this.successful = successful;
    }
}
