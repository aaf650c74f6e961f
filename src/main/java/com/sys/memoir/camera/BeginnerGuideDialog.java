/*
 * Inflates the guide layout into a dialog fragment whose single OK button dismisses it, and widens
 * the dialog window to full width once the dialog starts.
 */
package com.sys.memoir.camera;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.memoir.R;

/**
 * 初学者指南：主界面第一次打开时显示，说明如何创建、打开和删除回想录。
 * The caller makes it non-cancelable, so its own button is the way to close it.
 */
public class BeginnerGuideDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public BeginnerGuideDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_beginner_guide, container, false);
        view.findViewById(R.id.beginner_guide_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is used without a dialog; the window layout is set
        // in onStart because the dialog's window exists by then.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.beginner_guide_ok:
                dismiss();
                break;
            default:
                break;
        }
    }
}
