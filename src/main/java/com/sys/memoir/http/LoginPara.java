/*
 * Login request body with two forms: one constructor sets the WeChat code and client type, the
 * other sets username and password. Whichever pair a constructor does not set stays null, or zero
 * for clientType.
 */
package com.sys.memoir.http;

public class LoginPara
{
    public LoginPara(String codeFromWeixin, int clientType)
    {
        this.codeFromWeixin = codeFromWeixin;
        this.clientType = clientType;
    }

    public LoginPara(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    String username;
    String password;

    String codeFromWeixin;
    int clientType;
}
