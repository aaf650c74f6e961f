/*
 * Implements EventSource by issuing requests through the shared service from RxHelper.getDefault
 * and turning each RxJava result into a callback. Each request is subscribed on the IO scheduler
 * and observed on the Android main thread, so callers get onEventInfoLoaded, onResult or onError
 * where they can update the UI.
 */
package com.sys.memoir.data.net.client;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.net.EventSource;
import com.sys.memoir.http.DeleteEventPara;
import com.sys.memoir.http.EventInfoPara;
import com.sys.memoir.http.RxHelper;

public class RemoteEventSource implements EventSource {


    private static RemoteEventSource instance;

    private RemoteEventSource() {

    }

    /**
     * The class holds no fields besides this one, so every caller gets the same stateless object.
     */
    public static RemoteEventSource getInstance() {
        if (instance == null) {
            instance = new RemoteEventSource();
        }
        return instance;
    }


    @Override
    public void getEventInfo(String eventId, EventInfoCallback callback) {
        // Event info needs no token: only the event id is wrapped in EventInfoPara.
        RxHelper.getDefault().getEventInfo(new EventInfoPara(eventId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<EventInfo>() {
                            @Override
                            public void accept(EventInfo eventInfo) throws Exception {
                                callback.onEventInfoLoaded(eventInfo);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        }
                );
    }

    @Override
    public void deleteEvent(String token, String eventId, EventDeleteCallback callback) {
        // The caller passes the bare token and the Bearer scheme is prepended here, so token abc
        // is sent as Bearer abc; the event id goes in DeleteEventPara.
        RxHelper.getDefault().deleteEvent("Bearer "+ token, new DeleteEventPara(eventId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<HttpResult>() {
                            @Override
                            public void accept(HttpResult httpResult) throws Exception {
                                callback.onResult(httpResult);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        }
                );

    }

}
