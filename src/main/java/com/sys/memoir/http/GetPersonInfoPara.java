/*
 * Request body with the personId to look up; Gson serializes the package-private field too.
 */
package com.sys.memoir.http;

public class GetPersonInfoPara
{
    public GetPersonInfoPara(String personId)
    {
        this.personId = personId;
    }

    String personId;
}
