/*
 * Shows a scanned URL with its safety status and lets the user copy it or open it in a browser.
 * onCreateView reads the URL, checks the network once and shows either the checking state or the
 * network-error state. The result arrives later through the public updateStatusUrlResult, which
 * may replace the URL and shows a black, white or unknown status. The destroyView flag guards that
 * late call, and onClick opens whatever URL is current at the time of the tap.
 */
package com.cyrarex.kakalib.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.DBarcodeInfoResult;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.cyrarex.kakalib.util.common.NetWork;
import com.syderia.aliwearapp.R;

public class KakaLibQRUrlDialogFragment extends KaDialogFragment{
	public static KakaLibQRUrlDialogFragment newInstance(String url){
		KakaLibQRUrlDialogFragment fragment=new KakaLibQRUrlDialogFragment();
		Bundle bundle=new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * True from onDestroyView until the next onCreateView; updateStatusUrlResult checks it so a
	 * late result does not touch released views.
	 */
	private boolean destroyView;
	/**
	 * Computed once when the view is created and never rechecked, so it only chooses the initial
	 * state.
	 */
	private boolean networkError;
	private TextView qrURlSafeStatusTextView;
	private ImageView qrUrlImg,qrUrlSafeStatusImageView;
	private TextView  qrUrlTextView;
	/**
	 * Starts as the argument and is replaced by non-empty result content; the copy button and
	 * onClick both read the latest value.
	 */
	private String url;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		destroyView = false;
		url=getArguments().getString("url");
		networkError = !NetWork.isNetworkAvailable(getActivity());
		View view=inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),"kakalib_dialog_qr_url_result",R.layout.kakalib_dialog_qr_url_result), container, false);
		qrUrlImg=(ImageView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"qr_url_icon",R.id.qr_url_icon));
		qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_text_icon",R.drawable.kakalib_text_icon));
		qrUrlSafeStatusImageView=(ImageView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"qr_url_icon_safe_status",R.id.qr_url_icon_safe_status));
		// INVISIBLE keeps the icon's space in the layout while it is hidden, until a result or a
		// network error reveals it.
		qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);
		loadingImageView=(ImageView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"loadingImageView",R.id.loadingImageView));
		qrUrlTextView=(TextView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"dailog_qr_content",R.id.dailog_qr_content));
		qrUrlTextView.setText(url);
		qrUrlTextView.setTextColor(Color.BLUE);
		
		qrURlSafeStatusTextView=(TextView)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"dailog_qr_url_status",R.id.dailog_qr_url_status));
		
		//copy
		ImageButton qrTextCopy=(ImageButton)view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"qr_text_copy",R.id.qr_text_copy));
		qrTextCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the url field at tap time, so content replaced by a result is what gets
				// copied.
				if(KaKaLibUtils.copyTextToClipboard(getActivity(),url)){
					ToastUtil.toastShortMsg(getActivity(), KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_copyed",R.string.kakalib_copyed));
				}else{
					ToastUtil.toastShortMsg(getActivity(),KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_copyError",R.string.kakalib_copyError));
				}
			}
		});
		
		//检查网络，网络好的话开始检查更新UI,网络不好更新为网络问题
		 if(!networkError ){
				updateStatusChecking();
		    }else{
		    	updateStatusNetworkError();
		    }
	
		return view;
	}
	/**
	 * Its drawable must be an AnimationDrawable, because both status methods cast it and a
	 * different drawable would throw ClassCastException.
	 */
	private ImageView loadingImageView;
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroyView = true;
	}
	
	@SuppressLint("ResourceAsColor")
	public void updateStatusChecking(){
		qrURlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_url_safe_checking",R.string.kakalib_url_safe_checking));
		qrURlSafeStatusTextView.setTextColor(KakaLibResourceUtil.getColorByName(getActivity(),"kakalib_color_gray",R.color.kakalib_color_gray));

		loadingImageView.setVisibility(View.VISIBLE);
		AnimationDrawable animationDrawable = (AnimationDrawable)loadingImageView.getDrawable();
		animationDrawable.start();

		qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_web_icon",R.drawable.kakalib_url_web_icon));
		qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);	
	}
	@SuppressLint("ResourceAsColor")
	public void updateStatusUrlResult(DBarcodeInfoResult dBarcodeSafeResult){
        // Drops the result without touching any view once the view is destroyed, the activity is
        // gone or the fragment is detached.
        if(destroyView || getActivity() == null || isDetached()) return;
		// The spinner is stopped and hidden before any branch, including for a null result.
		loadingImageView.setVisibility(View.GONE);
		AnimationDrawable animationDrawable = (AnimationDrawable)loadingImageView.getDrawable();
		animationDrawable.stop();
		// A null result is shown the same way as having no network.
		if(dBarcodeSafeResult == null){
			updateStatusNetworkError();
			return;
		}
		
		// Empty content keeps the URL the dialog was created with.
		if(!TextUtils.isEmpty(dBarcodeSafeResult.getContent())){
			qrUrlTextView.setText(dBarcodeSafeResult.getContent());
			url = dBarcodeSafeResult.getContent();
		}
		
		// The black verdict is checked first and shows red text with the status icon hidden; any
		// other result shows gray text with the icon visible, as white or as unknown.
		if(dBarcodeSafeResult.isUrlBlack()){
			qrURlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_url_black",R.string.kakalib_url_black));
			qrURlSafeStatusTextView.setTextColor(Color.RED);
			qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_black_icon",R.drawable.kakalib_url_black_icon));
			qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);	
		}else{
			qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_web_icon",R.drawable.kakalib_url_web_icon));
			qrUrlSafeStatusImageView.setVisibility(View.VISIBLE);
			KakaLibLog.Logd("TAG","getActivity() =="+getActivity());
			qrURlSafeStatusTextView.setTextColor(KakaLibResourceUtil.getColorByName(getActivity(),"kakalib_color_gray",R.color.kakalib_color_gray));
			if(dBarcodeSafeResult.isUrlWhite()){
				qrURlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_url_white",R.string.kakalib_url_white));
				qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_white",R.drawable.kakalib_url_white));
			}else{
				qrURlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_url_unknow",R.string.kakalib_url_unknow));
				qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_unknown",R.drawable.kakalib_url_unknown));
			}
		}

	}
	
	/**
	 * Shows the unknown icon with the network-error text; the text color is not set here, so it
	 * keeps whatever color it already had.
	 */
	private void updateStatusNetworkError(){
		qrUrlSafeStatusImageView.setVisibility(View.VISIBLE);
		qrURlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_url_safe_checking_netwrong",R.string.kakalib_url_safe_checking_netwrong));
		qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_url_unknown",R.drawable.kakalib_url_unknown));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Opens the current url, which may be the one replaced by updateStatusUrlResult.
		KaKaLibUtils.openAnUrlByBrowser(getActivity(), url);
		
	}
	
	
}
