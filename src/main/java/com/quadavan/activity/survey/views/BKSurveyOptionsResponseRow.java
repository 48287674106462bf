/*
 * Builds one option row of the survey list and keeps its SurveyOption in step with what the user
 * does. A tap copies the button's checked state into the option and then hands the option to the
 * adapter, which decides the rest. Typed text is stored as the option's response text and reported
 * through the callback. setOption rebinds the row to another option, while setChecked and
 * setExtraViewVisibility change only what is shown.
 */
package com.quadavan.activity.survey.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.quadavan.activity.survey.SurveyStyle;
import com.quadavan.activity.survey.SurveyUtils;
import com.quadavan.activity.survey.pojos.SurveyConfig;
import com.quadavan.activity.survey.pojos.SurveyOption;
import com.quadavan.activity.survey.pojos.SurveyQuestion;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.uicomponents.SurveyOptionsAdapter;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.ViewUtils;

/**
 * One option row of the survey list: the option's text in a radio button (single choice) or a
 * check box, and below it an extra input that starts hidden.
 */
public class BKSurveyOptionsResponseRow extends LinearLayout {

    private final CompoundButton optionButton;
    private final EditText responseInput;
    /**
     * Not final because setOption rebinds it; both listeners read it when the event happens, so
     * they act on the option bound at that moment.
     */
    private SurveyOption option;
    /**
     * Used only in the log line written for a typed response.
     */
    private int index;

    public BKSurveyOptionsResponseRow(Context context, final SurveyOptionsAdapter adapter, SurveyQuestion question,
            SurveyOption option, final OptionSelectedCallback callback, SurveyConfig config) {
        super(context);
        setOrientation(VERTICAL);
        // The padding is horizontal only: 10 dp, scaled to pixels by the display density.
        int padding = new SurveyStyle(context).getPadding();
        setPadding(padding, 0, padding, 0);

        // Single-choice types get a radio button; every other type, including an unknown one, gets
        // a check box.
        optionButton = SurveyUtils.isSingleChoice(question.getQuestionType())
                ? new RadioButton(context) : new CheckBox(context);
        // A tap changes the option's flag first; the adapter then updates the answered state.
        optionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A compound button toggles before its click listener runs, so isChecked already
                // holds the new value.
                BKSurveyOptionsResponseRow.this.option.setSelected(optionButton.isChecked());
                adapter.onOptionChosen(BKSurveyOptionsResponseRow.this.option);
            }
        });
        addView(optionButton);

        responseInput = new EditText(context);
        responseInput.setVisibility(GONE);
        // Without a config, no length limit is set on the input here.
        if (config != null) {
            ViewUtils.setMaxLength(responseInput, config.getResponseMaxLength());
        }
        // Text set by setOption is the option's own and is not reported again.
        responseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SurveyOption current = BKSurveyOptionsResponseRow.this.option;
                // For example, with a limit of 5, typing 'because' leaves 'becau' in the box; that
                // differs from the empty stored text, so it is saved and one response is reported.
                if (!s.toString().equals(current.getResponseText())) {
                    current.setResponseText(s.toString());
                    BKUtilLogger.showInfoLog("bk_test", "response received at index:" + index);
                    callback.onResponseReceived();
                }
            }
        });
        addView(responseInput);
        // Called last so that both views exist before the option's text is copied into them; the
        // watcher then sees equal text and reports nothing.
        setOption(option);
    }

    public void setOption(SurveyOption option) {
        this.option = option;
        optionButton.setText(option.getOptionText());
        responseInput.setText(option.getResponseText());
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Shows the state only; no choice is reported.
     */
    public void setChecked(boolean checked) {
        optionButton.setChecked(checked);
    }

    public void setExtraViewVisibility(int visibility) {
        // Takes a View visibility constant such as VISIBLE or GONE.
        responseInput.setVisibility(visibility);
    }
}
