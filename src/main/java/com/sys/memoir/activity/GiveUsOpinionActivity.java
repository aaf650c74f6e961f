/*
 * Sends the text typed into the opinion field to the feedback endpoint and reports the outcome.
 * The submit button shows the progress dialog and posts the trimmed text as the form field
 * "detail" with OkHttp. The Authorization header carries the access token saved in the
 * "sysMemoirs" preferences. The OkHttp callbacks only fill in a Message and pass it to
 * SuggestionHandler. The handler then dismisses the dialog and shows either a success dialog or a
 * toast on the main thread.
 */
package com.sys.memoir.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.memoir.R;
import com.sys.memoir.http.RxHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveUsOpinionActivity extends BaseActivity implements View.OnClickListener {
    private TextView opinionView;

    private String accessToken;
    /**
     * Created along with the activity on the main thread, so messages sent from OkHttp's
     * background callbacks are handled there.
     */
    private final SuggestionHandler handler = new SuggestionHandler(this);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_suggestion_btn:
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.show();

                // One Message per tap, sent at most once. what is 1 on success, 0 when the server
                // refuses (obj holds its "msg"), and -1 on network failure or an unreadable reply.
                final Message message = Message.obtain();

                OkHttpClient client = new OkHttpClient();
                FormBody requestBody = new FormBody.Builder()
                        .add("detail", opinionView.getText().toString().trim())
                        .build();
                Request request = new Request.Builder()
                        .url(RxHelper.feedbackUrl("https://dev.memoir-app.example/api/v2/uitls/suggestion"))
                        .header("Authorization", accessToken)
                        .post(requestBody)
                        .build();
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Runs on an OkHttp thread, so it only fills in the message and leaves all
                        // view work to the handler.
                        message.what = -1;
                        message.obj = getString(R.string.error);

                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body as a string. The reply must be a JSON object with a
                        // boolean "success" and, when that is false, a string "msg".
                        String jsonResult = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResult);

                            if (jsonObject.getBoolean("success")) {
                                message.what = 1;
                            } else {
                                message.what = 0;
                                message.obj = jsonObject.getString("msg");
                            }

                            handler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not the expected JSON counts as a failed request.
                            onFailure(call, null);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giveus_opinion);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("给我们的意见");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);     // Sets the Toolbar to act as the ActionBar for this Activity window. support
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        SharedPreferences info =
                getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
        // Empty string when no token was saved; the request then carries an empty Authorization
        // header.
        accessToken = info.getString("accessToken", "");

        opinionView = (TextView) findViewById(R.id.opinion_et);
        findViewById(R.id.submit_suggestion_btn).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();       // responds to click on the action
                break;
            default:
                break;
        }
        // Returns true for every item, so no item falls through to the default handling.
        return true;
    }

    /**
     * Holds the activity through a weak reference, so a message arriving after it is gone does
     * nothing. The progress dialog is dismissed before any result is shown.
     */
    private class SuggestionHandler extends Handler {
        private final WeakReference<GiveUsOpinionActivity> activityRef;

        public SuggestionHandler(GiveUsOpinionActivity activity) {
            activityRef = new WeakReference<GiveUsOpinionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GiveUsOpinionActivity activity = activityRef.get();
            if (activity != null && activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            if (activity != null) {
                switch (msg.what) {
                    case 1:         // suggestion commit success
                        // A screen the user has already left has no window for the dialog.
                        if (activity.isFinishing()) {
                            break;
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle("反馈成功!");
                        dialog.setPositiveButton("好的", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaves the screen once the user acknowledges the success dialog.
                                onBackPressed();
                            }
                        });
                        dialog.create().show();
                        break;
                    case 0:         // suggestion commit success, but error cause by the server
                        // Server refusal: obj holds the server's "msg" text.
                        Toast.makeText(GiveUsOpinionActivity.this,
                                msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case -1:        // suggestion commit failure, maybe because the network is error
                        // obj holds the generic error string set in onFailure.
                        Toast.makeText(GiveUsOpinionActivity.this,
                                msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
