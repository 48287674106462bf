package com.quadavan;

public class SdkController {

    private static final SdkController instance = new SdkController();

    /**
     * Set by the SDK's caller; while it is null the views keep their default styling.
     */
    public BKUIPreferences uiPreferences = null;

    public static SdkController getInstance() {
        return instance;
    }
}
