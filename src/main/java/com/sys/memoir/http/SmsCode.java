/*
 * Request body for sendSmsCode: the username and an SMS captcha type string, both sent as given.
 */
package com.sys.memoir.http;

public class SmsCode
{
    public String username;
    public String smsCaptchaType;
    public SmsCode(String username, String smsCaptchaType)
    {
        this.username = username;
        this.smsCaptchaType = smsCaptchaType;
    }
}
