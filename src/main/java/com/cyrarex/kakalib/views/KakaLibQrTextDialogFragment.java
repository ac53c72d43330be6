/*
 * Shows plain text decoded from a QR code beside a fixed text icon and offers a copy button.
 * newInstance stores the text in the arguments; onCreateView caches it in mText, hands it to
 * KaKaLibUtils.setTextViewFilterUrl for display and wires the copy button to read it back. onClick
 * has an empty body, so a tap on the dialog itself triggers nothing here.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.syderia.aliwearapp.R;

public class KakaLibQrTextDialogFragment extends KaDialogFragment implements
		View.OnClickListener {
	/**
	 * Set in onCreateView and read by the copy listener when it is tapped.
	 */
	private String mText;

	public static KakaLibQrTextDialogFragment newInstance(String text) {
		KakaLibQrTextDialogFragment fragment = new KakaLibQrTextDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mText = getArguments().getString("text");
		View view = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),"kakalib_dialog_qr_text_result",R.layout.kakalib_dialog_qr_text_result),
				container, false);
		ImageView qrTypeImg = (ImageView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"qr_product_img",R.id.qr_product_img));
		qrTypeImg
				.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_text_icon",R.drawable.kakalib_text_icon));

		TextView qrContent = (TextView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"dailog_qr_content",R.id.dailog_qr_content));
		// How the text and any links in it are rendered is decided by the helper, not here.
		KaKaLibUtils.setTextViewFilterUrl(getActivity(), qrContent, mText);

		// copy
		ImageButton qrTextCopy = (ImageButton) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"qr_text_copy",R.id.qr_text_copy));
		qrTextCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toast text depends on the boolean returned by the copy helper.
				if (KaKaLibUtils.copyTextToClipboard(getActivity(), mText)) {
					ToastUtil.toastShortMsg(getActivity(),KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_copyed",R.string.kakalib_copyed));
				} else {
					ToastUtil.toastShortMsg(getActivity(),KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_copyError",R.string.kakalib_copyError));
				}
			}
		});
		return view;
	}

	/**
	 * An empty override that does not call super, so the base class's click handling is skipped.
	 */
	@Override
	public void onClick(View v) {
	}
}
