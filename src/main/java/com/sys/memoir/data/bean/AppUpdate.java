/*
 * Holds an update-check result: a success flag, error code, message and a data part with a url and
 * a versionCode.
 */
package com.sys.memoir.data.bean;

public class AppUpdate {

    public DataBean data;
    public Object msg;
    public int errorCode;
    public boolean success;

    public static class DataBean {

        public String url;
        public int versionCode;
        public String createTime;
        public String versionId;
    }

}
