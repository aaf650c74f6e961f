package com.sys.memoir.http;

/**
 * Shared by auth/register and user/bandingPhone, so a field rename affects both requests.
 */
public class RegisterPara
{
    public RegisterPara(String username, String password, String smscode)
    {
        this.username = username;
        this.password = password;
        this.smscode = smscode;
    }
    public String username;
    public String password;
    public String smscode;
}
