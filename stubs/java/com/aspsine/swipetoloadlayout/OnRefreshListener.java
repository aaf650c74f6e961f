/*
 * Stand-in for com.aspsine.swipetoloadlayout.OnRefreshListener (Aspsine's SwipeToLoadLayout 1.0.x, which no
 * registry serves): called when the user pulls the list down to refresh it.
 */
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
