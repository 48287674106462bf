/*
 * Tests the survey options adapter through the views it puts into a ListView: a header text view
 * at child 0, then one BKSurveyOptionsResponseRow per option. In each row, child 0 is the option
 * button and child 1 the extra input. The helpers build a fresh question with three options, a
 * response counter as the callback and a five-character input limit. They idle the main looper
 * after setting the adapter and after each tap, so layout and adapter updates finish before
 * anything is asserted. The last test checks ViewUtils on its own.
 */
package com.quadavan.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadavan.SdkController;
import com.quadavan.activity.survey.SurveyUtils;
import com.quadavan.activity.survey.pojos.SurveyConfig;
import com.quadavan.activity.survey.pojos.SurveyOption;
import com.quadavan.activity.survey.pojos.SurveyQuestion;
import com.quadavan.activity.survey.views.BKSurveyOptionsResponseRow;
import com.quadavan.utils.ViewUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SurveyOptionsAdapterTest {
	/**
	 * JUnit makes a new instance for each test method, so the activity, list and counter start
	 * fresh every time.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ListView list = new ListView(activity);
	/**
	 * Incremented by the adapter's callback on each choice or changed text.
	 */
	private int responses = 0;
	private SurveyQuestion question;

	private void show(String type) {
		question = new SurveyQuestion("Which?", type,
				Arrays.asList(new SurveyOption("Red"), new SurveyOption("Green"), new SurveyOption("Blue")));
		list.setAdapter(new SurveyOptionsAdapter(activity, question, () -> responses++, new SurveyConfig(5)));
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
	}

	private BKSurveyOptionsResponseRow row(int option) {
		// Offset by one because child 0 is the header.
		return (BKSurveyOptionsResponseRow) list.getChildAt(option + 1);
	}

	private CompoundButton button(int option) {
		return (CompoundButton) row(option).getChildAt(0);
	}

	private EditText input(int option) {
		return (EditText) row(option).getChildAt(1);
	}

	private void tap(int option) {
		button(option).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listShowsHeaderAndOneRowPerOption() {
		show(SurveyUtils.SINGLE_CHOICE);
		// Three options plus the header.
		assertEquals(4, list.getChildCount());
		assertEquals("Which?", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Blue", button(2).getText().toString());
	}

	@Test
	public void singleChoiceKeepsOneOptionSelectedAndMirrorsItIntoAnswered() {
		show(SurveyUtils.SINGLE_CHOICE);
		// Choosing option 2 after option 0 must clear option 0 in both the model and the button;
		// each tap counts as one response.
		tap(0);
		tap(2);
		assertFalse(question.getOptions().get(0).isSelected());
		assertTrue(question.getOptions().get(2).isSelected());
		assertFalse(button(0).isChecked());
		assertTrue(button(2).isChecked());
		assertTrue(question.isAnswered());
		assertEquals(2, responses);
	}

	@Test
	public void multipleChoiceStaysAnsweredWhileOneOptionIsSelected() {
		show(SurveyUtils.MULTIPLE_CHOICE);
		// Taps on 0, 1 and 0 leave only option 1 selected, so the question is still answered; the
		// fourth tap clears it, and all four taps are reported.
		tap(0);
		tap(1);
		tap(0);
		assertTrue(question.isAnswered());
		assertTrue(button(1).isChecked());
		tap(1);
		assertFalse(question.isAnswered());
		assertEquals(4, responses);
	}

	@Test
	public void extraInputShowsOnLastRowOnlyForTypeWithTextAndKeepsTypedText() {
		show(SurveyUtils.MULTIPLE_CHOICE);
		assertEquals(View.GONE, input(2).getVisibility());

		// Calling show again replaces the question and the adapter; the counter is still zero
		// because the multiple-choice list had no taps.
		show(SurveyUtils.SINGLE_CHOICE_WITH_TEXT);
		assertEquals(View.GONE, input(1).getVisibility());
		assertEquals(View.VISIBLE, input(2).getVisibility());
		// The limit of five from SurveyConfig cuts the text before the watcher stores it, and one
		// response is counted.
		input(2).setText("because of the sky");
		assertEquals("becau", question.getOptions().get(2).getResponseText());
		assertEquals(1, responses);
	}

	@Test
	public void uiPreferencesStyleTheHeaderWhenSet() {
		// The preference is a field on a shared singleton, so it is reset in finally; this keeps
		// it out of other tests even if show throws.
		SdkController.getInstance().uiPreferences = (textView, activityType, textViewType) -> textView
				.setTextColor(Color.RED);
		try {
			show(SurveyUtils.SINGLE_CHOICE);
		} finally {
			SdkController.getInstance().uiPreferences = null;
		}
		// Checked after the reset, because the header was styled when it was built.
		assertEquals(Color.RED, ((TextView) list.getChildAt(0)).getCurrentTextColor());
	}

	@Test
	public void viewUtilsKeepFiltersAddLengthLimitAndMakeLinksClickable() {
		EditText editText = new EditText(activity);
		InputFilter caps = new InputFilter.AllCaps();
		editText.setFilters(new InputFilter[] { caps });
		// The length limit is added after the existing filters and leaves AllCaps first; with
		// both, 'abcdef' becomes 'ABC'.
		ViewUtils.setMaxLength(editText, 3);
		assertEquals(caps, editText.getFilters()[0]);
		editText.setText("abcdef");
		assertEquals("ABC", editText.getText().toString());

		TextView textView = new TextView(activity);
		// The link becomes a URL span, and a LinkMovementMethod makes it clickable.
		ViewUtils.setHtmlText(textView, "see <a href=\"https://example.com\">this</a>");
		assertTrue(textView.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals(1, textView.getUrls().length);
		assertEquals("https://example.com", ((URLSpan) textView.getUrls()[0]).getURL());
	}
}
