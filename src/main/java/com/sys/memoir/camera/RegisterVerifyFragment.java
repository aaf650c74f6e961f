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
 * 注册页：手机号、验证码和密码由宿主读取；发送验证码交给宿主，宿主在这个按钮上倒计时。
 */
public class RegisterVerifyFragment extends Fragment implements View.OnClickListener {

    /**
     * smsCaptchaType of a registration code.
     */
    private static final String CODE_TYPE_REGISTER = "1";
    /**
     * Seconds before the code can be sent again.
     */
    private static final long SEND_CODE_TIMEOUT = 60;

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private Button sendCodeButton;
    private RegisterVerifySendCodeListener listener;

    public RegisterVerifyFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (RegisterVerifySendCodeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_verify, container, false);
        phoneEdit = (EditText) view.findViewById(R.id.register_phone_et);
        codeEdit = (EditText) view.findViewById(R.id.register_code_et);
        passwordEdit = (EditText) view.findViewById(R.id.register_password_et);
        sendCodeButton = (Button) view.findViewById(R.id.register_send_code_btn);
        sendCodeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_send_code_btn:
                // 发送注册验证码
                listener.onSendCode2(sendCodeButton, SEND_CODE_TIMEOUT, CODE_TYPE_REGISTER, getPhone());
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

    public interface RegisterVerifySendCodeListener {
        void onSendCode2(Button identifyButton, long timeout, String codeType, String phone);
    }
}
