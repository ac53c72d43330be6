/*
 * Sends group-management requests to the cloud data center. Each public method builds a JSON
 * payload and hands it to one of two private callCloudCenter overloads. These add the cuuid given
 * at construction and push the payload, under a named method, to the handler target. The overload
 * taking OnResultCallback reduces the reply to one result code: 0 on success, or the reported
 * error code on failure. getGroupMembers instead parses the raw reply string into GroupMember
 * objects, and JSON build or parse errors are reported as -10.
 */
package com.yunos.cloudkit.group;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.group.api.GetGroupMembersCallback;
import com.yunos.cloudkit.group.api.GroupManager;
import com.yunos.cloudkit.group.api.GroupMember;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagerImpl extends GroupManager {
	private final static String TAG = GroupManagerImpl.class.getSimpleName();
	/**
	 * Added as "cuuid" to every outgoing payload by callCloudCenter; addGroupMember also puts it
	 * itself, and the later put writes the same value again.
	 */
	private String mCuuid;

	public GroupManagerImpl(String cuuid) {
		super();
		this.mCuuid = cuuid;
	}

	@Override
	public void createGroup(String groupName, String description, String cardName, String selfphone,
			String headImgUrl, final OnResultCallback callback) {
		JSONObject dataObject = new JSONObject();
		// Fixed group type sent with every new group; the nested attr object carries the creator's
		// card name, phone number and avatar URL.
		final String groupType = "100";
		try {
			dataObject.put("name", groupName).put("groupType", groupType).put("description", description)
					.put("attr", new JSONObject().put("cardName", cardName).put("phoneNumber", selfphone).put("headImgUrl", headImgUrl));
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
		callCloudCenter("idc.group.add", dataObject, callback);
	}

	@Override
	public void addGroupMember(String userPhone, String cardName, final OnResultCallback callback) {
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("cuuid", mCuuid);
			dataObject.put("phone", userPhone).put("attr", new JSONObject().put("cardName", cardName));
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
		callCloudCenter("idc.group.adminAdduser", dataObject, callback);
	}

	@Override
	public void deleteGroupMember(int userId, final OnResultCallback callback) {
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
		callCloudCenter("idc.group.userDelete", dataObject, callback);
	}

	@Override
	public void exitGroup(final OnResultCallback callback) {
		JSONObject dataObject = new JSONObject();
		callCloudCenter("idc.group.userExit", dataObject, callback);
	}

	@Override
	public void getGroupMembers(final GetGroupMembersCallback callback) {
		JSONObject dataObject = new JSONObject();
		try {
			callCloudCenter("idc.group.userList", dataObject, new CallCloudCallback() {

				@Override
				public void onSuccess(String obj) {
					ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();
					try {
						// The reply must be a JSON array of member objects. userId, isManager,
						// isCurrentUser and phoneNumber are read from the top level with opt
						// defaults (0, false, ""). Each "attr" value is a JSON string parsed a
						// second time for cardName and headImgUrl.
						JSONArray array = new JSONArray(obj);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							// getString throws when "attr" is missing or is not a string, so one
							// bad member fails the whole list with -10 rather than giving a
							// partial result.
							JSONObject jsonAttr = new JSONObject(object.getString("attr"));
							groupMembers.add(new GroupMember(object.optInt("userId"), jsonAttr.optString("cardName"), object.optBoolean("isManager"),
									object.optBoolean("isCurrentUser"),object.optString("phoneNumber"),jsonAttr.optString("headImgUrl")));
						}
						callback.onSuccess(groupMembers);
					} catch (JSONException e) {
						callback.onFail(-10);
					}
				}

				@Override
				public void onFail(int errorCode) {
					callback.onFail(errorCode);
				}
			});
		} catch (JSONException e) {
			callback.onFail(-10);
		}
	}

	@Override
	public void updateMemberInfo(int userId, JSONObject jsonInfo, final OnResultCallback callback) {
		// A null jsonInfo is rejected with -10 before any payload is built, and no request is
		// sent.
		if (jsonInfo == null) {
			callback.onResult(-10);
			return;
		}
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("attr", jsonInfo).put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
		callCloudCenter("idc.group.userEdit", dataObject, callback);
	}

	@Override
	public void changeAdministrator(int userId, final OnResultCallback callback) {
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
		callCloudCenter("idc.group.adminChange", dataObject, callback);
	}

	/**
	 * Writes cuuid into the caller's own data object, then forwards both outcomes of
	 * PushMessageToIdc unchanged to listener; a JSONException from the put reaches the caller
	 * before anything is pushed.
	 */
	private void callCloudCenter(String method, JSONObject data, final CallCloudCallback listener) throws JSONException {
		data.put("cuuid", mCuuid);
		CloudDataCenter.instance().PushMessageToIdc(TargetConfig.getTargetName_handler(), method, data, new CallCloudCallback() {
			@Override
			public void onSuccess(String obj) {
				listener.onSuccess(obj);
			}

			@Override
			public void onFail(int errorCode) {
				listener.onFail(errorCode);
			}
		});
	}

	/**
	 * Adapter to a single result code: success becomes onResult(0), a failure with code 5 becomes
	 * onResult(5), and a JSONException from the inner overload becomes onResult(-10).
	 */
	private void callCloudCenter(String method, JSONObject data, final OnResultCallback callback) {
		try {
			callCloudCenter(method, data, new CallCloudCallback() {

				@Override
				public void onSuccess(String obj) {
					callback.onResult(0);
				}

				@Override
				public void onFail(int errorCode) {
					callback.onResult(errorCode);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onResult(-10);
		}
	}

	/**
	 * The raw reply string goes to the caller's callback unparsed.
	 */
	public void getGroupList(CallCloudCallback callback) {
		JSONObject dataObject = new JSONObject();
		try {
			callCloudCenter("idc.group.groupList", dataObject, callback);
		} catch (JSONException e) {

		}
	}

	@Override
	public void requestAddMember(JSONObject jsonInfo, CallCloudCallback callback) {
		try {
			JSONObject dataObject = new JSONObject();
			dataObject.put("attr", jsonInfo);
			callCloudCenter("idc.request.add", dataObject, callback);
		} catch (JSONException e) {

		}
	}

	@Override
	public void responseAddRequest(long requestId, int requestStatus, CallCloudCallback callback) {
		try {
			JSONObject dataObject = new JSONObject();
			dataObject.put("requestId", requestId);
			dataObject.put("requestState", requestStatus);
			callCloudCenter("idc.request.edit", dataObject, callback);
		} catch (JSONException e) {

		}
	}
}
