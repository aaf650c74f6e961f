/*
 * Request body for one page of a person's events: the person id, an isPlat flag passed through as
 * given, and the page number and page size.
 */
package com.sys.memoir.http;

public class EventListByPersonIdPara
{
    public EventListByPersonIdPara(String personId, int isPlat, int pageNo, int pageSize)
    {
        this.personId = personId;
        this.isPlat = isPlat;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public String personId;
    public int isPlat;
    public int pageNo;
    public int pageSize;

}
