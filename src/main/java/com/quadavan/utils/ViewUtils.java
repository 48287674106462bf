/*
 * Static helpers for text widgets: one renders HTML with tappable links, the other caps an edit
 * field's length while keeping its existing input filters.
 */
package com.quadavan.utils;

import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewUtils {

	public static void setHtmlText(TextView textView, String text)
	{
		// A null view or null text leaves the view unchanged.
		if(textView!=null && text!=null)
		{
			textView.setClickable(true);
			// The link movement method makes the link spans parsed from the HTML respond to taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(text));
		}
	}

	public static void setMaxLength(EditText editText,int maxLength){
		if(editText==null){
			BKUtilLogger.showErrorLog("bk_test", "editText id null, can't set max length");
			return;
		}

		// Existing filters are copied first so the length cap is added to them rather than
		// replacing them; calling twice leaves two length filters in force.
		List<InputFilter> filterList=new ArrayList<>();
		filterList.addAll(Arrays.asList(editText.getFilters()));
		filterList.add(new InputFilter.LengthFilter(maxLength));

		// Copies the list into an array, since setFilters takes an array.
		InputFilter[] filters=new InputFilter[filterList.size()];
		int index=0;
		for(InputFilter filter:filterList){
			filters[index]=filter;
			index++;
		}
		editText.setFilters(filters);
	}
}
