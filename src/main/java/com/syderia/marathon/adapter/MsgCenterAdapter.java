/*
 * Backs the message-center list: each row shows an app's label, icon and a checkbox bound to its
 * notice flag. Toggling a box updates the AppInfo and rewrites the whole set of checked package
 * names to the cache under "appdata". MsgCenterActivity reads that key back to restore the boxes
 * on the next load.
 */
package com.syderia.marathon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.model.AppInfo;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import simplecache.ACache;

/**
 * 消息中心listview适配器
 */
public class MsgCenterAdapter extends BaseAdapter {
	/**
	 * Assigned by reference in setList; getCount treats null as an empty list.
	 */
	ArrayList<AppInfo> list;
	Context context;
	ACache aCache;
	
	public MsgCenterAdapter(Context context){
		this.context = context;
		aCache = ACache.get(context);
	}
	public void setList(ArrayList<AppInfo> list) {
		this.list = list;
	}
	public ArrayList<AppInfo> getList() {
		return list;
	}
	public void add(AppInfo info) {
		if (list == null) {
			list = new ArrayList<AppInfo>();
		}
		list.add(info);
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(context).inflate(R.layout.item_msgcenter, null);
		ViewHolder viewholder = new ViewHolder();
		viewholder.tv_app = (TextView) convertView.findViewById(R.id.tv_app);
		viewholder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		viewholder.cb_status = (CheckBox) convertView.findViewById(R.id.cb_status);
		final AppInfo info = getItem(position);
		viewholder.tv_app.setText(info.getAppName());
		viewholder.iv_icon.setImageDrawable(info.getIcon());
		viewholder.cb_status.setChecked(info.isNotice());
		// The listener is attached after setChecked, so applying the saved state from the model
		// does not fire it and does not rewrite the cache.
		viewholder.cb_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				info.setNotice(isChecked);
				//把选中的软件信息放缓存
				listToJson();
				Log.d("appdev", "packagename = "+info.getPackageName());
			}
		});
		return convertView;
	}
	
	final String listkey = "appdata";
	class ViewHolder {
	      ImageView iv_icon;
	      TextView  tv_app;
	      CheckBox  cb_status;
	}
	/**
	 * 将勾选的应用包名转为Json存在缓存里
	 */
	private void listToJson() {
		// Rebuilds the array from every row on each change and overwrites the key, so unchecking
		// removes an entry; e.g. rows a (checked), b (unchecked), c (checked) store
		// [{"packageName":"a"},{"packageName":"c"}].
		JSONArray ja = new JSONArray();
		for (AppInfo info : list) {
			if (info.isNotice()) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("packageName", info.getPackageName());
					ja.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		aCache.put(listkey, ja);
	}
}
