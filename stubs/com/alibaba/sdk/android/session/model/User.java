// Stand-in for the Alibaba SDK (sign-in, RPC, plugins): only the members the app calls.
package com.alibaba.sdk.android.session.model;

public class User {
    public String nick;
    public String avatarUrl;

    public User(String nick, String avatarUrl) {
        this.nick = nick;
        this.avatarUrl = avatarUrl;
    }
}
