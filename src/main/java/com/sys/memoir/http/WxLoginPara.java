/*
 * Holder for a WeChat login code alone, without the client type that LoginPara carries.
 */
package com.sys.memoir.http;

/**
 * 登录时所需的code
 */

public class WxLoginPara
{
    public String codeFromWeixin;
}
