package com.cyrarex.kakalib.util;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Searches for a product in the Taobao client, or on the web when the client is not installed.
 */
public class KakaLibCallTaoBaoClientUtil {
    private static final String TAOBAO_PACKAGE = "com.taobao.taobao";

    /**
     * A null keyword opens the search with no query.
     */
    public static void goTaobaoClientSearchListActivity(Context context, String keyword) throws ActivityNotFoundException {
        Intent intent;
        if (KaKaLibUtils.isAppInstalled(context, TAOBAO_PACKAGE)) {
            intent = new Intent(Intent.ACTION_SEARCH);
            intent.setPackage(TAOBAO_PACKAGE);
        } else {
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
        }
        intent.putExtra(SearchManager.QUERY, keyword == null ? "" : keyword);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
