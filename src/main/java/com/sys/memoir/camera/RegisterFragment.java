package com.sys.memoir.camera;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sys.memoir.R;

/**
 * 找回密码页：手机号、验证码和新密码由宿主读取；发送验证码交给宿主，宿主在这个按钮上倒计时。
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * smsCaptchaType of a password reset code.
     */
    private static final String CODE_TYPE_RESET = "2";
    /**
     * Seconds before the code can be sent again.
     */
    private static final long SEND_CODE_TIMEOUT = 60;

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private Button sendCodeButton;
    private RegisterSendCodeListener listener;

    public RegisterFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (RegisterSendCodeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) view.findViewById(R.id.reset_phone_et);
        codeEdit = (EditText) view.findViewById(R.id.reset_code_et);
        passwordEdit = (EditText) view.findViewById(R.id.reset_password_et);
        sendCodeButton = (Button) view.findViewById(R.id.reset_send_code_btn);
        sendCodeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_send_code_btn:
                // 发送找回密码验证码
                listener.onSendCode(sendCodeButton, SEND_CODE_TIMEOUT, CODE_TYPE_RESET, getPhone());
                break;
            default:
                break;
        }
    }

    public String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    public String getIdentifyingCode() {
        return codeEdit.getText().toString().trim();
    }

    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public interface RegisterSendCodeListener {
        void onSendCode(Button identifyButton, long timeout, String codeType, String phone);
    }
}
