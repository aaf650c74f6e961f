/*
 * Untyped form of the response holder: both data and msg are plain Object.
 */
package com.sys.memoir.data.bean;

public class HttpResult {

    public Object data;
    public Object msg;
    public int errorCode;
    public boolean success;
}
