/*
 * Shows three linked wheels for year, month and day, each with a placeholder at index 0, and
 * reports a date at year, month or day precision. onCreateView fills the label arrays and starts
 * the month and day wheels collapsed to their placeholder. It preselects from the birthday
 * argument unless timeType is 1. onValueChange keeps the wheels consistent. A year opens the
 * months, capped at today's month in the current year. A month sets the day range through
 * updateDayPicker and setDayMaximum, using the shared leapYear flag. getSelectedDate reads the
 * three wheels back as digit strings.
 */
package com.sys.memoir.customview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.sys.memoir.R;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.NumberPickerUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class YearMonthDaySelectorFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    private static final String ARG_PARAM1 = "timeType";

    private static final String ARG_PARAM2 = "birthday";

    private NumberPicker yearPicker;

    private NumberPicker monthPicker;

    private NumberPicker dayPicker;

    private String[] years;

    private String[] months;

    private String[] days;

    /**
     * Leap status of the selected year. It must be set before updateDayPicker runs, which reads it
     * for February.
     */
    private boolean leapYear;

    /**
     * Today's date, captured in onCreateView. It hides future years, months and days.
     */
    private int currentYear;

    private int currentMonth;

    private int currentDay;

    private Context context;

    private String[] birthday;

    private int timeType;

    public YearMonthDaySelectorFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param timeType original timeType was input by user
     * @param date     information that user input birthday.
     * @return A new instance of fragment YearMonthDaySelectorFragment.
     */
    public static YearMonthDaySelectorFragment newInstance(int timeType, String[] date) {
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeType);
        args.putStringArray(ARG_PARAM2, date);
        YearMonthDaySelectorFragment fragment = new YearMonthDaySelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param date information that user input birthday.
     * @return A new instance of fragment YearMonthDaySelectorFragment.
     */
    public static YearMonthDaySelectorFragment newInstance(String[] date) {
        // Stores no timeType, so onCreateView reads 0 and preselects whenever the date is not
        // null.
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM2, date);
        YearMonthDaySelectorFragment fragment = new YearMonthDaySelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        // Without arguments, timeType stays 0 and the birthday stays null, so nothing is
        // preselected.
        if (bundle != null) {
            timeType = bundle.getInt(ARG_PARAM1);
            birthday = bundle.getStringArray(ARG_PARAM2);
        }

        View view = inflater.inflate(R.layout.fragment_year_month_day_selector,
                container, false);

        yearPicker = (NumberPicker) view.findViewById(R.id.np_year);
        monthPicker = (NumberPicker) view.findViewById(R.id.np_month);
        dayPicker = (NumberPicker) view.findViewById(R.id.np_day);
        NumberPickerUtils.setDividerColor(yearPicker,
                ContextCompat.getColor(context, R.color.colorAccent));
        NumberPickerUtils.setDividerColor(monthPicker,
                ContextCompat.getColor(context, R.color.colorAccent));
        NumberPickerUtils.setDividerColor(dayPicker,
                ContextCompat.getColor(context, R.color.colorAccent));
        int height = Math.round(CommonUtils.dpToPx(1.0F, context));
        NumberPickerUtils.setDividerHeight(yearPicker, height);
        NumberPickerUtils.setDividerHeight(monthPicker, height);
        NumberPickerUtils.setDividerHeight(dayPicker, height);

        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);

        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止键盘弹出
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        //初始化月来去掉本月后面的月份
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added to get 1 to 12.
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentDay = c.get(Calendar.DATE);

        // One entry per year from 1800 to the current year, plus the placeholder. In 2024 that
        // gives 226 entries, and before sorting index 1 holds "1800年" and index 225 holds "2024年".
        int yearLen = currentYear - 1800 + 1 + 1; //1800年到现在项
        years = new String[yearLen];
        for (int i = 0; i < years.length; i++) {
            if (i == 0) {
                years[i] = "选择年";
            } else {
                years[i] = (i + 1800 - 1) + "年";
            }
        }
        // Sorts only the year labels, leaving the placeholder at index 0, so the current year
        // comes first at index 1. All years have four digits, so string order equals numeric
        // order.
        Arrays.sort(years, 1, years.length, Collections.<String>reverseOrder()); //逆序排列
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(years.length - 1);
        yearPicker.setDisplayedValues(years);

        // Labels "01月" to "12月", so a month's index equals its number.
        months = new String[13];
        for (int i = 0; i < months.length; i++) {
            if (i == 0) {
                months[i] = "选择月";
            } else {
                months[i] = String.format("%02d", i) + "月";
            }
        }
        // The month and day wheels show only their placeholder until a year, and then a month, are
        // chosen.
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(0);
        monthPicker.setDisplayedValues(months);

        // Labels "01日" to "31日", so a day's index equals its number. Months shorter than 31 days
        // are handled by lowering the maximum value, not by changing this array.
        days = new String[32];
        for (int i = 0; i < days.length; i++) {
            if (i == 0) {
                days[i] = "选择日";
            } else {
                days[i] = String.format("%02d", i) + "日";
            }
        }
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(0);
        dayPicker.setDisplayedValues(days);

        yearPicker.setWrapSelectorWheel(false);
        monthPicker.setWrapSelectorWheel(false);
        dayPicker.setWrapSelectorWheel(false);

        // Preselection needs a birthday whose first element is a plain year number; a value that
        // is not numeric makes parseInt throw.
        if (timeType != 1 && birthday != null) {
            // The labels are already in ascending order. Sorting here meets the precondition of
            // the binary searches below.
            Arrays.sort(months, 1, months.length);
            Arrays.sort(days, 1, days.length);

            int year = Integer.parseInt(birthday[0]);
            // Gregorian rule: 2000 is a leap year, 1900 is not.
            leapYear = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);

            // In the current year the month wheel stops at today's month.
            if (currentYear != year) {
                monthPicker.setMaxValue(12);
            } else {
                monthPicker.setMaxValue(currentMonth);
            }

            // Linear search, because the year labels are sorted in descending order. A year not in
            // the list leaves the wheel on the placeholder.
            int yearIndex = 0;
            for (int i = 0; i < years.length; i++) {
                if ((birthday[0] + "年").equals(years[i])) {
                    yearIndex = i;
                    break;
                }
            }
            yearPicker.setValue(yearIndex);

            switch (birthday.length) {
                case 3:
                    // The stored month must have the two-digit form of the labels, for example
                    // "05" finds index 5.
                    int monthIndex = Arrays.binarySearch(months, 1, months.length, birthday[1] + "月");
                    monthPicker.setValue(monthIndex);
                    int dayIndex = Arrays.binarySearch(days, 1, days.length, birthday[2] + "日");
                    // Raises the day maximum first. While it is still 0, setting a day value would
                    // be held at the placeholder.
                    updateDayPicker(year, Integer.parseInt(birthday[1]));
                    dayPicker.setValue(dayIndex);
                    break;
                case 2:
                    int monthIndex2 = Arrays.binarySearch(months, 1, months.length, birthday[1] + "月");
                    monthPicker.setValue(monthIndex2);
                    updateDayPicker(year, Integer.parseInt(birthday[1]));
                    break;
                case 1:
                    break;
                default:
                    break;
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Returns the longest leading run of wheels that are not on their placeholder. For example,
     * "1990年", "03月" and the day placeholder give ["1990", "03"]. An empty array means the year is
     * unset. Digits keep their leading zero.
     */
    public String[] getSelectedDate() {
        String[] ymd;

        int yearIndex = yearPicker.getValue();
        int monthIndex = monthPicker.getValue();
        int dayIndex = dayPicker.getValue();

        String year = years[yearIndex].replaceAll("\\D+", "");
        String month = months[monthIndex].replaceAll("\\D+", "");
        String day = days[dayIndex].replaceAll("\\D+", "");

        if (!TextUtils.isEmpty(year)) {
            if (!TextUtils.isEmpty(month)) {
                if (!TextUtils.isEmpty(day)) {
                    ymd = new String[]{year, month, day};
                } else {
                    ymd = new String[]{year, month};
                }
            } else {
                ymd = new String[]{year};
            }
        } else {
            ymd = new String[0];
        }

        return ymd;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    /**
     * In the current year and month, the day wheel is capped at today. For example, on 17 May
     * 2024, May 2024 offers days up to 17. In other months it offers the whole month.
     */
    private void setDayMaximum(int year, int month, int days) {
        if (currentYear == year && currentMonth == month) {
            dayPicker.setMaxValue(currentDay);
        } else {
            dayPicker.setMaxValue(days);
        }
    }

    /**
     * Sets the day range for a month from 1 to 12, with February taken from leapYear. Month 0, the
     * placeholder, matches no case and leaves the day wheel unchanged.
     */
    private void updateDayPicker(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                setDayMaximum(year, month, 31);
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setDisplayedValues(days);
                break;

            case 2:
                if (leapYear) {
                    setDayMaximum(year, month, 29);
                } else {
                    setDayMaximum(year, month, 28);
                }
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setDisplayedValues(days);
                break;

            case 4:
            case 6:
            case 9:
            case 11:
                setDayMaximum(year, month, 30);
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setDisplayedValues(days);
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            // Moving the year back to its placeholder collapses month and day to their
            // placeholders. setMaxValue(0) also pulls their values down to 0.
            case R.id.np_year:
                String year = years[newVal];
                if (year.equals(years[0])) {
                    monthPicker.setMaxValue(0);
                    dayPicker.setMaxValue(0);
                    break;
                }

                // Strips the "年" suffix before parsing.
                int yearInt = Integer.parseInt(year.replaceAll("\\D+", ""));
                leapYear = (yearInt % 4 == 0 && yearInt % 100 != 0)
                        || (yearInt % 400 == 0);
                monthPicker.setDisplayedValues(null);
                if (currentYear != yearInt) {
                    monthPicker.setMaxValue(12);
                } else {
                    monthPicker.setMaxValue(currentMonth);
                }
                monthPicker.setWrapSelectorWheel(false);
                monthPicker.setDisplayedValues(months);

                // Read after the new month maximum is set, so the value is already clamped. For
                // example, month 12 becomes 5 when the current year is chosen in May.
                int value = monthPicker.getValue();
                dayPicker.setDisplayedValues(null);
                // February follows the new year's leap status and its day jumps to the last day.
                // Other months take their range for the new year.
                if (leapYear && value == 2) {
                    setDayMaximum(yearInt, value, 29);
                    dayPicker.setValue(29);
                } else if (!leapYear && value == 2) {
                    setDayMaximum(yearInt, value, 28);
                    dayPicker.setValue(28);
                } else {
                    updateDayPicker(yearInt, value);
                }
                dayPicker.setWrapSelectorWheel(false);
                dayPicker.setDisplayedValues(days);
                break;

            case R.id.np_month:
                String month = months[newVal];
                // Choosing the month placeholder collapses the day wheel.
                if (month.equals(months[0])) {
                    dayPicker.setMaxValue(0);
                    break;
                }

                dayPicker.setDisplayedValues(null);
                // The year comes from the year wheel. That wheel is never on its placeholder here,
                // because the month wheel only opens after a year is chosen.
                int index = yearPicker.getValue();
                updateDayPicker(
                        Integer.parseInt(
                                years[index]
                                        .replaceAll("\\D+", "")),
                        newVal);
                break;

            case R.id.np_day:
                String day = days[newVal];
                // Scrolling back to the day placeholder collapses the day wheel to that entry
                // alone. It opens again when the month or year changes.
                if (day.equals(days[0])) {
                    dayPicker.setMaxValue(0);
                    break;
                }

                break;
        }
    }
}
