package com.sys.memoir;

/**
 * Single entry point; views start the presenter's work through start.
 */
public interface BasePresenter {

    void start();

}
