/*
 * Holds one group member as a value: every field is final and set once by the constructor, and the
 * two flags mark a manager and the current user.
 */
package com.yunos.cloudkit.group.api;

/**
 * One member of a watch's group, as the cloud lists it.
 */
public class GroupMember {
	public final int userId;
	public final String cardName;
	public final boolean isManager;
	public final boolean isCurrentUser;
	public final String phoneNumber;
	public final String headImgUrl;

	public GroupMember(int userId, String cardName, boolean isManager, boolean isCurrentUser,
			String phoneNumber, String headImgUrl) {
		this.userId = userId;
		this.cardName = cardName;
		this.isManager = isManager;
		this.isCurrentUser = isCurrentUser;
		this.phoneNumber = phoneNumber;
		this.headImgUrl = headImgUrl;
	}
}
