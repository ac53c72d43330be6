package com.cyrarex.kakalib.api.beans;

import java.io.Serializable;

/**
 * A product as the barcode server knows it.
 */
public class ProductInfo implements Serializable {
    private String barcode;
    private String title;
    private String keyword;
    private String offLinePrice;
    private String onLinePrice;
    private String pic;

    /**
     * Throws when the server has no such price.
     */
    public float getOffLinePrice() {
        return Float.parseFloat(offLinePrice);
    }

    public float getOnLinePrice() {
        return Float.parseFloat(onLinePrice);
    }

    public String getPic() {
        return pic;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getTitle() {
        return title;
    }
}
