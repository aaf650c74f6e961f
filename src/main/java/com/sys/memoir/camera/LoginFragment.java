/*
 * The host activity drives this page. onAttach takes the host as LoginActionListener, and
 * onCreateView binds the two fields. The host reads or fills those fields through the getters and
 * setPhone, and a forgot-password tap is passed up with the clicked view's id.
 */
package com.sys.memoir.camera;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sys.memoir.R;

/**
 * 手机号登录页：手机号和密码由宿主读取，"忘记密码"交给宿主切换到找回密码页。
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText phoneEdit;
    private EditText passwordEdit;
    /**
     * The host activity; onAttach casts it, so a host that does not implement the listener fails
     * on attach.
     */
    private LoginActionListener listener;

    public LoginFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (LoginActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        phoneEdit = (EditText) view.findViewById(R.id.login_phone_et);
        passwordEdit = (EditText) view.findViewById(R.id.login_password_et);
        view.findViewById(R.id.forgetPw).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgetPw:
                // 忘记密码
                listener.onAction(R.id.forgetPw);
                break;
            default:
                break;
        }
    }

    /**
     * Both getters and setPhone use views bound in onCreateView, so they need the view to exist;
     * the getters trim, so blank input gives an empty string.
     */
    public String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public void setPhone(String phone) {
        phoneEdit.setText(phone);
    }

    public interface LoginActionListener {
        void onAction(int actionId);
    }
}
