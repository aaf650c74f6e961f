/*
 * Shows a dialog that lets the user pick a birthday as a year, a year and month, or a full date,
 * and hands the choice back to the host activity. The caller builds it with newInstance, and the
 * dialog reads the prior birthday from its arguments in onCreateView. It then nests one
 * YearMonthDaySelectorFragment in its own layout through the child fragment manager. On OK it
 * reads that fragment's selection, turns it into a precision level, dismisses itself and calls the
 * host's OnBirthdaySelectedListener. Cancel only dismisses.
 */
package com.sys.memoir.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.memoir.R;

public class BirthdaySelectorDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the prior birthday array and onCreateView reads it
     * back.
     */
    private static final String ARG_PARAM1 = "birthday";

    private String[] birthday;

    private FragmentManager fragmentManager;

    private YearMonthDaySelectorFragment yearMonthDayFragment;

    /**
     * The host activity, cast in onAttach; it receives the result of the OK button.
     */
    private OnBirthdaySelectedListener listener;

    public BirthdaySelectorDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param birthday information that user input birthday.
     * @return A new instance of fragment BirthdaySelectorDialog.
     */

    public static BirthdaySelectorDialog newInstance(String[] birthday) {
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, birthday);
        BirthdaySelectorDialog fragment = new BirthdaySelectorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle bundle = getArguments();
        // Without arguments the birthday stays null, and the nested selector then opens with
        // nothing preselected.
        if (bundle != null) {
            birthday = bundle.getStringArray(ARG_PARAM1);
        }

        // The child manager places the selector inside this dialog's own layout, in its
        // fragment_container view.
        fragmentManager = getChildFragmentManager();
        View view = inflater.inflate(R.layout.fragment_birthday_selector, container, false);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);

        // Must run after the birthday and fragmentManager are set above, because the selector is
        // created from both.
        showSelectorFragment();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnBirthdaySelectedListener, otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (OnBirthdaySelectedListener) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to the full screen width, with its height following the
            // content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showSelectorFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The selector fragment is created and added only once. Later calls reuse the same
        // instance instead of adding a second one, also the one the manager restored after the
        // dialog was recreated (a rotation).
        if (yearMonthDayFragment == null) {
            yearMonthDayFragment = (YearMonthDaySelectorFragment) fragmentManager.findFragmentByTag(
                    YearMonthDaySelectorFragment.class.getSimpleName());
        }
        if (yearMonthDayFragment == null) {
            // The one-argument factory stores no timeType, so the selector reads 0 and preselects
            // from the birthday whenever it is not null.
            yearMonthDayFragment = YearMonthDaySelectorFragment.newInstance(birthday);
            ft.add(R.id.fragment_container, yearMonthDayFragment,
                    YearMonthDaySelectorFragment.class.getSimpleName());
        }else {
            ft.show(yearMonthDayFragment);
        }
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        int level = 0;
        String[] result = null;
        switch (v.getId()) {
            case R.id.ok_btn:
                // Reading is skipped if the selector was never created or is no longer attached;
                // level then stays 0 and result stays null.
                if (yearMonthDayFragment != null && yearMonthDayFragment.isAdded()) {
                    String[] yearMonthDay = yearMonthDayFragment.getSelectedDate();
                    // The array length sets the precision level: 3 parts (year, month, day) give
                    // level 4, 2 parts give 3, and a year alone gives 2. For example, ["1990",
                    // "03"] gives level 3. An empty array matches no case, so the listener
                    // receives level 0 and null.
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
                    }
                }
                // The dialog is dismissed before the listener runs. The callback still fires when
                // the fragment is no longer added.
                if(isAdded()){
                    dismiss();
                }
                listener.onSelected(level, result);
                break;
            // Cancel closes the dialog without calling the listener, so the host gets no result.
            case R.id.cancel_btn:
                dismiss();
                break;
        }
    }

    /**
     * Callback the host activity implements. It gets the precision level and the date parts, or
     * level 0 and null when nothing was chosen.
     */
    public interface OnBirthdaySelectedListener {
        void onSelected(int level, String[] date);
    }
}
