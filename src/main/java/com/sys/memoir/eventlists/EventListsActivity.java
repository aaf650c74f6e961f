/*
 * Hosts the event list screen. It reads the authorization and person id extras that start writes.
 * It places an EventListsFragment in the content frame unless the fragment manager already holds
 * one. It then connects that fragment to a new EventListsPresenter, which gets its data from the
 * remote person event source through a proxy.
 */
package com.sys.memoir.eventlists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.data.net.PersonEventSourceProxy;
import com.sys.memoir.data.net.client.RemotePersonEventSource;
import com.sys.memoir.util.FragmentUtils;

public class EventListsActivity extends BaseActivity {

    /**
     * Uses the layout's toolbar as the action bar, with an empty title and a custom navigation
     * icon; the up and home flags are set only if the support action bar exists.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventlists_activity);

        initToolbar();

        // Both stay null when the activity has no intent, and are then passed on as null to the
        // fragment and the presenter.
        String authorization = null;
        String personId = null;

        Intent intent = getIntent();
        if (intent != null) {
            authorization = intent.getStringExtra("authorization");
            personId = intent.getStringExtra("personId");
        }

        // After recreation the fragment manager restores the earlier fragment, so it is reused
        // here; a new fragment is created and added only when none is found.
        EventListsFragment eventListsFragment = (EventListsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (eventListsFragment == null){
            eventListsFragment = EventListsFragment.newInstance(authorization, personId);
            FragmentUtils.addFragment(getSupportFragmentManager(), eventListsFragment, R.id.contentFrame);
        }

        // A new presenter is built on every onCreate, including after recreation, and is given the
        // fragment whether it was reused or just created.
        new EventListsPresenter(authorization, personId,
                PersonEventSourceProxy.getInstance(RemotePersonEventSource.getInstance()),
                eventListsFragment);
    }

    /**
     * Other screens open this one through start; the extra keys written here must match the ones
     * onCreate reads.
     */
    public static void start(Context context,String authorization, String personId) {
        Intent intent = new Intent(context, EventListsActivity.class);
        intent.putExtra("authorization", authorization);
        intent.putExtra("personId", personId);
        context.startActivity(intent);
    }
}
