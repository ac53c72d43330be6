package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class KakaLibDecodeFlowBuilder {

    /**
     * Camera preview frames: QR codes and product barcodes. A frame with no code asks for the next
     * one; a code is first shown where it was found.
     */
    public static KakaLibAbsDecodeFlow buildDecodeQRAndBarCodeFlow(KakaLibScanController scanController,
                                                                   KakaLibAbsDecodeResultProcesser processer) {
        return new KakaLibAbsDecodeFlow(scanController, processer, BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39) {
            @Override
            protected void onFound(Result result) {
                mScanController.getCaptureCodeFragment().showLocation(result);
                super.onFound(result);
            }

            @Override
            protected void onNotFound() {
                mScanController.restartPreviewDecode();
            }
        };
    }

    /**
     * A picture from the album: QR codes. A picture with no code says so.
     */
    public static KakaLibAbsDecodeFlow buildQRCodeFromAlbumDecodeFlow(KakaLibScanController scanController,
                                                                      KakaLibAbsDecodeResultProcesser processer) {
        return new KakaLibAbsDecodeFlow(scanController, processer, BarcodeFormat.QR_CODE) {
            @Override
            protected void onNotFound() {
                ToastUtil.toastShortMsg(mScanController.getActivity(),
                        KakaLibResourceUtil.getStringIdByName(mScanController.getActivity(), "kakalib_album_no_code"));
            }
        };
    }
}
