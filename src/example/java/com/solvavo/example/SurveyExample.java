/*
 * Shows one survey question in a ListView inside a Robolectric activity, taps the option rows
 * chosen by -Dtap, then prints each row's state and whether the question counts as answered. The
 * main looper is idled after the adapter is set and again after each tap, so the adapter's updates
 * reach the rows before they are read.
 */
package com.solvavo.example;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quadavan.activity.survey.pojos.SurveyConfig;
import com.quadavan.activity.survey.pojos.SurveyOption;
import com.quadavan.activity.survey.pojos.SurveyQuestion;
import com.quadavan.activity.survey.views.BKSurveyOptionsResponseRow;
import com.quadavan.uicomponents.SurveyOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shows the survey list for -Dquestion, -Doptions (',' between options) and -Dtype, taps the
 * option rows of -Dtap (',' between rows, the first option is 1) and prints the list.
 * Run: mvn -q test -Dtest=SurveyExample -Dquestion=... -Doptions=... -Dtype=... -Dtap=...
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<SurveyOption> options = new ArrayList<>();
		for (String text : System.getProperty("options", "Yes,No").split(",")) {
			options.add(new SurveyOption(text));
		}
		// The type is passed as given; an unknown string shows check boxes, because only the two
		// single-choice types get radio buttons.
		SurveyQuestion question = new SurveyQuestion(System.getProperty("question", "Agree?"),
				System.getProperty("type", "SINGLE_CHOICE"), options);
		ListView list = new ListView(activity);
		list.setAdapter(new SurveyOptionsAdapter(activity, question,
				() -> System.out.println("response received"), new SurveyConfig(100)));
		activity.setContentView(list);
		// Idling lets the ListView lay out its children, which getChildAt needs below.
		ShadowLooper.idleMainLooper();

		for (String row : System.getProperty("tap", "").split(",")) {
			if (!row.isEmpty()) {
				// Row 0 is the header, so tapping 1 clicks the first option's button, which is
				// child 0 of its row.
				System.out.println("tap " + row);
				((BKSurveyOptionsResponseRow) list.getChildAt(Integer.parseInt(row))).getChildAt(0).performClick();
				ShadowLooper.idleMainLooper();
			}
		}
		System.out.println("header: " + ((TextView) list.getChildAt(0)).getText());
		// Starts at 1 to skip the header text view; child 1 of each row is its extra input.
		for (int i = 1; i < list.getChildCount(); i++) {
			BKSurveyOptionsResponseRow row = (BKSurveyOptionsResponseRow) list.getChildAt(i);
			CompoundButton button = (CompoundButton) row.getChildAt(0);
			System.out.println("row " + i + ": " + button.getText() + " checked=" + button.isChecked()
					+ " extra input " + (row.getChildAt(1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		System.out.println("answered: " + question.isAnswered());
	}
}
