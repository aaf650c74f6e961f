package com.sys.memoir.customview;

import android.widget.TextView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.activity.CharacterInformationActivity;
import com.sys.memoir.activity.ChooseTimeActivity;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.main.MainActivity;
import com.sys.memoir.main.MemoirSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.sys.memoir.main.MemoirSteps.offered;
import static com.sys.memoir.main.MemoirSteps.shown;
import static com.sys.memoir.main.MemoirSteps.turn;
import static com.sys.memoir.main.MemoirSteps.wheel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatePickersTest {

    private static String[] labels(String placeholder, int from, int to, String unit) {
        String[] labels = new String[to - from + 2];
        labels[0] = placeholder;
        for (int i = 1; i < labels.length; i++) {
            labels[i] = String.format("%02d", from + i - 1) + unit;
        }
        return labels;
    }

    private static String[] shownYmd() {
        return new String[]{shown(wheel(R.id.np_year)), shown(wheel(R.id.np_month)), shown(wheel(R.id.np_day))};
    }

    @Test
    public void theBirthdayWheelsOfferYearsFrom1800UpToTodayAndMonthsAndDaysCappedAtToday() {
        AppHost host = AppHost.signedIn();
        MainActivity main = host.top(MainActivity.class);
        host.waitFor("the add card", () -> main.findViewById(R.id.memoirs_footer_item_cardView) != null);
        main.findViewById(R.id.memoirs_footer_item_cardView).performClick();
        host.top().findViewById(R.id.birthday).performClick();
        host.settle();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        String[] years = offered(wheel(R.id.np_year));
        assertEquals(year - 1800 + 2, years.length);
        assertEquals(year + "年", years[1]);
        assertEquals("1800年", years[years.length - 1]);
        assertArrayEquals(new String[]{"选择月"}, offered(wheel(R.id.np_month)));

        turn(wheel(R.id.np_year), year + "年");
        assertArrayEquals(labels("选择月", 1, month, "月"), offered(wheel(R.id.np_month)));
        turn(wheel(R.id.np_month), String.format("%02d月", month));
        assertArrayEquals(labels("选择日", 1, today.get(Calendar.DATE), "日"), offered(wheel(R.id.np_day)));
        turn(wheel(R.id.np_year), "2000年");
        assertArrayEquals(labels("选择月", 1, 12, "月"), offered(wheel(R.id.np_month)));
        turn(wheel(R.id.np_month), "02月");
        assertEquals("29日", offered(wheel(R.id.np_day))[29]);
        turn(wheel(R.id.np_year), "1900年");
        assertEquals(29, offered(wheel(R.id.np_day)).length);
    }

    @Test
    public void reopeningTheBirthdayPickerPreselectsTheStoredDateJanuaryIncluded() throws Exception {
        AppHost host = AppHost.signedIn();
        MemoirSteps.addPerson(new JSONObject().put("surname", "冯").put("name", "友兰")
                .put("birthDateType", 4).put("birthday", "1950-01-31"));
        CharacterInformationActivity edit = MemoirSteps.editScreen(host, "冯友兰的回想录");
        edit.findViewById(R.id.birthday).performClick();
        host.settle();
        assertArrayEquals(new String[]{"1950年", "01月", "31日"}, shownYmd());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        host.settle();
        assertEquals("1950年01月31日", ((TextView) edit.findViewById(R.id.hero_birthday)).getText().toString());
    }

    @Test
    public void reopeningTheDatePickerPreselectsTheChosenDateOnItsTab() throws Exception {
        Timeline t = new Timeline();
        t.open().findViewById(R.id.fab).performClick();
        ChooseTimeActivity screen = Timeline.write(t.host, "参军", "那年春天");
        Timeline.chooseDate(t.host, 4, "1978", "01", "05");
        screen.findViewById(R.id.choose_time).performClick();
        t.host.settle();
        assertArrayEquals(new String[]{"1978年", "01月", "05日"}, shownYmd());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

        Timeline.chooseDate(t.host, 2, "1978");
        screen.findViewById(R.id.choose_time).performClick();
        t.host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.year).performClick();
        t.host.settle();
        String[] years = offered(wheel(R.id.np_single_year));
        assertEquals("1950年", years[years.length - 1]);
        assertEquals("1978年", shown(wheel(R.id.np_single_year)));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();

        Timeline.chooseDate(t.host, 1, "1970");
        screen.findViewById(R.id.choose_time).performClick();
        t.host.settle();
        assertEquals("1970年代", shown(wheel(R.id.np_decade)));
    }
}
