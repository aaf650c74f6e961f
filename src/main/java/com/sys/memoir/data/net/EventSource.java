package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;

/**
 * Async event access. Both callbacks get a result, or a failed request through onError.
 */
public interface EventSource {

    interface EventInfoCallback {
        void onEventInfoLoaded(EventInfo eventInfo);

        void onError(Throwable error);
    }

    interface EventDeleteCallback {
        void onResult(HttpResult httpResult);

        void onError(Throwable error);
    }

    void getEventInfo(String eventId, EventSource.EventInfoCallback callback);
    void deleteEvent(String token, String eventId, EventSource.EventDeleteCallback callback);

}
