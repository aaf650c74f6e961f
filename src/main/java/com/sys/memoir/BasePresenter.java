package com.sys.memoir;

/**
 * Single entry point; callers start the presenter's work through onAction.
 */
public interface BasePresenter {

    void onAction();

}
