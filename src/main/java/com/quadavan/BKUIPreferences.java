package com.quadavan;

import android.widget.TextView;

import com.quadavan.activitymanager.BKActivityTypes;

/**
 * The styling the SDK's caller hands in through SdkController.uiPreferences.
 */
public interface BKUIPreferences {
    void setPreferencesForTextView(TextView textView, BKActivityTypes activityType,
            BKUIPrefComponents.BKActivityTextViewTypes textViewType);
}
