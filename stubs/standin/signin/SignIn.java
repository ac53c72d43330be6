// Stand-in for the sign-in service behind the Alibaba SDK (com.alibaba.sdk.android.*): one account
// per scope (the Taobao login and the open account), whose user id, nick, avatar path (on the cloud
// replacement) and token come from standin/signin/account.properties. A sign-in issues a fresh
// session id; the cloud replacement asks here whose session id it was given.
package standin.signin;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.session.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class SignIn {
    public static final String OPEN_PREFIX = "IDC_OPENACOUNT_TAG_";
    public static final SignIn TAOBAO = new SignIn(false);
    public static final SignIn OPEN = new SignIn(true);

    private static Properties sSettings;

    private final boolean mOpen;
    private String mSid = null;
    private long mLoginTime = -1;

    private SignIn(boolean open) {
        mOpen = open;
    }

    public static synchronized String setting(String key) {
        if (sSettings == null) {
            sSettings = new Properties();
            try (InputStream in = SignIn.class.getClassLoader().getResourceAsStream("standin/signin/account.properties")) {
                sSettings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("standin/signin/account.properties", e);
            }
        }
        return sSettings.getProperty(key);
    }

    /** Runs r later on the main thread, as the service answers. */
    public static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized void signIn() {
        mSid = UUID.randomUUID().toString();
        mLoginTime = System.currentTimeMillis();
    }

    public synchronized void signOut() {
        mSid = null;
        mLoginTime = -1;
    }

    public synchronized String sid() {
        return mSid;
    }

    public synchronized String refreshSid() {
        if (mSid != null) {
            mSid = UUID.randomUUID().toString();
        }
        return mSid;
    }

    /** The signed-in session, or null when nobody is signed in. */
    public synchronized Session session() {
        if (mSid == null) {
            return null;
        }
        User user = new User(setting("user.nick"), System.getProperty("standin.cloud.url") + setting("user.avatar"));
        return mOpen ? new OpenAccountSession(setting("user.id"), mLoginTime, user, mSid)
                : new Session(setting("user.id"), mLoginTime, user, mSid);
    }

    /** Signs the open account in when token is the account's token. */
    public boolean loginByToken(String token) {
        if (!setting("user.token").equals(token)) {
            return false;
        }
        signIn();
        return true;
    }

    /** The user id whose session id this is (open-account ids carry their prefix), or null. */
    public static String userIdForSid(String sid) {
        if (sid == null) {
            return null;
        }
        SignIn scope = sid.startsWith(OPEN_PREFIX) ? OPEN : TAOBAO;
        String bare = sid.startsWith(OPEN_PREFIX) ? sid.substring(OPEN_PREFIX.length()) : sid;
        return bare.equals(scope.sid()) ? setting("user.id") : null;
    }
}
