package com.quadavan.activity.survey.pojos;

import java.util.List;

/**
 * A survey question: its text, its type (see SurveyUtils) and its options. Answered is kept by
 * the options adapter as options are chosen.
 */
public class SurveyQuestion {

    private final String questionText;
    private final String questionType;
    private final List<SurveyOption> options;
    private boolean answered = false;

    public SurveyQuestion(String questionText, String questionType, List<SurveyOption> options) {
        this.questionText = questionText;
        this.questionType = questionType;
        this.options = options;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getQuestionType() {
        return questionType;
    }

    public List<SurveyOption> getOptions() {
        return options;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
