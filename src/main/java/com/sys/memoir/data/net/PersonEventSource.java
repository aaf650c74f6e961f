/*
 * Declares the person event operations, each asynchronous: a page of one person's events, a
 * timeline that also carries that person's info, and deleting an event by id.
 */
package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.TimeLineData;

import java.util.List;

/**
 * Person event lists, the timeline and event deletes. All three report failed requests through
 * onError.
 */
public interface PersonEventSource {

    interface PersonEventListCallback {
        void onPersonEventsLoaded(List<PersonEventList> personEvents);

        void onError(Throwable error);
    }

    interface TimeLineCallback {
        void onTimeLineLoaded(TimeLineData data);

        void onError(Throwable error);
    }

    interface DeleteEventCallback {
        void onResult(HttpResult httpResult);

        void onError(Throwable error);
    }

    /**
     * isPlat, pageNo and pageSize are passed through to the request as given;
     * RemotePersonEventSource uses the same values for both the event list and the timeline.
     */
    void getPersonEvents(String token, String personId, int isPlat, int pageNo,
                         int pageSize, PersonEventSource.PersonEventListCallback callback);

    void getTimeLine(String token, String personId, int isPlat, int pageNo,
                         int pageSize, PersonEventSource.TimeLineCallback callback);

    void deleteEvent(String token, String eventId, PersonEventSource
            .DeleteEventCallback callback);

}
