package com.sys.memoir;

/**
 * Single entry point; callers start the presenter's work through start.
 */
public interface BasePresenter {

    void start();

}
