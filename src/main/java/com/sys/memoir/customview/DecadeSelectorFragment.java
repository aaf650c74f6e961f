/*
 * Shows a single wheel of decade labels with a placeholder at the top, optionally preselects a
 * decade, and lets the parent dialog read the choice. onCreateView sorts the labels newest first,
 * styles the picker and, when timeType is 1, selects the decade passed in the arguments.
 * getSelectedDecade converts the picker position back to the digits of the label. It needs
 * onCreateView to have run, because it uses the picker. The context kept from onAttach is needed
 * while the view is built and is cleared on detach.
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
import java.util.Collections;

public class DecadeSelectorFragment extends Fragment {

    private static final String ARG_PARAM1 = "timeType";

    private static final String ARG_PARAM2 = "date";

    private NumberPicker decadePicker;

    /**
     * Index 0 is the placeholder, which contains no digits. All other labels share the same width,
     * so comparing them as strings orders them by year.
     */
    private String[] decades = {"请选择年代", "1800年代", "1810年代", "1820年代", "1830年代", "1840年代",
            "1850年代", "1860年代", "1870年代", "1880年代", "1890年代",
            "1900年代", "1910年代", "1920年代", "1930年代", "1940年代",
            "1950年代", "1960年代", "1970年代", "1980年代", "1990年代"};

    private Context context;

    private int timeType = 0;

    private String[] date;

    public DecadeSelectorFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param date     information that user input date.
     * @param timeType original timeType was input by user
     * @return A new instance of fragment DecadeSelectorFragment.
     */
    public static DecadeSelectorFragment newInstance(int timeType, String[] date) {
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeType);
        args.putStringArray(ARG_PARAM2, date);
        DecadeSelectorFragment fragment = new DecadeSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        if (bundle != null) {
            timeType = bundle.getInt(ARG_PARAM1);
            date = bundle.getStringArray(ARG_PARAM2);
        }

        View view = inflater.inflate(R.layout.fragment_decade_selector,
                container, false);

        // Sorts only indices 1 and up, in descending order, and keeps the placeholder first.
        // Afterwards index 1 is "1990年代" and index 20 is "1800年代". Sorting again on a recreated
        // view gives the same order.
        Arrays.sort(decades, 1, decades.length, Collections.<String>reverseOrder());
        decadePicker = (NumberPicker) view.findViewById(R.id.np_decade);
        // The divider color and its height of 1dp, rounded to pixels, both need the context from
        // onAttach, so this must run while the fragment is attached.
        NumberPickerUtils.setDividerColor(decadePicker,
                ContextCompat.getColor(context, R.color.colorAccent));
        int height = Math.round(CommonUtils.dpToPx(1.0F, context));
        NumberPickerUtils.setDividerHeight(decadePicker, height);
        decadePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止键盘弹出

        decadePicker.setMinValue(0);
        // Picker values are indices into the decades array, with 0 being the placeholder.
        decadePicker.setMaxValue(decades.length - 1);
        decadePicker.setDisplayedValues(decades);
        decadePicker.setWrapSelectorWheel(false);

        // Preselection happens only when the dialog was opened in decade mode with a stored date.
        // Its first element is the decade.
        if (timeType == 1 && date != null) {
            // Strips everything except the digits, for example "1980年代" becomes "1980". The suffix
            // is added back so the search matches the labels.
            String value = date[0].replaceAll("\\D+", "");

            // The search uses the same reverse order as the displayed range 1..end, which stays
            // newest first. A label that is not present gives a negative result.
            int valueIndex =
                    Arrays.binarySearch(decades, 1, decades.length, value + "年代",
                            Collections.<String>reverseOrder());
            // For "1980" the search returns index 3.
            decadePicker.setValue(valueIndex);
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
        // Drops the context so this fragment no longer holds the activity after it detaches.
        context = null;
        super.onDetach();
    }

    /**
     * Converts the current position into the digits of its label, for example "1970年代" gives
     * "1970". The placeholder has no digits and gives null, which callers use to ignore this tab.
     */
    public String getSelectedDecade() {
        int position = decadePicker.getValue();
        String decade = decades[position].replaceAll("\\D+", "");
        if (TextUtils.isEmpty(decade)) {
            return null;
        } else {
            return decade;
        }
    }
}
