/*
 * Declares two no-argument callbacks, signalling a dialog being displayed and dismissed.
 */
package com.example.administrator.nfcreader;

public interface Listener {
    void onDialogDisplayed();

    void onDialogDismissed();
}
