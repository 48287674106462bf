/*
 * Feeds a list view with one survey question: a header text row followed by one response row per
 * option, and keeps the question's answered flag in step as options change. The constructor fixes
 * the option count, decides whether the final row shows an extra input, and counts the options
 * that start selected. Each response row is given this adapter. onOptionChosen reads an option's
 * selected flag but never sets it, so the flag must already be toggled when it is called. The
 * question's option objects are shared and changed in place, so rows and adapter see the same
 * selection state.
 */
package com.quadavan.uicomponents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.quadavan.BKUIPrefComponents;
import com.quadavan.SdkController;
import com.quadavan.activity.survey.SurveyStyle;
import com.quadavan.activity.survey.SurveyUtils;
import com.quadavan.activity.survey.pojos.SurveyConfig;
import com.quadavan.activity.survey.pojos.SurveyOption;
import com.quadavan.activity.survey.pojos.SurveyQuestion;
import com.quadavan.activity.survey.views.BKSurveyOptionsResponseRow;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.utils.BKUtilLogger;

public class SurveyOptionsAdapter extends BaseAdapter implements OnClickListener {

    private final SurveyStyle dialogStyleHelper;
    private final SurveyQuestion question;
    /**
     * Fixed at construction from the size of the options list; getCount adds one to it for the
     * header.
     */
    private int itemCount = 0;
    /**
     * True when the question type calls for an extra input on the final option row.
     */
    private boolean showLastRow = false;
    /**
     * Running number of selected options, used only on the multiple-choice path to decide whether
     * the question is answered.
     */
    private int selectedCount = 0;
    private final OptionSelectedCallback callback;
    private final SurveyConfig optionConfig;

    public SurveyOptionsAdapter(Context context, SurveyQuestion question, OptionSelectedCallback callback, SurveyConfig optionConfig) {
        dialogStyleHelper = new SurveyStyle(context);
        this.question = question;
        itemCount = question.getOptions().size();
        this.callback = callback;
        this.optionConfig = optionConfig;
        showLastRow = SurveyUtils.hasLastRowInput(question.getQuestionType());
        // Options already selected count towards the multi-choice answer.
        for (SurveyOption option : question.getOptions()) {
            if (option.isSelected()) {
                selectedCount++;
            }
        }
    }

    /**
     * For single choice, the question counts as answered exactly when this option is now selected.
     * For multiple choice, selecting adds one and deselecting takes one away; for example,
     * unticking one of 2 selected options leaves 1, so the question stays answered.
     */
    public void onOptionChosen(SurveyOption option) {
        if (SurveyUtils.isSingleChoice(question.getQuestionType())) {
            // single choice: deselect every other option
            for (int i = 0; i < question.getOptions().size(); i++) {
                if (question.getOptions().get(i) != option) {
                    question.getOptions().get(i).setSelected(false);
                }
            }
            // Refreshes the list so the cleared options redraw before the callback runs.
            notifyDataSetChanged();
            question.setAnswered(option.isSelected());
            BKUtilLogger.showInfoLog("bk_test", "question answered:" + question.isAnswered() + " index:");

        } else {
            notifyDataSetChanged();
            if (option.isSelected()) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            question.setAnswered(selectedCount > 0);
        }
        // Runs on both paths after the answered flag is updated, so the listener sees the new
        // state.
        callback.onResponseReceived();
    }

    // Position 0 is the question header, the options follow it.
    @Override
    public int getCount() {
        return itemCount + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; no option object is exposed through the adapter.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header text view and type 1 a response row; keeping them apart during
        // recycling lets the casts in getView hold.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                // A recycled header view keeps its styling, so only its text is set again.
                convertView = createQuestionView(parent.getContext());
            }
            TextView tv = (TextView) convertView;
            tv.setText(question.getQuestionText());
        } else {
            // Shifts by one to skip the header; for example, position 1 maps to option 0.
            SurveyOption option = question.getOptions().get(position - 1);
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = new BKSurveyOptionsResponseRow(parent.getContext(), this, question, option, callback,
                        optionConfig);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may hold a different option, so its option, index and checked state
            // are bound again on every call.
            BKSurveyOptionsResponseRow row = (BKSurveyOptionsResponseRow) convertView;
            row.setOption(option);
            // The index passed is the list position, one more than the option's index in the
            // options list.
            row.setIndex(position);
            row.setChecked(option.isSelected());
            // With 3 options, positions run from 0 to 3 and only position 3 shows the extra view.
            // Setting GONE on the other rows stops a recycled row from keeping it.
            if (showLastRow && position == getCount() - 1) {
                row.setExtraViewVisibility(View.VISIBLE);
            } else {
                row.setExtraViewVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Builds a centred header with the question text, 15 px margins, padding from the style helper
     * and vertical scrolling.
     */
    public TextView createQuestionView(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView questionShowingTextView = new TextViewOpenSansRegular(context);
        layoutParams.setMargins(15, 15, 15, 15);
        questionShowingTextView.setGravity(Gravity.CENTER);
        questionShowingTextView.setTextSize(new SurveyStyle(context).getQuestionTextSize());
        questionShowingTextView.setTextColor(Color.parseColor("#717171"));
        questionShowingTextView.setTypeface(Typeface.DEFAULT);
        questionShowingTextView.setMovementMethod(new ScrollingMovementMethod());
        questionShowingTextView.setLayoutParams(layoutParams);
        questionShowingTextView.setPadding(dialogStyleHelper.getPadding(), dialogStyleHelper.getPadding(),
                dialogStyleHelper.getPadding(), dialogStyleHelper.getPadding());

        // Preferences are applied last, so they can override the size, colour and typeface set
        // above; without them those defaults stay and an error is logged.
        if (SdkController.getInstance().uiPreferences != null) {
            SdkController.getInstance().uiPreferences.setPreferencesForTextView(questionShowingTextView,
                    BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        questionShowingTextView.setText(question.getQuestionText());
        return questionShowingTextView;
    }

    @Override
    public void onClick(View v) {
    }

    public class ViewHolder {
    }

}
