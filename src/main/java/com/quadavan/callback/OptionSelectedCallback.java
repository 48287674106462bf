package com.quadavan.callback;

/**
 * Told each time the user chooses an option or types a response.
 */
public interface OptionSelectedCallback {
    void onResponseReceived();
}
