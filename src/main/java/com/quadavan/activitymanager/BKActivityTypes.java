/*
 * Activity kinds handed to UI preferences; only the survey is listed.
 */
package com.quadavan.activitymanager;

public enum BKActivityTypes {
    ACTIVITY_SURVEY
}
