/*
 * Checks two CloudDataCenter paths: binding the account to the cloud, and fetching a device token
 * over HTTP. Bind is a BindingListener that keeps whichever code arrives and lets a test wait
 * until one does. The first test binds with a session the cloud does not know and expects a
 * failure with -41, then binds with "logout" and the real session id and expects success with 0.
 * The second test points the token-server property at a local one-connection socket, answers the
 * request by hand, and checks that the client then closes its end.
 */
package com.yunos.cloudkit.cloud.impl;

import static org.junit.Assert.assertEquals;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.Reply;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.SimpleCallback;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudDataCenterTest {

    static class Bind implements BindingListener {
        /**
         * Both fields are volatile because the callbacks may set them on another thread while
         * await polls them.
         */
        volatile Integer success;
        volatile Integer fail;

        public void onSuccess(int responeCode) {
            success = responeCode;
        }

        public void onFail(int responeCode) {
            fail = responeCode;
        }

        /**
         * Waits through Host.await until either callback has fired, then returns this so the
         * caller can read the code inline.
         */
        Bind await() throws Exception {
            Host.await(new Callable<Boolean>() {
                public Boolean call() {
                    return success != null || fail != null;
                }
            });
            return this;
        }
    }

    @Test
    public void userUnbindSucceedsAndABindWithAnUnknownSessionEndsAsExpired() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManagerImpl.instance()));

        Bind expired = new Bind();
        CloudDataCenter.instance().bindAccountToCloud(expired, Host.app(), "login", "no-such-session");
        // Unboxing fail throws if onSuccess fired instead, which fails the test.
        assertEquals(-41, (int) expired.await().fail);

        Bind unbind = new Bind();
        CloudDataCenter.instance().bindAccountToCloud(unbind, Host.app(), "logout",
                AccountManagerImpl.instance().getSessionId());
        assertEquals(0, (int) unbind.await().success);

        assertEquals(0, Host.logout(AccountManagerImpl.instance()));
    }

    @Test
    public void theDeviceTokenRequestClosesItsConnection() throws Exception {
        Host.provideServices();
        Reply noPushChannel = new Reply();
        // An empty third key is passed, and the test expects -11 from this init before it makes
        // the token request.
        CloudKitProfile.instance().initCloudKitProfile(Host.YUNOS_KEY, Host.TAE_KEY, "", true, Host.app(), noPushChannel);
        assertEquals(-11, noPushChannel.await());
        // The current server value is kept so the finally block can put it back.
        String host = System.getProperty("cloudkit.cmnsguider.server");
        // Port 0 picks a free port, the backlog of 1 allows a single pending connection, and only
        // the loopback address is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            System.setProperty("cloudkit.cmnsguider.server", "http://127.0.0.1:" + server.getLocalPort());
            CloudDataCenter.getDeviceToken("yunos-app-key", "uuid-1", null, Host.app(), new SimpleCallback() {
                public void onSuccess(String data) {
                }

                public void onFail(String msg) {
                }
            });
            Socket s = server.accept();
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            BufferedReader request = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            int length = 0;
            // Reads header lines up to the blank line that ends them; 15 is the length of
            // "content-length:", so the rest of that line is the body size.
            for (String line; !(line = request.readLine()).isEmpty(); ) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            // Skips the request body so the whole request has been read before the reply is
            // written.
            request.skip(length);
            // A minimal 200 reply whose 5-byte body matches its Content-Length of 5.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nDT-42".getBytes("ISO-8859-1"));
            // -1 means end of stream, so the client must close the connection after reading the
            // reply; the 5 s read timeout turns a connection left open into a failure instead of a
            // hang.
            assertEquals(-1, in.read());
            s.close();
        } finally {
            System.setProperty("cloudkit.cmnsguider.server", host);
        }
    }
}
