package com.cyrarex.kakalib.util;

/**
 * Picture sizes of the picture CDN: it serves a picture scaled to NxN when "_NxN.jpg" follows its
 * address.
 */
public class TbCdn {

    public static String appendingCdnType(String url, int type) {
        int size;
        switch (type) {
            case 13:
                size = 170;
                break;
            default:
                return url;
        }
        return url + "_" + size + "x" + size + ".jpg";
    }
}
