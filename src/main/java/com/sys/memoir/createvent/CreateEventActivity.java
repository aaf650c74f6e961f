/*
 * Hosts the screen that creates or edits a memory marker, opened through one of three static
 * helpers that each put an integer eventType plus matching extras into the Intent. onCreate sets
 * up the toolbar, reads the extras chosen by that type, adds a CreateEventFragment to contentFrame
 * unless the fragment manager already holds one, and then builds a CreateEventPresenterImpl around
 * the fragment. The presenter is rebuilt on each onCreate, including when the fragment is
 * restored, and it registers itself with the fragment.
 */
package com.sys.memoir.createvent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sys.memoir.R;
import com.sys.memoir.activity.BaseActivity;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.util.FragmentUtils;

/**
 * Description
 * 创建、编辑记忆标识的容器
 */
public class CreateEventActivity extends BaseActivity {

    /**
     * Custom title view inside the toolbar; the toolbar's own title is blanked so that only this
     * view shows a title.
     */
    private TextView titleView;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        titleView = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * onCreate reads eventInfoBean only when eventType is 1, so the type passed here and this
     * extra must agree, and the key strings must match those in onCreate.
     */
    public static void startWithInfo(Context context, int createType, EventInfo info) {
        Intent intent = new Intent(context, CreateEventActivity.class);
        intent.putExtra("eventType", createType);
        intent.putExtra("eventInfoBean", info);
        context.startActivity(intent);
    }

    public static void startWithPersonId(Context context, int createType, String personId) {
        Intent intent = new Intent(context, CreateEventActivity.class);
        intent.putExtra("eventType", createType);
        intent.putExtra("personId", personId);
        context.startActivity(intent);
    }

    public static void startWithEvent(Context context, int createType, String eventId, String titleText) {
        Intent intent = new Intent(context, CreateEventActivity.class);
        intent.putExtra("eventType", createType);
        intent.putExtra("event_title", titleText);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_activity);

        setupToolbar();

        Intent intent = getIntent();
        // A missing extra gives -1, and a type other than 0, 1 or 2 reads none of the extras.
        int createType = intent.getIntExtra("eventType", -1);
        String personId = null;
        String eventId = null;
        String titleText = null;
        EventInfo info = null;
        if (createType == 0) {
            personId = intent.getStringExtra("personId");
        } else if (createType == 1) {
            info = intent.getParcelableExtra("eventInfoBean");
        } else if (createType == 2) {
            eventId = intent.getStringExtra("eventId");
            titleText = intent.getStringExtra("event_title");
        }

        // After recreation the fragment manager restores the earlier fragment in contentFrame, so
        // it is reused instead of a second copy being added.
        CreateEventFragment createEventFragment = (CreateEventFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);

        if (createEventFragment == null) {
            if (createType == 0) {
                createEventFragment = CreateEventFragment.newInstanceForPerson(createType, personId);
            } else if (createType == 1) {
                createEventFragment = CreateEventFragment.newInstance(createType, info);
            } else if (createType == 2) {
                createEventFragment = CreateEventFragment.newInstanceForEvent(createType, eventId, titleText);
            }
            FragmentUtils.addFragment(getSupportFragmentManager(), createEventFragment, R.id.contentFrame);
        }

        // Create the presenter
        new CreateEventPresenterImpl(createEventFragment);
    }
}
