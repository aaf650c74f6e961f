/*
 * Turns each view request into a repository call and passes the result back to the view. It keeps
 * the token and personId given at construction. Timeline and deletion calls use their arguments
 * directly. Refresh and load-more copy the paging values into fields, which loadEvents then reads.
 * Every error callback goes to view.onLoadError.
 */
package com.sys.memoir.eventlists;

import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.TimeLineData;
import com.sys.memoir.data.net.PersonEventSource;
import com.sys.memoir.data.net.PersonEventSourceProxy;

import java.util.List;

public class EventListsPresenter implements EventListsContract.Presenter {
    private final PersonEventSourceProxy repository;
    private final EventListsContract.View view;
    private String token;
    private String personId;
    /**
     * These stay 0 until refreshEvents or loadMoreEvents stores values. Only loadEvents reads them.
     */
    private int page;
    private int offset;
    private int pageSize;

    public EventListsPresenter(String token, String personId,
                               PersonEventSourceProxy repository, EventListsContract.View view) {
        this.token = token;
        this.personId = personId;
        this.repository = repository;
        this.view = view;

        // The presenter registers itself during construction, so the view already has it before
        // onCreateView asks for data.
        this.view.setPresenter(this);
    }

    private void loadEvents() {
        // showEvents decides replace or append from the view's own offset; this class does not
        // pass its stored offset back.
        repository.getPersonEvents(token, personId, page, offset, pageSize, new PersonEventSource.PersonEventListCallback() {
            @Override
            public void onPersonEventsLoaded(List<PersonEventList> results) {
                view.showEvents(results);
            }

            @Override
            public void onError(Throwable e) {
                view.onLoadError(e);
            }
        });
    }

    @Override
    public void start() {

    }

    /**
     * Same as loadMoreEvents: it stores the paging values and calls loadEvents, which reads the fields.
     */
    @Override
    public void refreshEvents(int page, int offset, int pageSize) {
        this.page = page;
        this.offset = offset;
        this.pageSize = pageSize;

        loadEvents();
    }

    @Override
    public void deleteEvent(String eventId, final int position) {
        repository.deleteEvent(token, eventId, new PersonEventSource.DeleteEventCallback() {
            @Override
            public void onResult(HttpResult result) {
                // position is passed through unchanged, so the view removes the row that was
                // long-clicked.
                view.showResult(result, position);

            }

            @Override
            public void onError(Throwable e) {
                view.onLoadError(e);
            }
        });
    }

    @Override
    public void loadMoreEvents(int page, int offset, int pageSize) {
        this.page = page;
        this.offset = offset;
        this.pageSize = pageSize;

        loadEvents();
    }

    @Override
    public void loadTimeLine(int page, int offset, int pageSize) {
        // The stored paging fields are left untouched, so a later loadEvents still uses the values
        // from the last refresh or load-more.
        repository.getTimeLine(token, personId, page, offset, pageSize, new PersonEventSource.TimeLineCallback() {
            @Override
            public void onTimeLineLoaded(TimeLineData timeLine) {
                view.showTimeLine(timeLine);

            }

            @Override
            public void onError(Throwable e) {
                view.onLoadError(e);

            }
        });
    }
}
