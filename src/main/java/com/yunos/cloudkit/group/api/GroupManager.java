package com.yunos.cloudkit.group.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.group.GroupManagerImpl;

import org.json.JSONObject;

/**
 * 群组管理: the group of people around one watch, kept in the cloud under the watch's cuuid.
 */
public abstract class GroupManager {

	/** A manager for the group of the watch with this cuuid. */
	public static GroupManager instance(String cuuid) {
		return new GroupManagerImpl(cuuid);
	}

	public abstract void createGroup(String groupName, String description, String cardName, String selfphone,
			String headImgUrl, OnResultCallback callback);

	public abstract void addGroupMember(String userPhone, String cardName, OnResultCallback callback);

	public abstract void deleteGroupMember(int userId, OnResultCallback callback);

	public abstract void exitGroup(OnResultCallback callback);

	public abstract void getGroupMembers(GetGroupMembersCallback callback);

	public abstract void updateMemberInfo(int userId, JSONObject jsonInfo, OnResultCallback callback);

	public abstract void changeAdministrator(int userId, OnResultCallback callback);

	public abstract void requestAddMember(JSONObject jsonInfo, CallCloudCallback callback);

	public abstract void responseAddRequest(long requestId, int requestStatus, CallCloudCallback callback);
}
