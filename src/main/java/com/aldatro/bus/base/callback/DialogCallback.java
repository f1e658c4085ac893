package com.aldatro.bus.base.callback;

/**
 * What a BusBaseDialog tells its owner, each with the request code it was given.
 */
public interface DialogCallback {
    void onShow(int requestCode);

    void onCancel(int requestCode);

    void onConfirm(int requestCode);

    void onDismiss(int requestCode);
}
