package com.quadavan.activity.survey;

/**
 * The survey question types: single or multiple choice, each also with a free-text input on the
 * last option row.
 */
public class SurveyUtils {

    public static final String SINGLE_CHOICE = "SINGLE_CHOICE";
    public static final String MULTIPLE_CHOICE = "MULTIPLE_CHOICE";
    public static final String SINGLE_CHOICE_WITH_TEXT = "SINGLE_CHOICE_WITH_TEXT";
    public static final String MULTIPLE_CHOICE_WITH_TEXT = "MULTIPLE_CHOICE_WITH_TEXT";

    public static boolean isSingleChoice(String questionType) {
        return SINGLE_CHOICE.equals(questionType) || SINGLE_CHOICE_WITH_TEXT.equals(questionType);
    }

    public static boolean hasLastRowInput(String questionType) {
        return SINGLE_CHOICE_WITH_TEXT.equals(questionType) || MULTIPLE_CHOICE_WITH_TEXT.equals(questionType);
    }
}
