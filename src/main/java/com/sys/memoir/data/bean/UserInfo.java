/*
 * Holds a user-info result whose DataBean adds userId to the login fields; here token is an Object
 * and nickname a String.
 */
package com.sys.memoir.data.bean;

public class UserInfo {

    public boolean success;
    public DataBean data;
    public Object msg;
    public int errorCode;

    public static class DataBean {

        public Object authorities;
        public int isValid;
        public Object email;
        public String nickname;
        public String phone;
        public String lastLoginTime;
        public Object token;
        public String username;
        public String haveUnionId;
        public String userId;
        public String registerTime;
    }
}
