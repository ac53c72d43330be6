/*
 * Builds two processers. One is for the live preview: it routes a code by format and text, and
 * looks products and URLs up on the server. The other is for album pictures and shows the text as
 * it is. Server calls run on the controller's single worker thread, and their results come back
 * through runOnUiThread before any dialog is touched. Every dialog goes through showDialog under
 * one tag.
 */
package com.cyrarex.kakalib.business.resultprocesser;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.taobao.imagebinder.ImagePoolBinder;
import android.webkit.URLUtil;

import com.cyrarex.kakalib.KakaLibProductResultActivity;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.api.KakaLibApi;
import com.cyrarex.kakalib.api.beans.DBarcodeInfoResult;
import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.api.beans.TBBarcodeResult;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.common.NetWork;
import com.cyrarex.kakalib.views.KakaLibProductDialogFragment;
import com.cyrarex.kakalib.views.KakaLibProductNotInServerErrorDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQRUrlDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQrTextDialogFragment;
import com.cyrarex.kakalib.views.KakaLibServerErrorDialogFragment;
import com.cyrarex.kakalib.views.UgcWillUpdateDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.net.HttpURLConnection;

public class KakaLibDecodeResultProcesserBuilder {
    private static final String TAG = "KakaLibResultProcesser";
    /**
     * One tag is shared by all answer dialogs.
     */
    private static final String RESULT_DIALOG = "RESULT_DIALOG";

    /**
     * A QR code with a web address: the URL dialog, then the server's safety verdict. Other QR text:
     * the text dialog. A product barcode: looked up on the server, answered as the server says.
     */
    public static KakaLibAbsDecodeResultProcesser builderTaobaoProductProcesser(KakaLibScanController scanController,
                                                                                FragmentActivity activity) {
        return new KakaLibAbsDecodeResultProcesser(scanController, activity) {
            @Override
            public void process(Result result) {
                String text = result.getText();
                if (result.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
                    lookUpProduct(text);
                } else if (URLUtil.isNetworkUrl(text)) {
                    checkUrl(text);
                } else {
                    showDialog(KakaLibQrTextDialogFragment.newInstance(text), RESULT_DIALOG);
                }
            }

            private void checkUrl(final String url) {
                // The URL dialog shows at once, before the verdict. When the device is offline it
                // stays without a verdict.
                final KakaLibQRUrlDialogFragment dialog = KakaLibQRUrlDialogFragment.newInstance(url);
                showDialog(dialog, RESULT_DIALOG);
                if (!NetWork.isNetworkAvailable(mActivity)) {
                    return;
                }
                // This runs on the same worker as the decode flows, so the check waits behind any
                // task already queued.
                mScanController.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Null comes back on any failure or non-200 status, and it is passed to
                        // the dialog as it is.
                        final DBarcodeInfoResult verdict = KakaLibApi.checkUrl(url);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.updateStatusUrlResult(verdict);
                            }
                        });
                    }
                });
            }

            private void lookUpProduct(final String code) {
                mScanController.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        KakaLibApi.Answer answer;
                        try {
                            // Any exception gives a null answer, which showProduct shows as a
                            // server error.
                            answer = KakaLibApi.queryProduct(code);
                        } catch (Exception e) {
                            KakaLibLog.Loge(TAG, "product lookup failed: " + e);
                            answer = null;
                        }
                        final KakaLibApi.Answer got = answer;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is shown if the activity is finishing by the time the
                                // answer arrives.
                                if (!mActivity.isFinishing()) {
                                    showProduct(code, got);
                                }
                            }
                        });
                    }
                });
            }

            private void showProduct(String code, KakaLibApi.Answer answer) {
                // A 404 means the server does not know the code, which gets its own dialog with
                // the code.
                if (answer != null && answer.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    showDialog(KakaLibProductNotInServerErrorDialogFragment.newInstance(
                            mActivity.getString(KakaLibResourceUtil.getStringIdByName(mActivity, "kakalib_product_not_in_server")), code),
                            RESULT_DIALOG);
                    return;
                }
                JsonObject product = null;
                try {
                    // Only a 200 is parsed, and a bad or non-object body is caught. A null answer,
                    // another status such as 500, or a failed parse all leave product null.
                    if (answer != null && answer.code == HttpURLConnection.HTTP_OK) {
                        product = JsonParser.parseString(answer.body).getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    KakaLibLog.Loge(TAG, "bad product answer: " + e);
                }
                if (product == null) {
                    showDialog(KakaLibServerErrorDialogFragment.newInstance(
                            mActivity.getString(KakaLibResourceUtil.getStringIdByName(mActivity, "kakalib_server_error")), code),
                            RESULT_DIALOG);
                    return;
                }
                Gson gson = new Gson();
                // The first key tested opens the result screen with its nested object as a
                // Serializable extra. Otherwise "ugc" set to true shows the update dialog, so
                // {"ugc":true} gives that dialog. Any other body is read whole as ProductInfo.
                if (product.has("taobao")) {
                    Intent intent = new Intent(mActivity, KakaLibProductResultActivity.class);
                    intent.putExtra(KakaLibProductResultActivity.KEY_OF_PRODUCT,
                            gson.fromJson(product.get("taobao"), TBBarcodeResult.class));
                    // This answer bypasses showDialog, so scanning resumes through the fragment's
                    // onResume, which reopens the camera and asks for a frame.
                    mActivity.startActivity(intent);
                } else if (product.has("ugc") && product.get("ugc").getAsBoolean()) {
                    showDialog(UgcWillUpdateDialog.newInstance(code), RESULT_DIALOG);
                } else {
                    // The dialog gets the parsed product and the raw body together.
                    KakaLibProductDialogFragment dialog = KakaLibProductDialogFragment.newInstance(
                            gson.fromJson(product, ProductInfo.class), answer.body);
                    dialog.setImageBinder(new ImagePoolBinder(TAG, mActivity.getApplication(), 1, 0));
                    showDialog(dialog, RESULT_DIALOG);
                }
            }
        };
    }

    /**
     * A picture from the album: its text as it is.
     */
    public static KakaLibAbsDecodeResultProcesser builderQrFromAlbumRawProcesser(KakaLibScanController scanController,
                                                                                 FragmentActivity activity) {
        // Album answers are always shown as plain text, whatever the code holds.
        return new KakaLibAbsDecodeResultProcesser(scanController, activity) {
            @Override
            public void process(Result result) {
                showDialog(KakaLibQrTextDialogFragment.newInstance(result.getText()), RESULT_DIALOG);
            }
        };
    }
}
