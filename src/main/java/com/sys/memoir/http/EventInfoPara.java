/*
 * Request body carrying the eventId whose details are fetched.
 */
package com.sys.memoir.http;

public class EventInfoPara
{
    public EventInfoPara(String eventId)
    {
        this.eventId = eventId;
    }
    public String eventId;
}
