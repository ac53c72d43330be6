package com.yunos.cloudkit.django.io;

import com.yunos.cloudkit.django.io.output.ProgressOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a downloaded stream out, whole or from an offset of an existing file.
 */
public class DownloadResponseHelper {
    private static final int BUFFER_SIZE = 8192;

    public void writeSingleFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Writes the stream into file starting at byte from; the listener counts from there.
     */
    public void writeSingleFile(InputStream in, File file, final long from, final TransferredListener listener) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.setLength(from);
            raf.seek(from);
            writeSingleFile(in, new ProgressOutputStream(new FileOutputStream(raf.getFD()), new TransferredListener() {
                @Override
                public void onTransferred(long completedBytes) {
                    if (listener != null) {
                        listener.onTransferred(from + completedBytes);
                    }
                }
            }));
        } finally {
            raf.close();
        }
    }
}
