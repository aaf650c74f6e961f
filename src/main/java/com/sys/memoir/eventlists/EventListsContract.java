package com.sys.memoir.eventlists;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.TimeLineData;

import java.util.List;

/**
 * Pairs the event list view with its presenter. View receives data and results; Presenter loads
 * and changes events.
 */
public interface EventListsContract {

    interface View extends BaseView<Presenter> {

        void showEvents(List<PersonEventList> eventLists);

        void showTimeLine(TimeLineData timeLineData);

        void showResult(HttpResult result, int position);
    }

    interface Presenter extends BasePresenter {
        void refreshEvents(int page, int offset, int pageSize);

        void loadTimeLine(int page, int offset, int pageSize);

        void loadMoreEvents(int page, int offset, int pageSize);

        /**
         * The position goes along with eventId, and showResult takes one too.
         */
        void deleteEvent(String eventId, int position);
    }
}
