package com.sys.memoir.http;

import android.os.Looper;

import com.sys.memoir.server.MemoirServer;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network tests run against the stand-in server (started before RxHelper builds its service) as a
 * newly registered user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetTestBase {

    protected static final MemoirServer SERVER = MemoirServer.get();
    protected static final String PASSWORD = "secret1";
    private static int users;

    protected final AtomicReference<Throwable> failure = new AtomicReference<>();
    protected String phone;
    protected String token;

    @Before
    public void signUp() {
        phone = String.format(Locale.ROOT, "138%08d", ++users);
        token = SERVER.newUser(phone, PASSWORD);
    }

    /** Runs the main looper, where the callbacks land, until the box is filled (at most 10 s). */
    protected <T> T await(AtomicReference<T> box) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (box.get() == null && failure.get() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (failure.get() != null) {
            throw new AssertionError("request failed", failure.get());
        }
        assertNotNull("no answer within 10 s", box.get());
        return box.get();
    }

    protected String addPerson(String surname, String name, String birthday) throws JSONException {
        JSONObject body = new JSONObject().put("surname", surname).put("name", name).put("haveMemoir", 1)
                .put("birthDateType", 4).put("birthday", birthday);
        return RxHelper.getDefault().addPersonInfo("Bearer " + token, json(body)).blockingFirst().data.personId;
    }

    protected String addEvent(String personId, String title, String date, String... resourceIds)
            throws JSONException {
        JSONObject body = new JSONObject().put("personId", personId).put("eventDateType", 4)
                .put("eventDate", date).put("eventTitle", title).put("eventContent", "");
        if (resourceIds.length > 0) {
            body.put("resourceIds", new JSONArray(Arrays.asList(resourceIds)));
        }
        return (String) RxHelper.getDefault().addEvent("Bearer " + token, json(body)).blockingFirst().data;
    }

    protected static RequestBody json(JSONObject body) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
    }
}
