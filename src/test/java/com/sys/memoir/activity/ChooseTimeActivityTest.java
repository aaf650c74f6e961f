package com.sys.memoir.activity;

import com.sys.memoir.R;
import com.sys.memoir.eventlists.EventListsActivity;
import com.sys.memoir.eventlists.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChooseTimeActivityTest {

    @Test
    public void theAddedEventCarriesItsDateAsTheTimeScreenWritesItAndNoResourcesWithoutMedia() throws Exception {
        Timeline t = new Timeline();
        EventListsActivity timeline = t.open();
        String[][] cases = {{"1", "1960", "eventDecade", "1960"}, {"2", "1968", "eventYear", "1968"},
                {"3", "1968", "05", "eventMonth", "196805"}};
        for (String[] c : cases) {
            t.host.click(R.id.fab);
            Timeline.write(t.host, "事" + c[0], "经过");
            Timeline.chooseDate(t.host, Integer.parseInt(c[0]), Arrays.copyOfRange(c, 1, c.length - 2));
            t.host.tap(R.id.complete);
            t.host.waitFor("the timeline", () -> t.host.top() == timeline && Timeline.row(timeline, "事" + c[0]) != null);
            assertEquals("{\"personId\":\"" + t.personId + "\",\"eventDateType\":" + c[0] + ",\"" + c[c.length - 2]
                    + "\":\"" + c[c.length - 1] + "\",\"eventTitle\":\"事" + c[0] + "\",\"eventContent\":\"经过\"}",
                    t.host.server.lastRequest("event/addEvent").toString());
        }
    }
}
