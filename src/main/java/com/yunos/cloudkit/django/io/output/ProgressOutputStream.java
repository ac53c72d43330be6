/*
 * Every single-byte write goes through the array write, so counting and the interrupt check happen
 * in one place.
 */
package com.yunos.cloudkit.django.io.output;

import com.yunos.cloudkit.django.exception.TransferCanceledException;
import com.yunos.cloudkit.django.io.TransferredListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it and tells the listener the running total. Writing on an
 * interrupted thread throws TransferCanceledException.
 */
public class ProgressOutputStream extends FilterOutputStream {
    private final TransferredListener listener;
    /**
     * A running sum, not each chunk's size: chunks of 8192 and 100 bytes report 8192, then 8292.
     */
    private long completed = 0;

    public ProgressOutputStream(OutputStream out, TransferredListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Checked before writing, so a cancelled transfer never writes the chunk in hand;
        // isInterrupted leaves the flag set.
        if (Thread.currentThread().isInterrupted()) {
            throw new TransferCanceledException();
        }
        out.write(b, off, len);
        // Counted only after the wrapped write returns, so bytes of a failed write are not
        // reported.
        completed += len;
        if (listener != null) {
            listener.onTransferred(completed);
        }
    }
}
