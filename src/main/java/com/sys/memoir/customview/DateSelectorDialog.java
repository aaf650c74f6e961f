/*
 * Shows a tabbed date dialog with three modes, full date, year only and decade, and returns the
 * chosen value with a precision level to the host activity. Each tab button swaps one of three
 * child fragments into a shared container: each fragment is created on its first use and
 * afterwards hidden or shown, never removed. onCreateView reads the prior timeType and date from
 * the arguments and opens the decade tab or the full-date tab through performClick. On OK, onClick
 * polls every attached fragment in a fixed order, dismisses, and calls the host's
 * OnDateSelectedListener.
 */
package com.sys.memoir.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sys.memoir.R;

/**
 * This is a custom dialog by AppCompatDialogFragment.
 * It will show a date picker, which will help user input date quickly.
 * The number pickers of the dialog can be scrolled to pick up appropriate item,
 * and periodically calling the method onValueChange of OnValueChangeListener.
 * In the method onValueChange, it will change the range of value of day-number-picker
 * according to the change of value of year-number-picker and month-number-picker.
 */
public class DateSelectorDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreateView. The same values are passed on to the
     * child selectors through their own factories.
     */
    private static final String ARG_PARAM1 = "timeType";

    private static final String ARG_PARAM2 = "date";

    private OnDateSelectedListener listener;

    private YearSelectorFragment yearFragment;

    private DecadeSelectorFragment decadeFragment;

    private YearMonthDaySelectorFragment yearMonthDayFragment;

    private FragmentManager fragmentManager;

    private Button yearMonthDayButton;

    private Button yearButton;

    private Button decadeButton;

    /**
     * Kept from onAttach so that onCreateView can read shared preferences.
     */
    private Context context;

    /**
     * A value of 1 makes the dialog open on the decade tab. Any other value opens the full-date
     * tab.
     */
    private int timeType = 0;

    private String[] date;

    /**
     * Birthday text read from shared preferences and passed only to the year selector.
     */
    private String birthday;

    public DateSelectorDialog() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param date     information that user input date.
     * @param timeType original timeType was input by user
     * @return A new instance of dialog fragment DateSelectorDialog.
     */
    public static DateSelectorDialog newInstance(int timeType, String[] date) {
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeType);
        args.putStringArray(ARG_PARAM2, date);
        DateSelectorDialog fragment = new DateSelectorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides every selector created so far, so only the one shown next stays visible in the shared
     * container. Hidden fragments stay added.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (yearMonthDayFragment != null) {
            transaction.hide(yearMonthDayFragment);
        }

        if (yearFragment != null) {
            transaction.hide(yearFragment);
        }

        if (decadeFragment != null) {
            transaction.hide(decadeFragment);
        }
    }

    /**
     * Builds a single transaction that hides all selectors and then shows or lazily adds the one
     * for the given tab id. A fragment is constructed only on the first visit to its tab, and
     * later visits show the same instance, so its picker state survives tab switches.
     */
    private void showFragment(int id) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);

        switch (id) {
            case R.id.year_month_day:
                if (yearMonthDayFragment == null) {
                    yearMonthDayFragment = YearMonthDaySelectorFragment
                            .newInstance(timeType, date);
                    transaction.add(R.id.fragment_container, yearMonthDayFragment,
                            YearMonthDaySelectorFragment.class.getSimpleName());
                } else {
                    transaction.show(yearMonthDayFragment);
                }
                break;
            case R.id.year:
                if (yearFragment == null) {
                    // The year selector alone also gets the birthday. It is built only on a later
                    // tap of the year tab, after the birthday has been loaded in onCreateView.
                    yearFragment = YearSelectorFragment.newInstance(timeType, date, birthday);
                    transaction.add(R.id.fragment_container, yearFragment,
                            YearSelectorFragment.class.getSimpleName());
                } else {
                    transaction.show(yearFragment);
                }
                break;
            case R.id.decade:
                if (decadeFragment == null) {
                    decadeFragment = DecadeSelectorFragment
                            .newInstance(timeType, date);
                    transaction.add(R.id.fragment_container, decadeFragment,
                            DecadeSelectorFragment.class.getSimpleName());
                } else {
                    transaction.show(decadeFragment);
                }
                break;
        }
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, timeType stays 0 and the date stays null, so the full-date tab
            // opens with no preselection.
            timeType = bundle.getInt(ARG_PARAM1);
            date = bundle.getStringArray(ARG_PARAM2);
        }

        fragmentManager = getChildFragmentManager();
        View view = inflater.inflate(R.layout.fragment_date_selector, container, false);
        yearMonthDayButton = (Button) view.findViewById(R.id.year_month_day);
        yearMonthDayButton.setOnClickListener(this);
        // Marks the full-date tab as the default. The performClick below resets and reapplies the
        // selection state in any case.
        yearMonthDayButton.setSelected(true);
        yearMonthDayButton.setTypeface(Typeface.DEFAULT_BOLD);
        yearButton = (Button) view.findViewById(R.id.year);
        yearButton.setOnClickListener(this);
        decadeButton = (Button) view.findViewById(R.id.decade);
        decadeButton.setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);

        // performClick goes through onClick, which highlights the matching button and adds its
        // fragment, so the first selector is attached before the view is returned.
        if (timeType == 1) {
            decadeButton.performClick();
        } else {
            yearMonthDayButton.performClick();
        }

        // Read after the initial performClick. That is fine because neither opening tab uses the
        // birthday; only the year tab does, and it is created later.
        birthday = context.getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE).getString("birthday", "");

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement OnDateSelectedListener, or this cast throws
        // ClassCastException.
        listener = (OnDateSelectedListener) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog window full screen width, with its height following the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        int level = 0;
        String[] result = null;

        // Every click clears the highlight of all three tabs, OK and Cancel included. The tab
        // cases below then set it again for the pressed button only.
        yearMonthDayButton.setSelected(false);
        yearButton.setSelected(false);
        decadeButton.setSelected(false);

        yearMonthDayButton.setTypeface(Typeface.DEFAULT);
        yearButton.setTypeface(Typeface.DEFAULT);
        decadeButton.setTypeface(Typeface.DEFAULT);

        switch (v.getId()) {
            case R.id.ok_btn:
                // The three checks run in the order full date, year, decade. Each one that yields
                // a value replaces the earlier result. Hidden fragments are still added, so a tab
                // visited earlier can take part. For example, picking 1990-03 and then choosing
                // "1980年代" on the decade tab returns ["1980"] with level 1.
                if (yearMonthDayFragment != null && yearMonthDayFragment.isAdded()) {
                    String[] yearMonthDay = yearMonthDayFragment.getSelectedDate();
                    switch (yearMonthDay.length) {
                        case 3:
                            result = new String[]{yearMonthDay[0], yearMonthDay[1], yearMonthDay[2]};
                            level = 4;
                            break;
                        case 2:
                            result = new String[]{yearMonthDay[0], yearMonthDay[1]};
                            level = 3;
                            break;
                        case 1:
                            result = new String[]{yearMonthDay[0]};
                            level = 2;
                            break;
                        // The full-date placeholder leaves level 0 and result null, unless a later
                        // check fills them.
                        case 0:
                            break;
                    }
                }

                if (yearFragment != null && yearFragment.isAdded()) {
                    String year = yearFragment.getSelectedYear();
                    // An empty year from the year selector keeps the earlier result.
                    if (!TextUtils.isEmpty(year)) {
                        result = new String[]{year};
                        level = 2;
                    }
                }

                if (decadeFragment != null && decadeFragment.isAdded()) {
                    String decade = decadeFragment.getSelectedDecade();
                    // getSelectedDecade returns null for the placeholder entry, so a decade tab
                    // left on it does not overwrite a date chosen on another tab.
                    if (!TextUtils.isEmpty(decade)) {
                        result = new String[]{decade};
                        level = 1;
                    }
                }

                // The dialog is dismissed before the listener runs. The listener is called even if
                // the fragment is already detached.
                if (isAdded()) {
                    dismiss();
                }

                listener.onSelected(level, result);
                break;

            // Cancel returns no result to the host.
            case R.id.cancel_btn:
                dismiss();
                break;

            // Tab buttons highlight themselves in bold and switch the visible selector. Only OK
            // reads the selectors' values.
            case R.id.year_month_day:
                v.setSelected(true);
                yearMonthDayButton.setTypeface(Typeface.DEFAULT_BOLD);
                showFragment(R.id.year_month_day);
                break;

            case R.id.year:
                v.setSelected(true);
                showFragment(R.id.year);
                yearButton.setTypeface(Typeface.DEFAULT_BOLD);
                break;

            case R.id.decade:
                v.setSelected(true);
                showFragment(R.id.decade);
                decadeButton.setTypeface(Typeface.DEFAULT_BOLD);
                break;
        }
    }

    /**
     * Callback to communicate with the host activity.
     */
    public interface OnDateSelectedListener {
        /**
         * Level 4 is a full date, 3 a year and month, 2 a year, 1 a decade, and 0 means nothing
         * was chosen; in that case the date is null.
         */
        void onSelected(int level, String[] date);
    }

}
