/*
 * Holds a login result and, in DataBean, the account fields, including a token string.
 */
package com.sys.memoir.data.bean;

public class LoginInfo {

    public boolean success;
    public DataBean data;
    public String msg;
    public int errorCode;

    public static class DataBean {

        /**
         * authorities, email and nickname are typed Object, so users must cast them.
         */
        public Object authorities;
        public int isValid;
        public Object email;
        public Object nickname;
        public String phone;
        public String lastLoginTime;
        public String token;
        public String username;
        public String haveUnionId;
        public String registerTime;
    }
}
