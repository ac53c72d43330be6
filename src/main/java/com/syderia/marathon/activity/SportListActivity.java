/*
 * Shows the running-detail screen and, when its data is initialized, requests the signed-in user's
 * sport history.
 */
package com.syderia.marathon.activity;

import android.os.Bundle;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.utils.LogUtils;

import java.util.List;

public class SportListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutID() {
		return R.layout.activity_sport_list;
	}

	@Override
	protected void initViews() {
		super.initViews();
		setToolbar_title(getString(R.string.running_detail));
	}

	@Override
	protected void initData() {
		
		super.initData();
		// Passes the current user's id and the fixed argument 1 through the app-wide action
		// object; both callbacks only log, so nothing from the returned list reaches the layout.
		marathonApplication.appAction.getSportHistoryRecord(marathonApplication.user.getUserId(),1,new ActionCallbackListener<List<Sport>, com.syderia.marathon.model.Error>() {
			
			@Override
			public void onSuccess(List<Sport> data) {
				LogUtils.i("get sport history record success");
			}
			
			@Override
			public void onFalure(com.syderia.marathon.model.Error error) {
				LogUtils.i("get sport history record falure");
			}
		});
	}
	
	
}
