/*
 * Builds a dialog that shows a scanned product's offline and online prices, a savings or pieces
 * hint, an image and a title, and lets a tap hand the product to another app. newInstance packs
 * the ProductInfo and a JSON string into the fragment arguments; onCreateView reads them back into
 * fields and fills the layout; onViewCreated makes the root view clickable; onClick reads the same
 * fields to build an intent. setImageBinder must be called before the view is created, or the
 * fixed placeholder drawable is shown instead of the product picture.
 */
package com.cyrarex.kakalib.views;

import android.content.Intent;
import android.os.Bundle;
import android.taobao.imagebinder.ImageBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.TbCdn;
import com.syderia.aliwearapp.R;

public class KakaLibProductDialogFragment extends KaDialogFragment implements
		View.OnClickListener {

	public static final String TAG="ProductDialogFragment";
	/**
	 * Restored from the arguments in onCreateView and read again by onClick, so a click before the
	 * view exists finds it null.
	 */
	private ProductInfo mProductInfo;
	
	private ImageBinder mImageBinder;// 图片接口,业务来实现
	/**
	 * Taken from the arguments in onCreateView and forwarded unchanged as the "beanJson" intent
	 * extra.
	 */
	private String jsonString;

	@Override
	public void setImageBinder(ImageBinder imageBinder) {
		this.mImageBinder = imageBinder;
	}

	/**
	 * Returns null when productInfo is null, so callers must check before showing the dialog; a
	 * null jsonString is stored as is.
	 */
	public static KakaLibProductDialogFragment newInstance(ProductInfo productInfo,String jsonString) {
		KakaLibProductDialogFragment kakaLibProductDialogFragment = null;
		if (productInfo == null) {
			return null;
		}
		kakaLibProductDialogFragment = new KakaLibProductDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("jsonString",jsonString);
		// ProductInfo travels as a Serializable, so the fragment rebuilt from its arguments holds
		// a copy restored from the bundle.
		bundle.putSerializable("product", productInfo);
		kakaLibProductDialogFragment.setArguments(bundle);
		return kakaLibProductDialogFragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mProductInfo = (ProductInfo) getArguments()
				.getSerializable("product");
		 jsonString = getArguments().getString("jsonString");
		// -1 stays in place if a getter throws, and every check below treats a value that is not
		// positive as unavailable.
		float onlinePrice = -1, offlinePrice = -1;

		try {
			offlinePrice = mProductInfo.getOffLinePrice();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			onlinePrice = mProductInfo.getOnLinePrice();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Each resource below is looked up through KakaLibResourceUtil by name, with the matching
		// R constant passed alongside.
		View view = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),"kakalib_product_info_dialog",R.layout.kakalib_product_info_dialog), container, false);

		// if offline price is not positive then hide
		View offlinePriceContainerView = view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"offlinepricecontainer",R.id.offlinepricecontainer));
		// Only a strictly positive price is shown; 0 or the -1 sentinel hides the whole container.
		// The text is the float's default form, e.g. 12.5f gives "￥12.5".
		if (offlinePrice > 0.0f) {
			TextView offTextView = (TextView) view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"product_offline_price",R.id.product_offline_price));
			offTextView.setText("￥" + offlinePrice);
			offlinePriceContainerView.setVisibility(View.VISIBLE);
		} else {
			offlinePriceContainerView.setVisibility(View.GONE);
		}

		// set online price text
		TextView onlinePriceTipTextView = (TextView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"product_online_price_hint",R.id.product_online_price_hint));
		// The hint needs both prices; if either one is missing, the hint is hidden and no
		// comparison is made.
		if (onlinePrice > 0.0f && offlinePrice > 0.0f) {
			onlinePriceTipTextView.setVisibility(View.VISIBLE);
			// if can buy online and save money , show "Save"
			if (onlinePrice < offlinePrice) {
				float save = offlinePrice - onlinePrice;
				String priceStr = "";
				// Savings above 10 drop the decimals: offline 59.9 and online 45.0 save about
				// 14.9, shown as "15"; offline 20 and online 15.5 save 4.5, shown as "4.50". A
				// saving of exactly 10 gives "10.00".
				if (save > 10) {
					priceStr = String.format("%.0f", save);
				} else {
					priceStr = String.format("%.2f", save);
				}
				// priceStr is the single argument handed to the kakalib_save format text.
				onlinePriceTipTextView
						.setText(String
								.format(getResources()
										.getString(
												KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_save",R.string.kakalib_save)),
										priceStr));
			} else {
				// Reached when online is not cheaper: online 30 against offline 12 is at least
				// double and shows the pieces text; 15 against 12, or equal prices, hides the
				// hint.
				if (onlinePrice >= 2 * offlinePrice) {
					onlinePriceTipTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_pieces",R.string.kakalib_pieces));
				} else {
					onlinePriceTipTextView.setVisibility(View.GONE);
				}
			}
		} else {
			// offline or online price is not positive, then hide online price
			// tip layout
			onlinePriceTipTextView.setVisibility(View.GONE);
		}

		TextView onlinePriceTextView = (TextView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"product_online_price",R.id.product_online_price));
		// A price that is not positive hides the whole online container, and the price text view
		// is left untouched.
		if (onlinePrice <= 0.0f) {
			// can not buy online ,hide online price
			View onlineContainerView = view.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"onlinepricecontainer",R.id.onlinepricecontainer));
			onlineContainerView.setVisibility(View.GONE);
		} else {
			// show online price
			onlinePriceTextView.setText("￥" + onlinePrice);
		}

		// show product img
		final ImageView imgView = (ImageView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"product_loadingImageView",R.id.product_loadingImageView));
		String pic = mProductInfo.getPic();

		// The picture loads only when both the URL and the binder exist, with the URL first passed
		// through TbCdn.appendingCdnType.
		if (null != pic && null != mImageBinder) {
			pic = TbCdn.appendingCdnType(pic, 13);
			KakaLibLog.Logi(TAG, "pic is ="+pic);
			mImageBinder.setImageDrawable(pic, imgView);
		} else {
			// Only a missing binder is logged; a null picture URL falls back to the placeholder
			// without a log entry.
			if(mImageBinder == null){
				KakaLibLog.Loge(TAG," mImageBinder == null ,must need init");
			}
			
			imgView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),"kakalib_goods_icon",R.drawable.kakalib_goods_icon));
		}

		// set product title
		final TextView producetTitle = (TextView) view
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),"dialog_product_title",R.id.dialog_product_title));
		// String.valueOf turns a null keyword into the text "null" instead of throwing.
		producetTitle.setText(String.valueOf(mProductInfo.getKeyword()));

		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The root view returned by onCreateView gets this fragment as its listener, so a tap
		// anywhere on it reaches onClick.
		if(view != null){
			view.setOnClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The target package name comes from a string resource, and the install check decides
		// between launching the app and opening the download page.
		boolean isHuoyanInstalled = KaKaLibUtils.isAppInstalled(getActivity(),getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_kaka_package_name",R.string.kakalib_kaka_package_name)));
		if (isHuoyanInstalled) {
			// If building or starting the intent throws, for example because no activity answers
			// the action, the app is opened by its package name instead.
			try{
			if (mProductInfo != null) {
				// Implicit intent with a custom action, carrying the barcode, title, picture URL
				// and raw JSON as extras.
				Intent intent = new Intent("com.cyrarex.kaka.CardList");
				intent.putExtra("code", mProductInfo.getBarcode());
				intent.putExtra("title", mProductInfo.getTitle());
				intent.putExtra("img", mProductInfo.getPic());
				intent.putExtra("beanJson",jsonString);
				startActivity(intent);
			}
			}catch (Exception e){
				//启动Activity失败，打开界面
				KaKaLibUtils.openApp(getActivity(),getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_kaka_package_name",R.string.kakalib_kaka_package_name)));
			}
		} else {		
			// Not installed: the user is sent to the download page instead.
			KaKaLibUtils.openHuoyanDownloadPage(getActivity());
		}

	}
	
}
