/*
 * Connects the event detail view to the event source. start fetches the event by id, deleteEvent
 * deletes it with the authorization token, and each hands the callback result to the view. Both
 * error paths report through the view's onLoadError.
 */
package com.sys.memoir.eventinfo;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.net.EventSource;
import com.sys.memoir.data.net.EventSourceProxy;

public class EventInfoPresenter implements EventInfoContract.Presenter {

    private final EventInfoContract.View view;
    private final EventSourceProxy repository;
    private String authorization;
    private String eventId;

    public EventInfoPresenter(String authorization, String eventId,
                              EventInfoContract.View view, EventSourceProxy repository) {
        this.view = view;
        this.repository = repository;
        this.authorization = authorization;
        this.eventId = eventId;
        // Registers itself on the view, so constructing the presenter is enough to wire the two
        // together.
        view.setPresenter(this);
    }

    private void requestEventInfo() {
        // Fetching uses only the event id; the authorization token is sent only when deleting.
        repository.getEventInfo(eventId, new EventSource.EventInfoCallback() {
            @Override
            public void onEventInfoLoaded(EventInfo eventInfo) {
                view.showEvent(eventInfo);
            }

            @Override
            public void onError(Throwable e) {
                view.onLoadError(e);
            }
        });
    }

    private void requestDelete() {
        repository.deleteEvent(authorization, eventId, new EventSource.EventDeleteCallback() {
            @Override
            public void onResult(HttpResult result) {
                view.showDeleteResult(result);
            }

            @Override
            public void onError(Throwable e) {
                view.onLoadError(e);
            }
        });
    }

    @Override
    public void start() {
        requestEventInfo();
    }

    @Override
    public void deleteEvent() {
        requestDelete();
    }
}
