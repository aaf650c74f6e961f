/*
 * Request body for the password update that needs no token: username, new password and SMS code.
 */
package com.sys.memoir.http;

public class UpdatePassWord
{

    public UpdatePassWord(String username, String password, String smscode)
    {
        this.username = username;
        this.password = password;
        this.smscode = smscode;
    }
    public String username;
    public String password;
    public String smscode;

}
