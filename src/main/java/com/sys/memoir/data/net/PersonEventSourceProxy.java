/*
 * Forwards person event calls to one wrapped PersonEventSource, with getInstance creating that
 * wrapper once and handing the same object to every later caller. Each method calls the source
 * with the caller's arguments and a new callback whose methods pass the result or the error on
 * untouched, so the caller sees exactly what the source reports.
 */
package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.TimeLineData;

import java.util.List;

public class PersonEventSourceProxy implements PersonEventSource {


    private static PersonEventSourceProxy instance = null;

    private final PersonEventSource source;

    private PersonEventSourceProxy(PersonEventSource source) {
        this.source = source;
    }

    /**
     * Later calls return the first instance, so a different source passed then is never used.
     */
    public static PersonEventSourceProxy getInstance(PersonEventSource source) {
        if (instance == null) {
            instance = new PersonEventSourceProxy(source);
        }
        return instance;
    }

    @Override
    public void getPersonEvents(String token, String personId, int isPlat, int pageNo,
                                int pageSize, PersonEventListCallback callback) {
        // The list reaches the caller as the source built it; any filtering happens in the source,
        // not here.
        source.getPersonEvents(token, personId, isPlat, pageNo, pageSize, new PersonEventListCallback() {
            @Override
            public void onPersonEventsLoaded(List<PersonEventList> personEvents) {
                callback.onPersonEventsLoaded(personEvents);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getTimeLine(String token, String personId, int isPlat, int pageNo,
                            int pageSize, TimeLineCallback callback) {
        // The combined TimeLineData is relayed as one object; the proxy does not split it into
        // person info and events.
        source.getTimeLine(token, personId, isPlat, pageNo, pageSize, new TimeLineCallback() {
            @Override
            public void onTimeLineLoaded(TimeLineData data) {
                callback.onTimeLineLoaded(data);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void deleteEvent(String token, String eventId, DeleteEventCallback callback) {
        // Results and errors are relayed one to one, as for getPersonEvents.
        source.deleteEvent(token, eventId, new DeleteEventCallback() {
            @Override
            public void onResult(HttpResult httpResult) {
                callback.onResult(httpResult);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }
}
