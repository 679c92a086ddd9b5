/*
 * Holds one stored push record as returned by getPushHistory; values are set once in the
 * constructor and then only read through getters.
 */
package com.google.android.gcm;

public class PushHistory {

    /**
     * Text stored in getDt, formatted like "2014/01/01 00:00:00".
     */
    private String date;
    private String pushId;
    private String title;
    private String message;
    private String linkUrl;
    private String landingUrl;

    /**
     * Argument order matches columns 1 to 6 of tbl_push as getPushHistory passes them; either URL
     * may be empty.
     */
    public PushHistory(final String date, final String pushId, final String title, final String message, final String linkUrl, final String landingUrl) {
        this.date = date;
        this.pushId = pushId;
        this.title = title;
        this.message = message;
        this.linkUrl = linkUrl;
        this.landingUrl = landingUrl;
    }

    public String getDate() {
        return this.date;
    }

    public String getPushId() {
        return this.pushId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public String getLandingUrl() {
        return this.landingUrl;
    }
}
