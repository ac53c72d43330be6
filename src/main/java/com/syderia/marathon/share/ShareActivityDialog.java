/*
 * An activity that shows a finished sport's summary over a map of its track, with a pager of share
 * targets below. onCreate sets up the map first, because loadMap draws on aMap. It then builds the
 * pager and fills the text fields from the "sport" extra. The track points come from the static
 * HistorySportDataActivity.recordsList, not from the intent. A click on any share target builds a
 * link, passes it to the Umeng ShareAction for that platform, and then closes the activity with a
 * slide animation.
 */
package com.syderia.marathon.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.syderia.aliwearapp.R;
import com.syderia.marathon.MarathonApplication;
import com.syderia.marathon.activity.HistorySportDataActivity;
import com.syderia.marathon.model.DisSport;
import com.syderia.marathon.model.Records;
import com.syderia.marathon.utils.DataUtils;
import com.syderia.marathon.utils.ImageUtils;
import com.syderia.marathon.view.TransparentButton;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.yunos.cloudkit.account.api.AccountManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ShareActivityDialog extends Activity implements View.OnClickListener {

    private LinearLayout layout_qq, layout_qqzone,
            layout_weixin, layout_weixin_cirile, layout_sina, layout_alipay;
    private TransparentButton share_dialog_cancel;
    private UiSettings uiSettings;
    /**
     * Read from the "sport" intent extra. It is null when the extra is absent, and then initView
     * leaves the layout's default texts in place and the link's sport key is empty.
     */
    private DisSport sport;

    /**
     * Holds the pre-inflated pager pages. The adapter serves these views instead of creating new
     * ones.
     */
    private List<View> mListViews;
    private AwesomePagerAdapter awesomeAdapter; // 定义pagerAdapter

    private LayoutInflater mInflater;
    ViewPager viewPage;
    private MapView mapView;
    private AMap aMap;
    private PolylineOptions po;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        if (intent != null) {
            sport = getIntent().getParcelableExtra("sport");
        }
        initMaps(savedInstanceState);
        loadMap();
        initViewPager();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view has to receive the activity's lifecycle calls, here and in onPause and
        // onDestroy, or it does not pause, resume or release its resources.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initView() {
        // Each field is copied as the string the sport object returns, with no formatting here.
        if (sport!= null) {
            TextView share_end_time  = (TextView)findViewById(R.id.share_end_time);
            share_end_time.setText(sport.getEnd_at());
            TextView share_fast  = (TextView)findViewById(R.id.share_fast);
            share_fast.setText(sport.getFastPace());
            TextView share_slow = (TextView)findViewById(R.id.share_slow);
            share_slow.setText(sport.getSlowPace());
            final ImageView share_head = (ImageView) findViewById(R.id.share_head);
            TextView share_name = (TextView) findViewById(R.id.share_name);
            setUserinfo(share_head, share_name);
            TextView share_value_km = (TextView)findViewById(R.id.share_value_km);
            share_value_km.setText(sport.getTotalDistance());
            TextView share_pace = (TextView)findViewById(R.id.share_pace);
            share_pace.setText(sport.getPace());
            TextView share_time = (TextView)findViewById(R.id.share_time);
            share_time.setText(sport.getDuration());
            TextView share_sudu  = (TextView)findViewById(R.id.share_sudu);
            share_sudu.setText(sport.getSpeed());
            TextView share_heart = (TextView)findViewById(R.id.share_heart);
            share_heart.setText(sport.getHeart_rate());
            TextView share_step = (TextView)findViewById(R.id.share_step);
            share_step.setText(sport.getStep());
            TextView share_kcal = (TextView)findViewById(R.id.share_kcal);
            share_kcal.setText(sport.getCal());
        }
    }
    Bitmap bitmap ;
    public void setUserinfo(final ImageView iv_header, final TextView tv_name) {
        AccountManager accountManager = AccountManager.instance();
        // When no account is logged in, both the name and the avatar keep their layout defaults.
        if (accountManager.isLogin() == false) {
            return;
        }
        final String name = accountManager.getNickName();
        tv_name.setText(name);

        if (bitmap == null) {
            String headerurl = accountManager.getUserAvatarUrl();
            // The avatar is loaded from its URL through ImageUtils. The callback rounds its
            // corners and sets it on the view only; it does not store it in the bitmap field.
            ImageUtils.getBitmapFromUrl(headerurl, new ImageUtils.ImageLodingCallBack() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    Bitmap roundedCornerBitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
                    iv_header.setImageBitmap(roundedCornerBitmap);
                }
            });
        } else {
            iv_header.setImageBitmap(bitmap);
        }
    }

    private void initViewPager() {
        mListViews = new ArrayList<>();
        mInflater = getLayoutInflater();
        // Only one page is inflated, so the pager has a count of 1. initLayout must run on it
        // before the adapter is attached so that its click targets are wired up.
        View page1 = mInflater.inflate(R.layout.share_dialog_item,
                null);

        initLayout(page1);
        mListViews.add(page1);

        awesomeAdapter = new AwesomePagerAdapter();
        viewPage = (ViewPager) findViewById(R.id.share_viewPager);
        viewPage.setAdapter(awesomeAdapter);
    }

    private void initLayout(View view) {
        // All six targets send their clicks to onClick, which tells them apart by view id.
        layout_qq = (LinearLayout) view.findViewById(R.id.share_layout_qq);
        layout_qq.setOnClickListener(this);
        layout_qqzone = (LinearLayout) view.findViewById(R.id.share_layout_qqzone);
        layout_qqzone.setOnClickListener(this);

        layout_weixin = (LinearLayout) view.findViewById(R.id.share_layout_weixin);
        layout_weixin.setOnClickListener(this);

        layout_weixin_cirile = (LinearLayout) view.findViewById(R.id.share_layout_weixin_cirile);
        layout_weixin_cirile.setOnClickListener(this);

        layout_sina = (LinearLayout) view.findViewById(R.id.share_layout_sina);
        layout_sina.setOnClickListener(this);

        layout_alipay = (LinearLayout) view.findViewById(R.id.share_layout_alipay);
        layout_alipay.setOnClickListener(this);

    }
    public void initMaps(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.share_map_view);
        // The saved state must reach the map view before getMap is called. Otherwise the map is
        // not set up.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        // Zoom buttons and pinch or scroll gestures stay on, while the scale bar and compass are
        // hidden.
        uiSettings.setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
    }
    private void loadMap() {
        List<Records> recordsList = HistorySportDataActivity.recordsList;
        // With fewer than two points there is no line to draw, so no polyline or markers are added
        // and the camera is not moved.
        if (recordsList == null || recordsList.size() < 2) {
            return;
        }
        po = new PolylineOptions();
        // The track is drawn as one geodesic line, 15 pixels wide, in the trail color, and through
        // the points in list order.
        po.geodesic(true);
        po.width(15);
        po.color(getResources().getColor(R.color.trail_color));
        for (int i = 0; i < recordsList.size(); i++) {
            Records rd = recordsList.get(i);
            po.add(new LatLng(rd.getLat(), rd.getLng()));
        }
        setMapLatLngBounds(recordsList);
        po.visible(true);
        aMap.addPolyline(po);

        // The first record gets the start icon and the last record gets the end icon.
        Records endRd =recordsList.get( recordsList.size() - 1);
        Records startRd =recordsList.get(0);
        MarkerOptions mo=new MarkerOptions();
        LatLng start = new LatLng(startRd.getLat(),startRd.getLng());
        android.util.Log.d("abc","开始：lat:" + startRd.getLat() +"---lng:" +startRd.getLng());
        mo.position(start);
        mo.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stare));
        aMap.addMarker(mo);
        MarkerOptions m=new MarkerOptions();
        LatLng end = new LatLng(endRd.getLat(),endRd.getLng());
        android.util.Log.d("abc","结束：lat:" + endRd.getLat() +"---lng:" +endRd.getLng());
        m.position(end);
        m.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_end));
        aMap.addMarker(m);
    }
    public void setMapLatLngBounds(List<Records> recordsList){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Records records : recordsList){
            builder.include(new LatLng(records.getLat(),records.getLng()));
        }
        // The camera fits the bounding box of every track point, leaving 50 pixels of padding
        // around it.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    @Override
    public void onClick(View v) {
        Bitmap bt = ImageUtil.takeScreenShot(findViewById(R.id.share_map_view));
        UMImage image = new UMImage(this, bt);
        UMImage iconImage = new UMImage(this, BitmapFactory.decodeResource(getResources(),R.mipmap.marthon_icon));

        ShareContent imageMedia = new ShareContent();
        imageMedia.mMedia = image;
        String head = null;
        try {
            // If encoding throws, head stays null and the link carries the text "null" as its
            // avatar.
            head = URLEncoder.encode(AccountManager.instance().getUserAvatarUrl(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String name = AccountManager.instance().getNickName();
        // The shared link carries the sport key (empty without a sport), user id, encoded avatar
        // URL and encoded nickname. Every platform below shares this link with the app icon and
        // the app name.
        String shareUrl = "http://share.example/share.html?sport_key=" + (sport == null ? "" : sport.getSport_key()) +"&user_id="+((MarathonApplication)getApplication()).user.getUserId() +
                "&avert="+head +"&username="+Uri.encode(name);
        Log.d("devlog",  "shareUrl=" + shareUrl);
        // The platforms differ only in the title they set. Two of them check first that the
        // matching client app is installed and show a toast if it is not.
        switch (v.getId()) {

            case R.id.share_layout_qq:
                if (!DataUtils.isInstall(this, "com.tencent.mobileqq")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_install_qq), Toast.LENGTH_SHORT).show();
                    break;
                }
                new ShareAction(this).setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;
            case R.id.share_layout_qqzone:
                new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;
            case R.id.share_layout_weixin_cirile:
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withTitle(getString(com.yunos.cloudkit.R.string.app_name))
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;
            case R.id.share_layout_weixin:
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withTitle("weixin")
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;

            case R.id.share_layout_sina:
                if (!DataUtils.isInstall(this, "com.sina.weibo")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_install_qq), Toast.LENGTH_SHORT).show();
                    break;
                }
                new ShareAction(this).setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;
            case R.id.share_layout_alipay:
                new ShareAction(this).setPlatform(SHARE_MEDIA.ALIPAY)
                        .setCallback(umShareListener)
                        .withText(getString(com.yunos.cloudkit.R.string.app_name))
                        .withTitle(getString(com.yunos.cloudkit.R.string.app_name))
                        .withMedia(iconImage)
                        .withTargetUrl(shareUrl)
                        .share();
                break;
            default:
                break;
        }
        // This runs after every click, including a failed install check or an unknown id, so the
        // activity always closes once a target is tapped.
        exit();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // exit runs first so that the custom close animation applies. The back key is then still
        // passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the pre-built views in mListViews. Each view is also its own page key, which is why
     * isViewFromObject compares by identity. It saves no state.
     */
    private class AwesomePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * Reports the share result with a toast that names the platform. On error it also logs the
     * throwable's message.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(ShareActivityDialog.this,platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.d("devlog",t.getMessage());
            Toast.makeText(ShareActivityDialog.this,platform + " 分享失败啦"+t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(ShareActivityDialog.this,platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    private void exit() {
        finish();
        // The activity must be finishing before overridePendingTransition is called, so that the
        // exit uses these animations.
        overridePendingTransition(R.anim.push_top_out, R.anim.push_down_in);
    }
}
