package com.cyrarex.kakalib.views;

/**
 * Told when a KaDialogFragment closes: onCancel when the user cancels it, onDismiss otherwise.
 */
public interface IKaDialogCallback {
    void onDismiss();

    void onCancel();
}
