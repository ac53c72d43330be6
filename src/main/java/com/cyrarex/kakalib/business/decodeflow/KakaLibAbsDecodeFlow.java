package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads codes of some formats out of a picture and hands what it read to its processer, on the main
 * thread. Subclasses say what happens when a picture holds no code.
 */
public abstract class KakaLibAbsDecodeFlow {
    protected final KakaLibScanController mScanController;
    protected final KakaLibAbsDecodeResultProcesser mResultProcesser;
    private final MultiFormatReader mReader = new MultiFormatReader();

    protected KakaLibAbsDecodeFlow(KakaLibScanController scanController, KakaLibAbsDecodeResultProcesser processer,
                                   BarcodeFormat... formats) {
        mScanController = scanController;
        mResultProcesser = processer;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(formats));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    /**
     * Decodes on the calling thread; a null source is a picture that could not be read.
     */
    public void decode(LuminanceSource source) {
        Result result = null;
        if (source != null) {
            try {
                result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this picture
            } finally {
                mReader.reset();
            }
        }
        final Result found = result;
        mScanController.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScanController.getActivity().isFinishing()) {
                    return;
                }
                if (found == null) {
                    onNotFound();
                } else {
                    onFound(found);
                }
            }
        });
    }

    protected void onFound(Result result) {
        mResultProcesser.process(result);
    }

    protected abstract void onNotFound();
}
