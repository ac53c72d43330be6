/*
 * Tests NetFileManager uploads and downloads, and TokenApiImpl's token handling, against a
 * FileServer rooted in a temporary folder. Before each test, setUp starts the SDK, signs in,
 * mounts external storage, and writes 100000 seeded random bytes to track.gpx. Outcome records
 * what a transfer reports and on which thread. Results of uploadFile and downloadFile are asserted
 * straight after the call, while the async variants are awaited through Host.await.
 */
package com.yunos.cloudkit.django;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.yunos.cloudkit.Host;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.django.api.IdcFileListener;
import com.yunos.cloudkit.django.api.NetFileManager;
import com.yunos.cloudkit.django.api.impl.TokenApiImpl;
import com.yunos.cloudkit.django.config.ConnectionManager;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.exception.DjangoClientException;
import com.yunos.cloudkit.django.impl.HttpDjangoClient;
import com.yunos.cloudkit.django.module.resp.TokenResp;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.init.CloudKitProfile;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class NetFileManagerTest {
    static final String CUUID = "CUUID-MW1-0001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh server, payload and file for every test, set in setUp.
     */
    private FileServer server;
    private byte[] bytes;
    private File file;

    /** Records what a transfer reports and on which thread. */
    static class Outcome implements IdcFileListener {
        /**
         * -1 means onProgress was never called; the rapid second upload depends on this.
         */
        volatile int progress = -1;
        volatile Boolean success = null;
        volatile int code;
        volatile String value;
        volatile Thread thread;

        public void onProgress(int percent) {
            progress = percent;
        }

        public void onUpLoadResult(boolean ok, int c, String fileId) {
            done(ok, c, fileId);
        }

        public void onDownLoadResult(boolean ok, int c, String path) {
            done(ok, c, path);
        }

        private void done(boolean ok, int c, String v) {
            code = c;
            value = v;
            thread = Thread.currentThread();
            // Written last: a waiter that sees success as non-null, a volatile read, also sees
            // code, value and thread.
            success = ok;
        }

        Outcome await() throws Exception {
            Host.await(new Callable<Boolean>() {
                public Boolean call() {
                    return success != null;
                }
            });
            // Returns itself so a test can await and then read the fields.
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.startSdk();
        assertEquals(0, Host.login(AccountManager.instance()));
        // Downloads write to external storage, which Robolectric reports as unmounted unless told
        // otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = FileServer.start(tmp.newFolder("server"));
        bytes = new byte[100000];
        // A fixed seed of 7 gives the same 100000 bytes on every run.
        new Random(7).nextBytes(bytes);
        file = tmp.newFile("track.gpx");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Host.logout(AccountManager.instance());
    }

    @Test
    public void anUploadedFileComesBackByteForByte() throws Exception {
        Outcome up = new Outcome();
        // uploadFile has delivered its result before it returns: the fields are read without an
        // await.
        assertTrue(NetFileManager.instance().uploadFile(CUUID, file, up));
        assertTrue(up.success);
        assertEquals(100, up.progress);
        // On upload, value holds the file id that download takes.
        assertFalse(up.value.isEmpty());

        Outcome down = new Outcome();
        String path = NetFileManager.instance().downloadFile(CUUID, up.value, down);
        assertTrue(down.success);
        assertEquals(path, down.value);
        // The downloaded file keeps the uploaded file's name.
        assertEquals("track.gpx", new File(path).getName());
        assertEquals(100, down.progress);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aSecondUploadIsRapidAndRunsOffTheCallersThread() throws Exception {
        Outcome first = new Outcome();
        assertTrue(NetFileManager.instance().uploadFile(CUUID, file, first));

        Outcome second = new Outcome();
        NetFileManager.instance().asyncUploadFile(CUUID, file, second);
        second.await();
        assertTrue(second.success);
        assertEquals(first.value, second.value);
        // A second upload of the same bytes gets the first id back with no progress call.
        assertEquals(-1, second.progress);
        assertNotSame(Thread.currentThread(), second.thread);
    }

    @Test
    public void anUnknownFileIdFailsOffTheCallersThread() throws Exception {
        Outcome down = new Outcome();
        NetFileManager.instance().asyncDownloadFile(CUUID, "0123456789abcdef", down);
        down.await();
        assertFalse(down.success);
        assertEquals(0, down.code);
        // On failure the path is empty and the code is 0, with no file left under django/test.
        assertEquals("", down.value);
        assertNotSame(Thread.currentThread(), down.thread);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "django/test").exists());
    }

    @Test
    public void aFetchedTokenIsKeptForTheNextAsk() throws Exception {
        TokenApiImpl tokens = new TokenApiImpl(HttpDjangoClient.regeisterClient(CUUID, "0", CloudKitProfile.getKp(), Env.ONLINE),
                new ConnectionManager<HttpClient>(null, CUUID, Env.ONLINE), null);
        // assertSame means the second call with false returns the very same token string object,
        // not a new fetch.
        assertSame(tokens.getToken(false).getToken(), tokens.getToken(false).getToken());
    }

    @Test
    public void signedOutTheTokenIsRefusedAndTheUploadFails() throws Exception {
        TokenApiImpl tokens = new TokenApiImpl(HttpDjangoClient.regeisterClient(CUUID, "0", CloudKitProfile.getKp(), Env.ONLINE),
                new ConnectionManager<HttpClient>(null, CUUID, Env.ONLINE), null);
        // Asked with true while signed in, the token comes back with a non-empty value.
        TokenResp resp = tokens.getToken(true);
        assertTrue(resp.isSuccess());
        assertFalse(resp.getToken().getToken().isEmpty());

        assertEquals(0, Host.logout(AccountManager.instance()));
        resp = tokens.getToken(true);
        // After the logout, the same request is answered with DJANGO_400.
        assertEquals(DjangoConstant.DJANGO_400, resp.getCode());
        try {
            tokens.getTokenString();
            // Fails the test if getTokenString returns instead of throwing.
            assertTrue("token string without a token", false);
        } catch (DjangoClientException expected) {
        }
        Outcome up = new Outcome();
        assertFalse(NetFileManager.instance().uploadFile(CUUID, file, up));
        assertFalse(up.success);
        // Signed out, the upload returns false, and the listener reports DJANGO_401 rather than
        // the token's 400.
        assertEquals(DjangoConstant.DJANGO_401, up.code);
    }
}
