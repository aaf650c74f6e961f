package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;

/**
 * Async event access. Both callbacks have only a result method, with no separate error method.
 */
public interface EventSource {

    interface EventInfoCallback {
        void onEventInfoLoaded(EventInfo eventInfo);
    }

    interface EventDeleteCallback {
        void onResult(HttpResult httpResult);
    }

    void getEventInfo2(String eventId, EventSource.EventInfoCallback callback);
    void deleteEvent2(String token, String eventId, EventSource.EventDeleteCallback callback);

}
