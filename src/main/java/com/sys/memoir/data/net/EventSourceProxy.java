/*
 * Wraps one EventSource behind a process-wide instance and forwards both calls to it, relaying
 * each result or error through a fresh callback to the caller's own. Callers obtain it with
 * getInstance and then use it as any EventSource.
 */
package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;

/**
 * 一个静态代理（代理模式），把调用直接转发给被代理的数据源
 */

public class EventSourceProxy implements EventSource {


    private static EventSourceProxy instance = null;

    private final EventSource source;
    private EventSourceProxy(EventSource source) {
        this.source = source;
    }

    /**
     * Only the first call's source is kept; later calls return that same instance and their
     * argument has no effect.
     */
    public static EventSourceProxy getInstance(EventSource source) {
        if (instance == null) {
            instance = new EventSourceProxy(source);
        }
        return instance;
    }

    @Override
    public void getEventInfo(String eventId, EventInfoCallback callback) {
        // Each event from the source is passed straight on, unchanged.
        source.getEventInfo(eventId, new EventInfoCallback() {
            @Override
            public void onEventInfoLoaded(EventInfo eventInfo) {
                callback.onEventInfoLoaded(eventInfo);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void deleteEvent(String token, String eventId, EventDeleteCallback callback) {
        source.deleteEvent(token, eventId, new EventDeleteCallback() {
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
