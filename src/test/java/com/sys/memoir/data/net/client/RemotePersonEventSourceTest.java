package com.sys.memoir.data.net.client;

import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.PersonEventList;
import com.sys.memoir.data.bean.TimeLineData;
import com.sys.memoir.data.net.PersonEventSource;
import com.sys.memoir.data.net.PersonEventSourceProxy;
import com.sys.memoir.http.NetTestBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemotePersonEventSourceTest extends NetTestBase {

    private final PersonEventSource source =
            PersonEventSourceProxy.getInstance(RemotePersonEventSource.getInstance());

    @Test
    public void timelineHoldsThePersonAndItsEvents() throws Exception {
        String personId = addPerson("李", "华", "1950-03-07");
        addEvent(personId, "参军", "1970-05-01");
        addEvent(personId, "上学", "1957-09-01");
        AtomicReference<TimeLineData> timeline = new AtomicReference<>();
        // As EventListsFragment asks: isPlat 1, page 0, 20 a page.
        source.getTimeLine(token, personId, 1, 0, 20, new PersonEventSource.TimeLineCallback() {
            @Override
            public void onTimeLineLoaded(TimeLineData data) {
                timeline.set(data);
            }

            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        TimeLineData data = await(timeline);

        assertEquals("李", data.personInfo.data.surname);
        assertEquals(4, data.personInfo.data.birthDateType);
        Set<String> titles = new HashSet<>();
        for (PersonEventList event : data.lists) {
            assertEquals(personId, event.personId);
            titles.add(event.eventTitle);
        }
        assertEquals(new HashSet<>(Arrays.asList("参军", "上学")), titles);
    }

    @Test
    public void deletedEventLeavesThePersonsEvents() throws Exception {
        String personId = addPerson("陈", "静", "1952-01-20");
        String eventId = addEvent(personId, "退休", "2012-01-01");
        AtomicReference<HttpResult> result = new AtomicReference<>();
        source.deleteEvent3(token, eventId, result::set);
        assertTrue(await(result).success);

        AtomicReference<List<PersonEventList>> events = new AtomicReference<>();
        source.getPersonEvents(token, personId, 1, 0, 20, new PersonEventSource.PersonEventListCallback() {
            @Override
            public void onPersonEventsLoaded(List<PersonEventList> list) {
                events.set(list);
            }

            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        assertTrue(await(events).isEmpty());
    }
}
