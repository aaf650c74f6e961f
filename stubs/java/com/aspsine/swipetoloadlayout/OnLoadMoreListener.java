/*
 * Stand-in for com.aspsine.swipetoloadlayout.OnLoadMoreListener (Aspsine's SwipeToLoadLayout 1.0.x, which no
 * registry serves): called when the list reaches its end or the user pulls it up, to load the next page.
 */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
