package com.cyrarex.kakalib.api.beans;

import java.io.Serializable;

/**
 * A product as Taobao sells it. The prices are texts ending in one unit character, e.g. "12.50元".
 */
public class TBBarcodeResult implements Serializable {
    private String keyword;
    private String offline;
    private String online;
    private String pic;

    public String getKeyword() {
        return keyword;
    }

    public String getOffline() {
        return offline;
    }

    public String getOnline() {
        return online;
    }

    public String getPic() {
        return pic;
    }
}
