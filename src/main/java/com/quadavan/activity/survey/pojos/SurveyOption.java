package com.quadavan.activity.survey.pojos;

/**
 * One option of a survey question, with the text typed into its extra input.
 */
public class SurveyOption {

    private final String optionText;
    private boolean selected = false;
    private String responseText = "";

    public SurveyOption(String optionText) {
        this.optionText = optionText;
    }

    public String getOptionText() {
        return optionText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
