package com.cyrarex.kakalib.api.beans;

/**
 * The URL-safety server's verdict on a scanned address: its content is the address as checked.
 */
public class DBarcodeInfoResult {
    private String content;
    private boolean urlBlack;
    private boolean urlWhite;

    public String getContent() {
        return content;
    }

    public boolean isUrlBlack() {
        return urlBlack;
    }

    public boolean isUrlWhite() {
        return urlWhite;
    }
}
