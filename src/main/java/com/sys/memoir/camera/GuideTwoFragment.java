/*
 * Second guide page: it inflates a fixed layout and has no logic; the pager that holds it attaches
 * the view, hence attachToRoot false.
 */
package com.sys.memoir.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.memoir.R;

/**
 * 引导页第二页
 */
public class GuideTwoFragment extends Fragment {

    public GuideTwoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_two, container, false);
    }
}
