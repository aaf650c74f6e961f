package com.sys.memoir;

/**
 * Result callback pair; T is the type handed to onSuccess.
 */
public interface BaseView<T> {

    void onSuccess(T data);

    void onError(Throwable th);
}
