/*
 * Builds a product card from a TBBarcodeResult passed as a Serializable argument. The card shows
 * offline and online prices and a hint comparing them, plus an image and a title. Price strings
 * are parsed into floats, and a value of 0 hides the matching price row. The image is loaded
 * through an ImageBinder only if setImageBinder was called before onCreateView. Otherwise a
 * bundled icon is shown. A click on the root view is passed to the listener set with
 * setOnClickListener, which is checked only when the click happens.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.taobao.imagebinder.ImageBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.TBBarcodeResult;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class Product4TaobaoDialogFragment extends Fragment implements OnClickListener {
	public final static String TAG = "ProductDialogFragment";

	private ImageBinder mImageBinder;
	private TBBarcodeResult mProductInfo;

	private OnClickListener onClickListener;

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setImageBinder(ImageBinder imageBinder) {
		this.mImageBinder = imageBinder;
	}

	public static Product4TaobaoDialogFragment newInstance(TBBarcodeResult info) {
		
		Product4TaobaoDialogFragment fragment = null;
		
		// A null result gives no fragment at all, so callers must check the returned value before
		// adding it.
		if(info == null){
			fragment = null;
		}else{
			fragment = new Product4TaobaoDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("product", info);
			fragment.setArguments(bundle);
		}

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mProductInfo = (TBBarcodeResult) getArguments().getSerializable(
				"product");

		// prices end with a unit character, which is cut off before parsing
		float offline = 0;
		float online = 0;
		// Any exception leaves the price at 0. This covers a null string, an empty string
		// (substring end of -1) or text that is not a number. For example, "12.5X" becomes "12.5",
		// which parses to 12.5f.
		try {
			String offlineString = mProductInfo.getOffline().substring(0,
					mProductInfo.getOffline().length() - 1);
			offline = Float.valueOf(offlineString);

		} catch (Exception e) {
		}

		try {
			String onlineString = mProductInfo.getOnline().substring(0,
					mProductInfo.getOnline().length() - 1);
			online = Float.valueOf(onlineString);

		} catch (Exception e) {
		}

		View v = inflater
				.inflate(
						KakaLibResourceUtil.getLayoutIdByName(getActivity(),
								"kakalib_product_4_taobao_info_dialog",
								R.layout.kakalib_product_4_taobao_info_dialog), container, false);

		View offlinePriceContainer = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "offlinepricecontainer", R.id.offlinepricecontainer));

		// The offline row is shown only for a positive price. The text joins "￥" to the float, so
		// 12.5 shows "￥12.5".
		if (offline > 0) {

			TextView offlinePrice = ((TextView) v
					.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_offline_price", R.id.product_offline_price)));
			offlinePrice.setText("￥" + offline);

			offlinePriceContainer.setVisibility(View.VISIBLE);
			
		} else {

			offlinePriceContainer.setVisibility(View.GONE);
			
		}

		TextView onlinePriceHint = (TextView) v
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price_hint", R.id.product_online_price_hint));

		// The comparison hint appears only when both prices parsed to positive values.
		if (0 < online && 0 < offline) {
			onlinePriceHint.setVisibility(View.VISIBLE);
			if (online < offline) {
				float fSave = offline - online;
				String save = "0";
				// A saving above 10 is rounded to a whole number, otherwise two decimals are
				// shown. Offline 30 and online 14 give "16", while offline 8 and online 5.5 give
				// "2.50".
				if(fSave > 10){
					save = String.format("%.0f", fSave);
				}else{
					save = String.format("%.2f", fSave);
				}
				onlinePriceHint.setText(String.format(
						getResources().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_save", R.string.kakalib_save)),
						save));
			} else {
				// When online costs at least twice offline, the kakalib_pieces text is shown.
				// Offline 5 with online 10 shows it, and online 7 hides the hint.
				if (online >= 2 * offline) {
					onlinePriceHint.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_pieces", R.string.kakalib_pieces));
				} else {
					onlinePriceHint.setVisibility(View.GONE);
				}
			}
		} else {
			onlinePriceHint.setVisibility(View.GONE);
		}

		TextView onlinePrice = ((TextView) v
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price", R.id.product_online_price)));
		// Only an exact 0, which includes a failed parse, hides the online price row.
		if (0 == online) {
			v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "onlinepricecontainer", R.id.onlinepricecontainer))
					.setVisibility(View.GONE);
		} else {
			onlinePrice.setText("￥" + online);
		}

		ImageView imgView = (ImageView) v
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_loadingImageView", R.id.product_loadingImageView));
		String pic = mProductInfo.getPic();
		// Both a picture URL and a binder are needed. Replacing "_60x60.jpg" with "_170x170.jpg"
		// changes the size tag in the URL, and URLs without that tag are used unchanged.
		if (null != pic && null != mImageBinder) {
			pic = pic.replace("_60x60.jpg", "_170x170.jpg");
			KakaLibLog.Logi(TAG, "pic is =" + pic);
			mImageBinder.setImageDrawable(pic, imgView);
		} else {
			imgView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_goods_icon", R.drawable.kakalib_goods_icon));
		}

		TextView producetTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dialog_product_title", R.id.dialog_product_title));
		producetTitle.setText(String.valueOf(mProductInfo.getKeyword()));

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The whole card is clickable. Clicks reach onClick below, which passes them on only if a
		// listener has been set.
		if (view != null) {
			view.setOnClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (null != onClickListener) {
			onClickListener.onClick(v);
		}
	}

}
