/*
 * Request body for the logged-in password change, carrying the new and the old password.
 */
package com.sys.memoir.http;

public class UpdatePassWordLoginEd
{
    public UpdatePassWordLoginEd(String newPassWord, String oldPassWord)
    {
        this.newPassWord = newPassWord;
        this.oldPassWord = oldPassWord;
    }

    public String newPassWord;
    public String oldPassWord;
}
