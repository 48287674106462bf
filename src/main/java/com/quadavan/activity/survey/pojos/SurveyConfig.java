package com.quadavan.activity.survey.pojos;

/**
 * What the caller sets for the option rows.
 */
public class SurveyConfig {

    private final int responseMaxLength;

    public SurveyConfig(int responseMaxLength) {
        this.responseMaxLength = responseMaxLength;
    }

    /**
     * The maximum length of the text typed into an option's extra input.
     */
    public int getResponseMaxLength() {
        return responseMaxLength;
    }
}
