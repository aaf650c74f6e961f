/*
 * Request body naming the person whose memoir is deleted, sent as personId.
 */
package com.sys.memoir.http;

public class DeleteMemoirPara
{
    public DeleteMemoirPara(String personId)
    {
        this.personId = personId;
    }

    public String personId;
}
