/*
 * Hosts the event detail screen. It reads the authorization, event id and person data from its
 * intent, puts an EventInfoFragment into contentFrame (reusing one the fragment manager already
 * holds), and wires it to a new EventInfoPresenter backed by the remote event source. Later
 * intents made by startForUpdate reach onNewIntent and make the existing fragment reload. Back
 * presses and pausing stop any playing video or audio first.
 */
package com.sys.memoir.eventinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evnorix.mediacontroller.audioplayer.AudioPlayerManager;
import com.evnorix.mediacontroller.videoplayer.VideoPlayerManager;
import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.data.net.EventSourceProxy;
import com.sys.memoir.data.net.client.RemoteEventSource;
import com.sys.memoir.util.FragmentUtils;

/**
 * 事件详情界面
 */

public class EventInfoActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Each back press stops at most one thing: a playing video first, then audio. The screen
        // only closes when stopPlayer reports that neither player was stopped.
        if (!VideoPlayerManager.getInstance().stopPlayer()) {
            if (!AudioPlayerManager.getInstance().stopPlayer()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventinfo_activity);
        setupToolbar();

        Intent intent = getIntent();
        String authorization = intent.getStringExtra("authorization");
        String eventId = intent.getStringExtra("eventId");
        PersonInfo.DataBean personInfo = intent.getParcelableExtra("personInfo");
        EventInfoFragment eventInfoFragment =
                (EventInfoFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // After recreation the fragment manager still holds the old fragment, so a new one is
        // added only when none is found. The presenter below is still created each time and
        // registers itself on whichever fragment is used.
        if (eventInfoFragment == null) {
            eventInfoFragment = EventInfoFragment.newInstance(eventId, personInfo);
            FragmentUtils.addFragment(getSupportFragmentManager(),
                    eventInfoFragment, R.id.contentFrame);
        }

        new EventInfoPresenter(authorization, eventId, eventInfoFragment,
                EventSourceProxy.getInstance(RemoteEventSource.getInstance()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EventInfoFragment eventInfoFragment = (EventInfoFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contentFrame);

        if (eventInfoFragment != null) {
            // startForUpdate sends only the updateEvent flag, so the fragment keeps its own event
            // id and just refetches. The flag decides whether the fresh result is posted on
            // EventBus.
            eventInfoFragment.reload(intent.getBooleanExtra("updateEvent", false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitle("");
        myToolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    public static void start(Context context, String authorization, String eventId,
                             PersonInfo.DataBean personInfo) {
        // These extra keys must match the ones onCreate reads back.
        Intent intent = new Intent(context, EventInfoActivity.class);
        intent.putExtra("authorization", authorization);
        intent.putExtra("eventId", eventId);
        intent.putExtra("personInfo", personInfo);
        context.startActivity(intent);
    }

    public static void startForUpdate(Context context, boolean needUpdate) {
        Intent intent = new Intent(context, EventInfoActivity.class);
        intent.putExtra("updateEvent", needUpdate);
        context.startActivity(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Video is stopped first; audio is only stopped when stopPlayer on the video side returns
        // false.
        if (!VideoPlayerManager.getInstance().stopPlayer()) {
            AudioPlayerManager.getInstance().stopPlayer();
        }
    }
}
