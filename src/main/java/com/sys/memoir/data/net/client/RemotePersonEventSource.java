/*
 * Implements PersonEventSource against the shared service from RxHelper.getDefault. The event list
 * request is unwrapped by handResult, flattened into single events, filtered, and gathered back
 * into one list; getPersonEvents delivers that list alone, while getTimeLine zips it with a
 * separate person info request into one TimeLineData. deleteEvent is a plain request that reports
 * on the main thread. The same filter is written out in both list paths, so a change to which
 * events are kept has to be made in both.
 */
package com.sys.memoir.data.net.client;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.data.bean.TimeLineData;
import com.sys.memoir.data.net.PersonEventSource;
import com.sys.memoir.http.DeleteEventPara;
import com.sys.memoir.http.EventListByPersonIdPara;
import com.sys.memoir.http.GetPersonInfoPara;
import com.sys.memoir.http.MemoirService;
import com.sys.memoir.http.RxHelper;

import java.util.List;

public class RemotePersonEventSource implements PersonEventSource {


    private static RemotePersonEventSource instance;

    private RemotePersonEventSource() {

    }

    /**
     * Returns one shared instance; the class keeps no state besides it.
     */
    public static RemotePersonEventSource getInstance() {
        if (instance == null) {
            instance = new RemotePersonEventSource();
        }
        return instance;
    }


    @Override
    public void getPersonEvents(String token, String personId, int isPlat, int pageNo,
                                int pageSize, PersonEventListCallback callback) {
        // The bare token gets the Bearer prefix, and person id, isPlat, page number and page size
        // go in EventListByPersonIdPara.
        RxHelper.getDefault().getEventListByPersonId("Bearer "+ token,
                new EventListByPersonIdPara(personId, isPlat, pageNo, pageSize))
                .compose(RxHelper.<List<PersonEventList>>handResult())
                .flatMapIterable(new Function<List<PersonEventList>, Iterable<PersonEventList>>() {
                    @Override
                    public Iterable<PersonEventList> apply(List<PersonEventList> personEvents)
                            throws Exception {
                        // Emitting the list's events one at a time lets filter test each; toList
                        // later rebuilds a list in the same order.
                        return personEvents;
                    }
                })
                .filter(new Predicate<PersonEventList>() {
                    @Override
                    public boolean test(PersonEventList personEvent) throws Exception {
                        // An event is dropped only when its eventType is 2 and its resource is
                        // null. Example: types 1 with null resource, 2 with null resource and 2
                        // with a resource keep the first and third.
                        return personEvent.eventType != 2 || personEvent.resource != null;
                    }
                })
                .toList()
                .subscribe(
                        new Consumer<List<PersonEventList>>() {
                            @Override
                            public void accept(List<PersonEventList> personEvents) throws Exception {
                                // toList emits once when the stream completes, so an empty or
                                // fully filtered page still arrives here as an empty list rather
                                // than no call.
                                callback.onPersonEventsLoaded(personEvents);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        });
    }

    @Override
    public void getTimeLine(String token, String personId, int isPlat, int pageNo,
                            int pageSize, TimeLineCallback callback) {
        MemoirService service = RxHelper.getDefault();

        // zip pairs the first PersonInfo with the single filtered event list and emits one
        // TimeLineData once both have arrived; if either request fails, the error reaches onError
        // and no timeline is delivered.
        Observable.zip(service.getPersonInfo(new GetPersonInfoPara(personId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                service.getEventListByPersonId("Bearer "+ token,
                        new EventListByPersonIdPara(personId, isPlat, pageNo, pageSize))
                        .compose(RxHelper.<List<PersonEventList>>handResult())
                        .flatMapIterable(new Function<List<PersonEventList>, Iterable<PersonEventList>>() {
                            @Override
                            public Iterable<PersonEventList> apply(List<PersonEventList> personEvents)
                                    throws Exception {
                                return personEvents;
                            }
                        })
                        .filter(new Predicate<PersonEventList>() {
                            @Override
                            public boolean test(PersonEventList personEvent) throws Exception {
                                // Same rule as in getPersonEvents, so the timeline holds the same
                                // events as the plain list for equal arguments.
                                return personEvent.eventType != 2 || personEvent.resource != null;
                            }
                        })
                        .toList()
                        .toObservable(),
                new BiFunction<PersonInfo, List<PersonEventList>, TimeLineData>() {
                    @Override
                    public TimeLineData apply(PersonInfo personInfo, List<PersonEventList> personEvents) throws Exception {
                        // Person info and events are stored together, with the events already
                        // filtered.
                        return new TimeLineData(personInfo, personEvents);
                    }
                }).subscribe(new Consumer<TimeLineData>() {
            @Override
            public void accept(TimeLineData data) throws Exception {
                // zip emits on the thread of whichever source supplies the second item of the
                // pair: the main thread if person info arrives last, otherwise wherever the
                // handResult stream delivers.
                callback.onTimeLineLoaded(data);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                callback.onError(throwable);
            }
        });

    }

    @Override
    public void deleteEvent(String token, String eventId, DeleteEventCallback callback) {
        // Same as RemoteEventSource.deleteEvent: bare token in, result delivered on the main thread.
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
