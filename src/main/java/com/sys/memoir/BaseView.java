package com.sys.memoir;

/**
 * View side of a contract; T is the presenter handed to setPresenter.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

    void onLoadError(Throwable tr);
}
