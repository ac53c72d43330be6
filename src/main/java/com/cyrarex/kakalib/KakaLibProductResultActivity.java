/*
 * Shows product details for a scanned barcode. The details arrive as a serialized TBBarcodeResult
 * in the intent extra KEY_OF_PRODUCT. onCreate sets up the title bar and an image binder, then
 * adds a fragment that uses that binder and opens a search for the product keyword when tapped.
 * onResume turns a banner button into either "open" or "download", depending on whether the app
 * named by a string resource is installed. onDestroy releases the binder.
 */
package com.cyrarex.kakalib;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.View;
import android.widget.Button;

import com.cyrarex.kakalib.api.beans.TBBarcodeResult;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibCallTaoBaoClientUtil;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.KakaLibTitleBarHelper;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.cyrarex.kakalib.views.Product4TaobaoDialogFragment;
import com.syderia.aliwearapp.R;

public class KakaLibProductResultActivity extends BaseFragmentActivity{

	protected static final String TAG = "KakaLibProductResultActivity";
	public static final String KEY_OF_PRODUCT = "KEY_OF_PRODUCT";
	private ImagePoolBinder mImageBinder;

	public ImagePoolBinder getmImageBinder() {
		return mImageBinder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setPageName("BarcodeProductMsg");

		super.onCreate(savedInstanceState);

		setContentView(KakaLibResourceUtil.getLayoutIdByName(this, "kakalib_product_result_activity", R.layout.kakalib_product_result_activity));

		// With no extra the activity finishes and leaves mImageBinder null, which onDestroy checks
		// for.
		TBBarcodeResult mProductInfo = (TBBarcodeResult) getIntent().getSerializableExtra(KEY_OF_PRODUCT);
		if(mProductInfo == null)
			finish();
		else
		{
			// 初始化header
			initHeaders();

			// Must exist before showProductMessageFragment, which hands this binder to the
			// fragment.
			mImageBinder = new ImagePoolBinder(getClass().getName(), getApplication(), 1, 0);

			showProductMessageFragment(mProductInfo);

			checkHuoyanPRMsg();
		}
	}

	private void initHeaders()
	{
		Button leftButton = (Button) findViewById(KakaLibTitleBarHelper.getLeftButtonId(this));
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		leftButton.setText(KakaLibResourceUtil.getStringIdByName(this, "kakalib_activity_name_product"));
	}

	@Override
	protected void onResume() 
	{
		/***火眼下载广告***/
		Button mHuoyanDownloadButton = (Button)findViewById(KakaLibResourceUtil.getIdByName(this, "buttonDownloadHuoyan", R.id.buttonDownloadHuoyan));
		// Checked on each resume, so installing or removing the app between visits updates the
		// label and the click action.
		final boolean isHuoyanInstalled= KaKaLibUtils.isAppInstalled(this, getString(KakaLibResourceUtil.getStringIdByName(this, "kakalib_kaka_package_name", R.string.kakalib_kaka_package_name)));	/** 判断火眼是否安装 **/
		if (isHuoyanInstalled) 	/** 已安装  **/
		{
			mHuoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(this, "kakalib_huoyan_ad_open", R.string.kakalib_huoyan_ad_open));
		} 
		else 	/** 未安装  **/
		{
			mHuoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(this, "kakalib_huoyan_ad_download", R.string.kakalib_huoyan_ad_download));
		}
		// A new listener replaces the old one on each resume and keeps that resume's installed
		// flag.
		mHuoyanDownloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				KakaLibLog.Logd(TAG, "huoyan button clicked");

				if (isHuoyanInstalled) // 已安装，打开应用
				{
					KaKaLibUtils.openApp(KakaLibProductResultActivity.this, getString(KakaLibResourceUtil.getStringIdByName(KakaLibProductResultActivity.this, "kakalib_kaka_package_name", R.string.kakalib_kaka_package_name)));
				}
				else // 未安装，进入下载页面
				{
					UserTrackHelper.onButtonClick("huoyansdk_barcode_tb_down");
					KaKaLibUtils.openHuoyanDownloadPage(KakaLibProductResultActivity.this);
				}
			}
		});

		super.onResume();
	}
	
	
	private void checkHuoyanPRMsg()
	{
	}

	@Override
	protected void onDestroy() {
		KakaLibLog.Logi(TAG, "------onDestroy");
		super.onDestroy();
		// Null when onCreate finished early because the product extra was missing.
		if (getmImageBinder() != null) {
			getmImageBinder().destroy();
		}
	}

	private void showProductMessageFragment(final TBBarcodeResult productInfo) {
		if (productInfo != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transation = fm.beginTransaction();
			Product4TaobaoDialogFragment mProductFragment = Product4TaobaoDialogFragment.newInstance(productInfo);
			mProductFragment.setImageBinder(getmImageBinder());
			mProductFragment.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					UserTrackHelper.onButtonClick("huoyansdk_barcode_tb_search");
					// If no activity can handle the search intent, the exception is only printed,
					// and the screen stays as it is.
					try
					{
						KakaLibCallTaoBaoClientUtil.goTaobaoClientSearchListActivity(KakaLibProductResultActivity.this, productInfo.getKeyword());
					} 
					catch (ActivityNotFoundException e) 
					{
						e.printStackTrace();
					}

				}
			});
			// The fragment goes into containerOfProductMsg, with KEY_OF_PRODUCT as its tag.
			transation.add(KakaLibResourceUtil.getIdByName(this, "containerOfProductMsg", R.id.containerOfProductMsg), mProductFragment, KEY_OF_PRODUCT);
			transation.commit();
		}
	}

}
