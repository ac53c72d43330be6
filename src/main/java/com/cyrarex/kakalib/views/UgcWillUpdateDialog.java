/*
 * Shows a dialog with a bar code passed in through newInstance under the "code" argument. The code
 * is shown after the localized kakalib_ugc_bar label.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class UgcWillUpdateDialog extends KaDialogFragment{
	
	private String mCode;

	public static UgcWillUpdateDialog newInstance(String code){
		UgcWillUpdateDialog f = new UgcWillUpdateDialog();
		Bundle args = new Bundle();
		args.putString("code", code);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The code is read again each time the view is created, so it comes back from the
		// arguments after the fragment is rebuilt.
		mCode = getArguments().getString("code");
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_dialog_ugc_will_update", R.layout.kakalib_dialog_ugc_will_update), container, false);
		TextView tv = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "barCode", R.id.barCode));
		// The label and code are joined with ": ", so the code "123" shows as the label followed
		// by ": 123".
		tv.setText(getResources().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_ugc_bar", R.string.kakalib_ugc_bar)) + ": " + mCode);
		
		return v;
	}
	

}
