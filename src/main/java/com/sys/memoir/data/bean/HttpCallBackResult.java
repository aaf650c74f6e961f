/*
 * Generic response holder; T fixes the type of data at compile time.
 */
package com.sys.memoir.data.bean;

public class HttpCallBackResult<T> {
    public T data;
    public String msg;
    public int errorCode;
    public boolean success;
}
