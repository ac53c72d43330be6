/*
 * Drives a group's whole life through the GroupManager for the fixed CUUID, reading every call's
 * outcome back as a result code. The helpers wrap the callback API: members lists the group and
 * asserts success, named finds a member by card name, and result maps a short verb onto one
 * manager call and returns its code. The SDK must be started and an account logged in before the
 * group is touched. The created group, its members and the admin role then carry over from each
 * step to the next, so the assertions depend on the order of the calls.
 */
package com.yunos.cloudkit.group.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.group.GroupManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {
    static final String CUUID = "CUUID-MW1-0001";

    /**
     * Lists the group anew on each call, so a call after a change shows that change, and fails the
     * test unless the reply's code is 0, so callers only ever get members of a successful listing.
     */
    static List<GroupMember> members(GroupManager group) throws Exception {
        Reply listed = new Reply();
        group.getGroupMembers(listed);
        assertEquals(0, listed.await());
        return listed.members;
    }

    /**
     * Returns the first member whose card name equals cardName exactly; with no match it throws
     * AssertionError, failing the test instead of returning null.
     */
    static GroupMember named(GroupManager group, String cardName) throws Exception {
        for (GroupMember m : members(group)) {
            if (m.cardName.equals(cardName)) {
                return m;
            }
        }
        throw new AssertionError("no member " + cardName);
    }

    /**
     * Dispatches on call: add takes a phone number and a card name as two Strings, delete and
     * admin take an Integer user id, and edit takes an Integer id and a JSONObject that may be
     * null; any other verb, such as exit, falls through to exitGroup. An argument of the wrong
     * type fails with ClassCastException. Example: result(group, "delete", -5) calls
     * deleteGroupMember(-5) and returns the code the reply awaits, expected here to be -42.
     */
    static int result(GroupManager group, String call, Object... args) throws Exception {
        Reply done = new Reply();
        if ("add".equals(call)) {
            group.addGroupMember((String) args[0], (String) args[1], done);
        } else if ("delete".equals(call)) {
            group.deleteGroupMember((Integer) args[0], done);
        } else if ("edit".equals(call)) {
            group.updateMemberInfo((Integer) args[0], (JSONObject) args[1], done);
        } else if ("admin".equals(call)) {
            group.changeAdministrator((Integer) args[0], done);
        } else {
            group.exitGroup(done);
        }
        return done.await();
    }

    @Test
    public void aGroupAroundTheWatchChangesHandsAndTakesAJoinRequest() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        GroupManager group = GroupManager.instance(CUUID);
        Reply created = new Reply();
        // The creator's card name, phone and head image URL are given here and checked below on
        // the member named Dad.
        group.createGroup("Family", "runs together", "Dad", "13800000001", "http://127.0.0.1/dad.png", created);
        assertEquals(0, created.await());
        assertEquals(0, result(group, "add", "13800000002", "Mum"));
        assertEquals(0, result(group, "add", "13800000003", "Kid"));
        assertEquals(0, result(group, "delete", named(group, "Kid").userId));
        // A negative user id belongs to no member, and deleting it gives -42 instead of 0.
        assertEquals(-42, result(group, "delete", -5));
        GroupMember me = named(group, "Dad");
        assertTrue(me.isManager && me.isCurrentUser);
        assertEquals("http://127.0.0.1/dad.png", me.headImgUrl);

        // Mum's id is read before the edit, because once the edit renames that card to Mother,
        // looking Mum up by name would throw.
        int mum = named(group, "Mum").userId;
        assertEquals(0, result(group, "edit", mum, new JSONObject().put("cardName", "Mother")));
        // Null member info is refused with -10.
        assertEquals(-10, result(group, "edit", mum, null));
        // The admin role passes to Mum before Dad exits, so the single member left must be the
        // manager and must carry Mum's phone number.
        assertEquals(0, result(group, "admin", mum));
        assertEquals(0, result(group, "exit"));
        List<GroupMember> left = members(group);
        assertEquals(1, left.size());
        assertTrue(left.get(0).isManager);
        assertEquals("13800000002", left.get(0).phoneNumber);

        Reply asked = new Reply();
        // Dad asks to join again by card name and phone; the reply's data is a JSON array whose
        // first object carries the requestId that the answer below needs.
        group.requestAddMember(new JSONObject().put("cardName", "Dad").put("phoneNumber", "13800000001"), asked);
        assertEquals(0, asked.await());
        Reply answered = new Reply();
        // Answering with 1 accepts the request, which brings Dad back as the current user but not
        // as manager, since the role stayed with Mum.
        group.responseAddRequest(new JSONArray(asked.data).getJSONObject(0).getLong("requestId"), 1, answered);
        assertEquals(0, answered.await());
        me = named(group, "Dad");
        assertTrue(me.isCurrentUser);
        assertFalse(me.isManager);

        // getGroupList is called through a cast to GroupManagerImpl; the first group in its JSON
        // array must be the one created above.
        Reply groups = new Reply();
        ((GroupManagerImpl) group).getGroupList(groups);
        assertEquals(0, groups.await());
        assertEquals("Family", new JSONArray(groups.data).getJSONObject(0).getString("name"));
        // Logging out at the end must also report 0.
        assertEquals(0, Host.logout(AccountManager.instance()));
    }
}
