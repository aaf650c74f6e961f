/*
 * Request body holding the id of the event to delete, sent as eventId.
 */
package com.sys.memoir.http;

public class DeleteEventPara
{
    public DeleteEventPara(String eventId)
    {
        this.eventId = eventId;
    }
    public String eventId;
}
