package com.quadavan.activity.survey;

import android.content.Context;

/**
 * Sizes shared by the survey views.
 */
public class SurveyStyle {

    private static final float QUESTION_TEXT_SIZE_SP = 18f;
    private static final int PADDING_DP = 10;

    private final float density;

    public SurveyStyle(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * In sp, as TextView.setTextSize takes it.
     */
    public float getQuestionTextSize() {
        return QUESTION_TEXT_SIZE_SP;
    }

    /**
     * In pixels, scaled by the display density.
     */
    public int getPadding() {
        return Math.round(PADDING_DP * density);
    }
}
