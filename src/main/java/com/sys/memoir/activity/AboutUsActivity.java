/*
 * Shows the about screen: a toolbar with a back arrow, the installed version name read from the
 * package manager, and two rows. One row shares a link to the app through WeChat into a chat
 * session, with the launcher icon as the thumbnail. The other row opens the feedback screen. The
 * toolbar's home arrow goes back.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sys.memoir.R;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The toolbar's own title is blanked so that only the custom title TextView shows the
        // screen name.
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.my_toolbar_title)).setText("关于岁月回想录");
        toolbar.setNavigationIcon(R.drawable.navigation_icon);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        findViewById(R.id.recommend_friends).setOnClickListener(this);
        findViewById(R.id.advice_to_us).setOnClickListener(this);
        PackageManager manager = this.getPackageManager();
        try {
            // If the package lookup fails, the version TextView keeps whatever text the layout
            // gives it and the stack trace is printed.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            String version = info.versionName;
            ((TextView) findViewById(R.id.version_code)).setText("版本:" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recommend_friends:
                // The dialog is dismissed whatever shareWebpage returns; when WeChat is missing it
                // has already shown its message.
                progressDialog.show();
                // The launcher icon is decoded and turned into bytes by CommonUtils, with the
                // argument 32, to serve as the shared page's thumbnail.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                byte[] thumbData = CommonUtils.bitmapToByteArray(bmp, 32);
                WXEntryActivity instance = new WXEntryActivity();
                // The share goes to WeChat's chat-session scene, and both the title and the
                // description are the app name.
                instance.shareWebpage("https://www.share.example/", getResources().getString(R.string.app_name),
                        getResources().getString(R.string.app_name),
                        thumbData, SendMessageToWX.Req.WXSceneSession, 3);
                dismissProgressDialog();
                break;

            case R.id.advice_to_us:
                startActivity(new Intent(this, GiveUsOpinionActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones this screen does not handle.
        return true;
    }
}
