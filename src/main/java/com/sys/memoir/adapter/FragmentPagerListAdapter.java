package com.sys.memoir.adapter;

import android.support.v4.b.q;
import android.support.v4.b.v;
import android.support.v4.b.z;

import java.util.List;

/**
 * Keeps the caller's list, not a copy; positions index it directly and the count is its size.
 */
public class FragmentPagerListAdapter extends z {

    private List<q> fragments;

    public FragmentPagerListAdapter(v fm, List<q> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public q a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
