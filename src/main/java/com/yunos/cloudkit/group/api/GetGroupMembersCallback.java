/*
 * Receives a group's member list, or an error code on failure.
 */
package com.yunos.cloudkit.group.api;

import java.util.List;

public interface GetGroupMembersCallback {
	public void onSuccess(List<GroupMember> members);
	public void onFail(int errorCode);
}
