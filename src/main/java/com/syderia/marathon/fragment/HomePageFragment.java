/*
 * Shows a user's sport history as a paged list with pull-to-refresh and load-more, plus totals for
 * all of the user's sport at the top. The list's listeners set the update mode and call updateData
 * with nextPage. updateData asks the application's action layer for that page; on success it
 * appends the page to LoadedList, passes the whole list to the adapter, advances nextPage and sets
 * the list footer state. A refresh first drops LoadedList and resets nextPage to 1, then also
 * calls updateUserAnalysis, which fills the four summary TextViews. The host activity, kept from
 * onAttach, supplies the user id and the action layer.
 */
package com.syderia.marathon.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.activity.HistorySportDataActivity;
import com.syderia.marathon.activity.MainActivity;
import com.syderia.marathon.adapter.HistoryRecordAdapter;
import com.syderia.marathon.core.ActionCallbackListener;
import com.syderia.marathon.model.Sport;
import com.syderia.marathon.model.apimodel.UserAnalysis;
import com.syderia.marathon.utils.Const;
import com.syderia.marathon.utils.DataUtils;
import com.syderia.marathon.utils.LogUtils;
import com.syderia.marathon.view.RefreshListView;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends BaseFragment {
    /**
     * Starts at -1, which matches neither REFRESH nor LOAD, so updateData takes no mode step until
     * a listener sets one.
     */
    private int onUpdateModel = -1;
    public static final int REFRESH = 1;
    public static final int LOAD = 0;
    MainActivity mainActivity;
    HistoryRecordAdapter mHistoryRecordAdapter;
    /**
     * 1-based number of the page the next request will ask for; it is raised only after a non-null
     * page arrives and is reset to 1 on refresh.
     */
    int nextPage = 1;
    @Bind(R.id.iv_header)
    ImageView iv_header;
    @Bind(R.id.tv_name)
    TextView tv_name;
    @Bind(R.id.home_list)
    /**RefreshListView 既可以做下拉刷新也可以做加载更多 **/
    RefreshListView home_list;
    @Bind(R.id.total_km_value)
    TextView total_km_value;
    @Bind(R.id.total_time_value)
    TextView total_time_value;
    @Bind(R.id.pace_value)
    TextView pace_value;
    @Bind(R.id.history_record_size)
    TextView history_record_size;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a MainActivity, and every network
        // call here reaches the application through this field.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Must run after the view fields are set, since it dereferences home_list; it wires the
     * adapter and three listeners but fetches nothing itself.
     */
    private void initList() {
        mHistoryRecordAdapter = new HistoryRecordAdapter(mainActivity);
        home_list.setAdapter(mHistoryRecordAdapter);
        home_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's Sport comes from the row view's tag, not from the adapter by
                // position, so the adapter must tag each row view with its Sport.
                Sport sport = (Sport) view.getTag();
                Intent intent = new Intent(mainActivity,HistorySportDataActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("sport",sport);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });
        home_list.setOnLoadMoreListener(new RefreshListView.IOnLoadMoreListener() {
            @Override
            public void OnLoadMore(int state) {
                // States 0, 2, 3 and 4 start a fetch of nextPage; any other state, such as 1, 5 or
                // 6, is ignored.
                switch (state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        setOnUpdateModel(LOAD);
                        updateData(nextPage);
                        break;

                    default:
                        break;

                }
            }
        });
        home_list.setOnRefreshListener(new RefreshListView.IOnRefreshListener() {
            @Override
            public void OnRefresh() {
                // The mode and the list are reset before the page-1 request, so its result
                // replaces the old records instead of extending them.
                setOnUpdateModel(REFRESH);
                clearList();
                nextPage = 1;
                updateData(nextPage);
                updateUserAnalysis();
            }
        });

    }

    public void setOnUpdateModel(int model) {
        this.onUpdateModel = model;
    }


    public void onLoadMoreComplete(int flag) {
        this.home_list.onLoadMoreComplete(flag);
    }

    /**
     * 显示运动历史记录数据
     */
    public void uploadData(List<Sport> data) {
        mHistoryRecordAdapter.update(data);
        mHistoryRecordAdapter.notifyDataSetChanged();
    }

    /**
     * 显示用户所有的运动数据统计到top控件上
     */
    public void uploadAnalysisData(String km, String time, String pace, String historyRecordSize) {
        total_km_value.setText(km);
        total_time_value.setText(time);
        pace_value.setText(pace);
        history_record_size.setText(historyRecordSize);
    }


    /**
     * 网络更新运动历史记录列表
     **/
    public void updateData(int page) {
        Log.d("appdebug", "uploadData");
        // In LOAD mode the footer is set to state 1 before the request goes out; REFRESH and the
        // initial -1 leave it as it is.
        switch (onUpdateModel) {
            case LOAD:
                onLoadMoreComplete(1);
                break;
            case REFRESH:

                break;
        }
        // Both callbacks call home_list.onRefreshComplete whatever the mode, so a pending
        // pull-to-refresh is ended either way.
        this.mainActivity.marathonApplication.appAction.getSportHistoryRecord(this.mainActivity.marathonApplication.user.getUserId(),
                page, new ActionCallbackListener<List<Sport>, com.syderia.marathon.model.Error>() {

                    @Override
                    public void onSuccess(List<Sport> data) {
                        Log.d("appdebug", "get sport history record success " + (data == null ? 0 : data.size()));
                        home_list.onRefreshComplete();
                        if (null != data) {
                            // The adapter gets the whole accumulated list, not just this page.
                            addList(data);
                            uploadData(LoadedList);
                            nextPage++;
                            // A short page marks the end: 20 items gives state 0 so more can load,
                            // while 13 items gives state 6. For example, after a refresh returns
                            // 20 records, nextPage becomes 2 and the next load asks for page 2.
                            if (data.size() < 20) {
                                onLoadMoreComplete(6);
                                //已经无数据加载
                            } else {
                                onLoadMoreComplete(0);
                                //正常加载完成
                            }
                        } else {
                            onLoadMoreComplete(6);
                        }
                        // This check runs last, so it overrides the state set above when nothing
                        // has loaded. An empty first page creates an empty list, sets 6, then 5; a
                        // null first page leaves LoadedList null and also ends on 5.
                        if (LoadedList == null) {
                            onLoadMoreComplete(5);
                        } else if (LoadedList.size() == 0) {
                            onLoadMoreComplete(5);
                        }
                    }

                    @Override
                    public void onFalure(com.syderia.marathon.model.Error error) {
                        LogUtils.i("get sport history record falure");
                        home_list.onRefreshComplete();
                        // On failure, LoadedList and nextPage stay unchanged, so the next load
                        // asks for the same page again.
                        onLoadMoreComplete(4);
                    }
                });
    }


    /**
     * 网络更新用户总体运动数据
     **/
    public void updateUserAnalysis() {
        // Called only from the refresh listener; the failure callback leaves the summary views
        // unchanged.
        this.mainActivity.marathonApplication.appAction.getUserAnalysisData(this.mainActivity.marathonApplication.user.getUserId(),
                new ActionCallbackListener<UserAnalysis, com.syderia.marathon.model.Error>() {

                    @Override
                    public void onSuccess(UserAnalysis data) {
                        // data is dereferenced with no null check. The pace field shows
                        // the pace of getMax_speed(), the fastest speed.
                        uploadAnalysisData(
                                DataUtils.mToKm(data.getDistance()),
                                DataUtils.secondToTimeString2(data.getTime()),
                                DataUtils.speedToPace(data.getMax_speed()),
                                data.getCount() + "");
                    }

                    @Override
                    public void onFalure(com.syderia.marathon.model.Error error) {

                    }
                });
    }

    /**
     * Every record loaded since the last refresh, in arrival order; null until the first non-null
     * page arrives after a refresh.
     */
    List<Sport> LoadedList;

    /**
     * Creates the list lazily so that clearList can reset it by assigning null; itemlist must not
     * be null, which onSuccess checks before calling.
     */
    private void addList(List<Sport> itemlist) {
        if (LoadedList == null) {
            LoadedList = new ArrayList<Sport>();
        }
        for (Sport data : itemlist) {
            LoadedList.add(data);
        }
    }

    private void clearList() {
        LoadedList = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("appdebug", "onViewCreated");
        initList();
        //显示选手信息
        mainActivity.setUserinfo(iv_header, tv_name);
        // A new view starts in state 5 when no records are held; if LoadedList already holds
        // records from an earlier view, no state is set here.
        if (LoadedList == null) {
            onLoadMoreComplete(5);
        } else if (LoadedList.size() == 0) {
            onLoadMoreComplete(5);
        }
    }

    private void saveDeviceKey(String imei, String sn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sn", sn);
            jsonObject.put("imei", imei);
            LogUtils.i("appdebug", "appdebug" + sn + "imei " + imei);
            if (null != mainActivity.marathonApplication.phoneNum) {
                jsonObject.put(Const.PHONENUM_KEY, mainActivity.marathonApplication.phoneNum);
            }
            if (null != mainActivity.marathonApplication.iccid) {
                jsonObject.put(Const.ICCID_KEY, mainActivity.marathonApplication.iccid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put(Const.DEVICE_INFO_KEY, jsonObject.toString());

        DeviceState.setDeviceState(mainActivity.marathonApplication.device.getCuuid(), map, new OnResultCallback() {
            @Override
            public void onResult(int result) {
                LogUtils.i("appdebug", "DEVICE_INFO..saved!!!");
            }
        });
    }
}
