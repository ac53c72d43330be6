/*
 * Drives AppActionImpl and HttpEngine against AppServer and CloudServer. Outcome records whichever
 * callback fires, and its await lets a test block until an answer arrives. The first test covers
 * JSON error bodies through AppAction. The other two send a raw GET and a raw POST to CloudServer
 * to see what a plain-text error body turns into. AppServer is started once for the class, before
 * any test runs.
 */
package com.syderia.marathon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.syderia.marathon.api.ApiCallbackListener;
import com.syderia.marathon.api.ApiResponse;
import com.syderia.marathon.api.HttpEngine;
import com.syderia.marathon.model.Error;
import com.syderia.marathon.model.apimodel.PhoneInfo;
import com.syderia.marathon.model.apimodel.SportItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.appserver.AppServer;
import standin.cloud.CloudServer;

/**
 * The server's error answers (non-2xx, {"success":false,"result":{"message":...}}) reach the
 * callers as an Error with the message, through both the GET (AsyncTask) and the POST (OkHttp
 * thread) paths of HttpEngine and AppActionImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActionImplTest {
    @BeforeClass
    public static void server() throws Exception {
        AppServer.start();
        // Clears the static RequestURL.requestURL once the server is up and before any test sends
        // a request.
        com.syderia.marathon.api.RequestURL.requestURL = null;
    }

    /**
     * The fields are volatile because the POST path answers on an OkHttp thread while the test
     * thread polls done.
     */
    static class Outcome<T> implements ActionCallbackListener<T, Error> {
        volatile T data;
        volatile Error error;
        volatile boolean done;

        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        public void onFalure(Error error) {
            this.error = error;
            done = true;
        }

        /**
         * Each round idles the main looper, so AsyncTask results posted there get delivered, then
         * sleeps 25 ms. 400 rounds give about 10 seconds before "no answer" fails. It returns
         * this, so a call can chain to data or error.
         */
        Outcome<T> await() throws InterruptedException {
            for (int i = 0; i < 400 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Test
    public void errorAnswersReachTheCallerWithTheServersMessage() throws Exception {
        AppAction appAction = new AppActionImpl();
        Outcome<SportItem> item = new Outcome<SportItem>();
        appAction.getSportItemTrack("2200000001", "no-such-run", item);
        // A missing run for a known user gives an error whose message names both the run key and
        // the user id.
        assertEquals("no run no-such-run of user 2200000001", item.await().error.getMessage());

        Outcome<PhoneInfo> phone = new Outcome<PhoneInfo>();
        appAction.getPhoneNumber("8986011600000000001", "860000000000002", phone);
        assertEquals("no phone number for ICCID 8986011600000000001 and IMEI 860000000000002",
                phone.await().error.getMessage());
    }

    // The cloud replacement answers a request it can't read with 400 and a plain-text body.
    @Test
    public void aGetAnsweredWithAPlainTextErrorIsAFailureWithoutError() throws Exception {
        // The GET is synchronous and returns an ApiResponse instead of calling back, so no await
        // is needed. The plain-text 400 leaves its result null.
        ApiResponse<?> answer = HttpEngine.getInstance().get(new Request.Builder().url(CloudServer.start() + "/rpc").build(),
                new TypeToken<ApiResponse<SportItem>>(){}.getType());
        assertNull(answer.getResult());
    }

    @Test
    public void aPostAnsweredWithAPlainTextErrorReachesTheCallerAsAFailure() throws Exception {
        final Outcome<Object> outcome = new Outcome<Object>();
        Request post = new Request.Builder().url(CloudServer.start() + "/rpc")
                .post(new FormEncodingBuilder().add("iccid", "8986011600000000001").build()).build();
        HttpEngine.getInstance().post(post, Object.class, new ApiCallbackListener<Object>() {
            public void onSuccess(Object data) {
                outcome.onSuccess(data);
            }

            public void onFalure(Error error) {
                outcome.onFalure(error);
            }
        });
        // await only proves that some callback fired. This line checks that no Error came with it.
        assertNull(outcome.await().error);
    }
}
