/*
 * Shows a single text string in a dialog, with an optional colour and size set through setters.
 * The text travels in the arguments under "Text", but colour and size are plain fields. They only
 * take effect if the setters are called before onCreateView builds the view, and they are not kept
 * in the arguments.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class KakaLibTextDialogFragment extends KaDialogFragment{

	private int textColor;
	/**
	 * The default 0 means no size was set.
	 */
	private int textSize;

	public KakaLibTextDialogFragment(){
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public static KakaLibTextDialogFragment newInstance(String text) {
		KakaLibTextDialogFragment fragment = new KakaLibTextDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Text", text);
		fragment.setArguments(bundle);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		String text = getArguments().getString("Text");
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_one_text_msg_dialog", R.layout.kakalib_one_text_msg_dialog), container, false);
		TextView textView = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "aaa", R.id.aaa));

		// ARGB colors with full alpha are negative ints, so only 0 means "not set"
		if(textColor != 0 ){
			textView.setTextColor(textColor);
		}
		
		// A size of 0 or below keeps the size from the layout. TextView.setTextSize treats the
		// value as scaled pixels, so 14 becomes 14sp.
		if(textSize > 0 ){
			textView.setTextSize(textSize);
		}
		textView.setText(text);
		
		return v;
		
	}
	

}
