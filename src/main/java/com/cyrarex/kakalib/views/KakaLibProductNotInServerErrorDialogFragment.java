/*
 * Shows an error dialog whose only dynamic content is a title text, and reports every lifecycle
 * stage to UserTrackHelper under one page name. newInstance stores the title and a product code in
 * the arguments, and onCreateView inflates the layout and sets the title.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.syderia.aliwearapp.R;

public class KakaLibProductNotInServerErrorDialogFragment extends	KaDialogFragment{
	/**
	 * The single name used by all four lifecycle hooks, so the create, resume, pause and destroy
	 * events are recorded under the same page.
	 */
	private String pageName = "huoyansdk_barcode_nosearch";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each hook calls super first and reports to tracking afterwards.
		super.onCreate(savedInstanceState);
		UserTrackHelper.onCreatePage(pageName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		UserTrackHelper.onResumePage(pageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UserTrackHelper.onPausePage(pageName);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		UserTrackHelper.onDestroyPage(pageName);
	}
	
	public static KakaLibProductNotInServerErrorDialogFragment newInstance(String title,String productCode){
		KakaLibProductNotInServerErrorDialogFragment fragment=new KakaLibProductNotInServerErrorDialogFragment();
		Bundle bundle=new Bundle();
		bundle.putString("Title", title);
		bundle.putString("productCode", productCode);
		fragment.setArguments(bundle);
		
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String msgTitle = getArguments().getString("Title");

		View view=inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_not_in_server_dialog", R.layout.kakalib_product_not_in_server_dialog), 
				container, false);

		TextView titleText=(TextView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"textViewProductTitle",R.id.textViewProductTitle));

		// A null title leaves the text view empty.
		titleText.setText(msgTitle);
		return view;

	}
	
}
