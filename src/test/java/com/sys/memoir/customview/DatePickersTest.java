/*
 * Checks the number-wheel date pickers used for a memoir's birthday and an event's time.
 * MemoirSteps opens the screens and reads wheels from the latest dialog: offered lists a wheel's
 * labels, shown gives the selected one and turn selects a label. Each wheel's first entry is a
 * placeholder, so index i of the month or day wheel is month or day i. The year wheel lists years
 * from the newest down.
 */
package com.sys.memoir.customview;

import android.view.ViewGroup;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;
import com.sys.memoir.eventlists.Timeline;
import com.sys.memoir.main.MemoirSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.sys.memoir.main.MemoirSteps.offered;
import static com.sys.memoir.main.MemoirSteps.shown;
import static com.sys.memoir.main.MemoirSteps.turn;
import static com.sys.memoir.main.MemoirSteps.wheel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatePickersTest {

    /** The placeholder, then "01" to the last with the unit. */
    private static String[] labels(String placeholder, int last, String unit) {
        // labels has last + 1 entries, with the placeholder at index 0 and zero-padded numbers
        // after it; labels("选择月", 3, "月") gives the placeholder, 01月, 02月 and 03月.
        String[] labels = new String[last + 1];
        labels[0] = placeholder;
        for (int i = 1; i <= last; i++) {
            labels[i] = String.format("%02d", i) + unit;
        }
        return labels;
    }

    private static String[] shownYmd() {
        return new String[]{shown(wheel(R.id.np_year)), shown(wheel(R.id.np_month)), shown(wheel(R.id.np_day))};
    }

    @Test
    public void theBirthdayWheelsOfferYearsFrom1800UpToTodayAndMonthsAndDaysCappedAtToday() {
        AppHost host = AppHost.signedIn();
        MemoirSteps.create(host, "", "");
        host.click(R.id.birthday);
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        String[] years = offered(wheel(R.id.np_year));
        // After the placeholder, the years run from this year down to 1800, so a current year Y
        // gives Y - 1800 + 1 years plus one entry.
        assertEquals(year - 1800 + 2, years.length);
        assertEquals(year + "年", years[1]);
        assertEquals("1800年", years[years.length - 1]);
        // Until a year is picked, the month wheel holds only its placeholder.
        assertArrayEquals(new String[]{"选择月"}, offered(wheel(R.id.np_month)));

        turn(wheel(R.id.np_year), year + "年");
        // In the current year, months stop at the current month, and days stop at today's date
        // once that month is chosen.
        assertArrayEquals(labels("选择月", month, "月"), offered(wheel(R.id.np_month)));
        turn(wheel(R.id.np_month), String.format("%02d月", month));
        assertArrayEquals(labels("选择日", today.get(Calendar.DATE), "日"), offered(wheel(R.id.np_day)));
        turn(wheel(R.id.np_year), "2000年");
        // In 2000 the same month has its full length, as getActualMaximum computes it.
        int days2000 = new GregorianCalendar(2000, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        assertArrayEquals("the month's length in another year", labels("选择日", days2000, "日"),
                offered(wheel(R.id.np_day)));
        // Picking the month's last day and going back to the current year must cap the days at
        // today again instead of keeping the longer list.
        turn(wheel(R.id.np_day), days2000 + "日");
        turn(wheel(R.id.np_year), year + "年");
        assertArrayEquals("capped at today in this month", labels("选择日", today.get(Calendar.DATE), "日"),
                offered(wheel(R.id.np_day)));
        turn(wheel(R.id.np_year), "2000年");
        assertArrayEquals(labels("选择月", 12, "月"), offered(wheel(R.id.np_month)));
        turn(wheel(R.id.np_month), "02月");
        // 2000 is a leap year, so February's wheel reaches 29 at index 29; 1900 is not, which
        // leaves 28 days plus the placeholder, 29 entries.
        assertEquals("29日", offered(wheel(R.id.np_day))[29]);
        turn(wheel(R.id.np_year), "1900年");
        assertEquals(29, offered(wheel(R.id.np_day)).length);
    }

    @Test
    public void theBirthdayPickerKeepsOneSetOfWheelsWhenTheScreenTurns() {
        AppHost host = AppHost.signedIn();
        MemoirSteps.create(host, "", "");
        host.click(R.id.birthday);
        // recreate stands for the screen turning, and the dialog's container must still hold one
        // picker rather than a second one added on restore.
        host.top().recreate();
        host.settle();
        assertEquals(1, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.fragment_container)).getChildCount());
        turn(wheel(R.id.np_year), "1960年");
        host.click(R.id.ok_btn);
        assertEquals("1960年", host.text(R.id.birthday));
    }

    @Test
    public void reopeningTheBirthdayPickerPreselectsTheStoredDateJanuaryIncluded() throws Exception {
        AppHost host = AppHost.signedIn();
        MemoirSteps.addPerson(new JSONObject().put("surname", "冯").put("name", "友兰")
                .put("birthDateType", 4).put("birthday", "1950-01-31"));
        MemoirSteps.editScreen(host, "冯友兰的回想录");
        host.click(R.id.birthday);
        // January is month 1 on the wheel and must be selected, not the placeholder at index 0.
        assertArrayEquals(new String[]{"1950年", "01月", "31日"}, shownYmd());
        host.click(R.id.ok_btn);
        assertEquals("1950年01月31日", host.text(R.id.hero_birthday));
    }

    @Test
    public void reopeningTheDatePickerPreselectsTheChosenDateOnItsTab() throws Exception {
        Timeline t = new Timeline();
        t.open();
        t.host.click(R.id.fab);
        Timeline.write(t.host, "参军", "那年春天");
        // Type 4 picks a full date, and reopening the picker shows it on the year, month and day
        // wheels.
        Timeline.chooseDate(t.host, 4, "1978", "01", "05");
        t.host.click(R.id.choose_time);
        assertArrayEquals(new String[]{"1978年", "01月", "05日"}, shownYmd());
        t.host.click(R.id.cancel_btn);

        // Type 2 is a single year; its wheel reaches down to 1950 and must show the chosen year.
        Timeline.chooseDate(t.host, 2, "1978");
        t.host.click(R.id.choose_time);
        t.host.click(R.id.year);
        String[] years = offered(wheel(R.id.np_single_year));
        assertEquals("1950年", years[years.length - 1]);
        assertEquals("1978年", shown(wheel(R.id.np_single_year)));
        t.host.click(R.id.cancel_btn);

        // Type 1 is a decade, so choosing 1970 shows 1970年代 on the decade wheel.
        Timeline.chooseDate(t.host, 1, "1970");
        t.host.click(R.id.choose_time);
        assertEquals("1970年代", shown(wheel(R.id.np_decade)));
    }
}
