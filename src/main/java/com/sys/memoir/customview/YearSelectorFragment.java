/*
 * Shows one NumberPicker of year labels and reports the picked year as digits. onCreateView reads
 * timeType, date and birthday from the arguments set by newInstance. It then builds years from the
 * birth year, or 1800, down to the current year behind a placeholder, and preselects date[0] when
 * timeType is 2. context comes from onAttach and feeds the divider colour and the dp conversion.
 * getSelectedYear reads yearPicker and years, so onCreateView must have run before it is called.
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

import java.util.Calendar;

/**
 * Single picker of years from the person's birth year (1800 when the birthday is unknown) to the
 * current year, newest first, with a placeholder label at index 0.
 */
public class YearSelectorFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; changing a key on one side only makes
     * that argument read back as its default.
     */
    private static final String ARG_PARAM1 = "timeType";

    private static final String ARG_PARAM2 = "date";

    private static final String ARG_PARAM3 = "birthday";

    private NumberPicker yearPicker;

    /**
     * Index 0 contains no digits, so getSelectedYear returns null for it.
     */
    private String[] years;

    private Context context;

    /**
     * Stays 0 when there are no arguments; only 2 turns on the preselection in onCreateView.
     */
    private int timeType = 0;

    /**
     * Only date[0] is read, and it must be the bare year, e.g. "1980", to equal a label once "年"
     * is appended.
     */
    private String[] date;

    /**
     * The stored birthday of the person, e.g. "1950-03-07"; empty when it is not known.
     */
    private String birthday;

    /**
     * The framework recreates fragments through this empty constructor and restores the arguments
     * Bundle, so values travel through newInstance and not through constructor parameters.
     */
    public YearSelectorFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param timeType original timeType was input by user
     * @param date     information that user input date.
     * @param birthday birthday of the person, the first year of the picker.
     * @return A new instance of fragment YearSelectorFragment.
     */
    public static YearSelectorFragment newInstance(int timeType, String[] date, String birthday) {
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeType);
        args.putStringArray(ARG_PARAM2, date);
        args.putString(ARG_PARAM3, birthday);
        YearSelectorFragment fragment = new YearSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: timeType 0 and birthday null, so the
        // list starts at 1800 and nothing is preselected.
        if (bundle != null) {
            timeType = bundle.getInt(ARG_PARAM1);
            date = bundle.getStringArray(ARG_PARAM2);
            birthday = bundle.getString(ARG_PARAM3);
        }

        View view = inflater.inflate(R.layout.fragment_year_selector,
                container, false);

        yearPicker = (NumberPicker) view.findViewById(R.id.np_single_year);
        NumberPickerUtils.setDividerColor(yearPicker,
                ContextCompat.getColor(context, R.color.colorAccent));
        // One dp in pixels, rounded, e.g. 3 at a density of 3.0.
        int height = Math.round(CommonUtils.dpToPx(1.0F, context));
        NumberPickerUtils.setDividerHeight(yearPicker, height);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止键盘弹出

        // 出生那年到今年，没有生日时从1800年起，和年月日选择一致
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int startYear = 1800;
        if (!TextUtils.isEmpty(birthday)) {
            // The first four characters are the year: "1950-03-07" gives a start year of 1950.
            startYear = Integer.parseInt(birthday.substring(0, 4));
        }
        // Index 1 is the current year and the last index the first year, e.g. a birth year of
        // 2000 and a current year of 2002 give {"选择年", "2002年", "2001年", "2000年"}.
        years = new String[currentYear - startYear + 1 + 1];
        years[0] = "选择年";
        for (int i = 1; i < years.length; i++) {
            years[i] = (currentYear - i + 1) + "年";
        }
        // Picker values are indexes into years, so getValue and setValue index the array directly;
        // the range is set first so the label array covers max - min + 1 entries when it is handed
        // over.
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(years.length - 1);
        yearPicker.setDisplayedValues(years);
        // Without wrapping, the oldest year does not sit next to the placeholder.
        yearPicker.setWrapSelectorWheel(false);

        if (timeType == 2 && date != null) {
            // A year that is not listed, such as one before the birth year, leaves the
            // placeholder selected.
            for (int i = 1; i < years.length; i++) {
                // E.g. with a current year of 2002, date[0] "2000" becomes "2000年", which matches
                // index 2002 - 2000 + 1 = 3.
                if ((date[0] + "年").equals(years[i])) {
                    yearPicker.setValue(i);
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment holds no reference to the activity.
        context = null;
        super.onDetach();
    }

    public String getSelectedYear() {
        // The digits of the label at the picked index, e.g. "1980". The placeholder yields null.
        int position = yearPicker.getValue();
        // Stripping every run of non-digits turns "1980年" into "1980" and the placeholder into an
        // empty string.
        String year = years[position].replaceAll("\\D+", "");
        if (TextUtils.isEmpty(year)) {
            return null;
        } else {
            return year;
        }
    }
}
