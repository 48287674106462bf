/*
 * Names the text views that UI preferences may style; only the question is listed.
 */
package com.quadavan;

public class BKUIPrefComponents {

    public enum BKActivityTextViewTypes {
        BKACTIVITY_QUESTION_TV
    }
}
