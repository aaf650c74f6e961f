/*
 * Declares the two sides of the event detail screen: a view that shows a loaded event or a delete
 * result, and a presenter that can delete the event.
 */
package com.sys.memoir.eventinfo;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;
import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;

public interface EventInfoContract {

    interface View extends BaseView<Presenter> {

        void showEvent(EventInfo eventInfo);

        void showDeleteResult(HttpResult result);
    }

    interface Presenter extends BasePresenter {

        void deleteEvent();
    }
}
