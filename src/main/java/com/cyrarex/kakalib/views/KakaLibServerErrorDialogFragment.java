/*
 * Shows a dialog with an error message and a product code, and offers a button that opens a search
 * list and closes the dialog. newInstance stores both strings in the fragment arguments under
 * "Error" and "productCode", and onCreateView reads them back by the same keys. The fragment
 * should therefore be built through newInstance, since getArguments() is null if setArguments was
 * never called. Each lifecycle callback reports the same page name to UserTrackHelper, so create,
 * resume, pause and destroy events are grouped under one page.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibCallTaoBaoClientUtil;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.syderia.aliwearapp.R;

public class KakaLibServerErrorDialogFragment extends KaDialogFragment{
	
	/**
	 * Shared by all four lifecycle tracking calls and, with a suffix, by the button click event,
	 * so renaming it changes every event this dialog reports.
	 */
	private String pageName = "huoyansdk_barcode_nobarcode";
	
	public static KakaLibServerErrorDialogFragment newInstance(String error , String productCode) {
		KakaLibServerErrorDialogFragment fragment = new KakaLibServerErrorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Error", error);
		bundle.putString("productCode", productCode);
		fragment.setArguments(bundle);
		
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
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


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		String error = getArguments().getString("Error");
		String productCode = getArguments().getString("productCode");
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_server_error_dialog", R.layout.kakalib_product_server_error_dialog), container, false);
		TextView textViewProductErrorTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "textViewProductErrorTitle", R.id.textViewProductErrorTitle));
		textViewProductErrorTitle.setText(error);
		TextView textViewProductErrorBarcode= (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "textViewProductErrorBarcode", R.id.textViewProductErrorBarcode));
		textViewProductErrorBarcode.setText(productCode);
		
		
		// The listener is attached to the button view, not to the dialog, so this class's own
		// empty onClick is not involved in the search action.
		v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "buttonProductError2Search", R.id.buttonProductError2Search)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event name is the page name plus "_search", giving
				// "huoyansdk_barcode_nobarcode_search".
				UserTrackHelper.onButtonClick(pageName+"_search");
				KakaLibCallTaoBaoClientUtil.goTaobaoClientSearchListActivity(getActivity(),null);
				// Dismissed after the search screen is requested, so the dialog does not stay
				// behind it when the user returns.
				KakaLibServerErrorDialogFragment.this.dismiss();
			}
		});
		
		return v;
		
	}


	@Override
	public void onClick(View v) {

	}

}
