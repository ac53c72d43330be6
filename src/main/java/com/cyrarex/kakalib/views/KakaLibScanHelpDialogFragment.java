/*
 * Shows a fixed scanning-help layout with no arguments or state: newInstance only constructs the
 * fragment and onCreateView only inflates the layout.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class KakaLibScanHelpDialogFragment extends KaDialogFragment{
	public static KakaLibScanHelpDialogFragment newInstance(){
		return new KakaLibScanHelpDialogFragment();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_scan_help_dialog", R.layout.kakalib_scan_help_dialog), container, false);
		return view;
	}

	/**
	 * Empty override without a super call, so taps on the dialog perform no action.
	 */
	@Override
	public void onClick(View v) {
	}

	
}
