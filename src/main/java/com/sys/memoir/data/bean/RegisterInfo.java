/*
 * Holds a registration result; its DataBean has the same fields as the login one, except
 * haveUnionId.
 */
package com.sys.memoir.data.bean;

public class RegisterInfo {

    public boolean success;
    public DataBean data;
    public String msg;
    public int errorCode;

    public static class DataBean {

        public Object authorities;
        public int isValid;
        public Object email;
        public Object nickname;
        public String phone;
        public String lastLoginTime;
        public String token;
        public String username;
        public String registerTime;
    }
}
