/*
 * Holds a response whose data carries an upload token and an upload key.
 */
package com.sys.memoir.data.bean;

public class QNToken {

    public DataBean data;
    public String msg;
    public int errorCode;
    public boolean success;

    public static class DataBean {

        public String uploadToken;
        public String uploadKey;
    }
}
