/*
 * Last guide page: it inflates its layout and wires the enter button. The button's handler checks
 * which activity hosts the page to decide whether to open login before finishing the host.
 */
package com.sys.memoir.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.memoir.R;
import com.sys.memoir.activity.GuideActivity;
import com.sys.memoir.activity.LoginActivity;

/**
 * 引导页最后一页：它的按钮是引导页唯一的出口。
 */
public class GuideThreeFragment extends Fragment implements View.OnClickListener {

    public GuideThreeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_three, container, false);
        view.findViewById(R.id.guide_enter_btn).setOnClickListener(this);
        return view;
    }

    /**
     * From the first-start guide the button leads on to login, since SplashActivity has already
     * finished. Shown again from the settings (UserGuidanceActivity), it only closes the guide.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.guide_enter_btn:
                if (getActivity() instanceof GuideActivity) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                // Runs for both hosts, after any login start, so the guide screen is finished
                // either way.
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
