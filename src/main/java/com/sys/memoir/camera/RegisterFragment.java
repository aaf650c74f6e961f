/*
 * Password-reset page. SmsCodeFragment uses the layout and field ids given here and calls sendCode
 * when its button is tapped; sendCode forwards the request to the host with the reset code type.
 */
package com.sys.memoir.camera;

import android.content.Context;
import android.widget.Button;

import com.sys.memoir.R;

/**
 * 找回密码页：手机号、验证码和新密码由宿主读取；发送验证码交给宿主，宿主在这个按钮上倒计时。
 */
public class RegisterFragment extends SmsCodeFragment {

    /**
     * smsCaptchaType of a password reset code.
     */
    private static final String CODE_TYPE_RESET = "2";

    private RegisterSendCodeListener listener;

    public RegisterFragment() {
        super(R.layout.fragment_register, R.id.reset_phone_et, R.id.reset_code_et,
                R.id.reset_password_et, R.id.reset_send_code_btn);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement RegisterSendCodeListener fails here with
        // ClassCastException.
        listener = (RegisterSendCodeListener) context;
    }

    @Override
    void sendCode(Button sendCodeButton, long timeout, String phone) {
        // 发送找回密码验证码
        listener.onSendCode(sendCodeButton, timeout, CODE_TYPE_RESET, phone);
    }

    /**
     * Named onSendCode, apart from RegisterVerifyFragment's onSendCode2, so one host activity can
     * implement both interfaces.
     */
    public interface RegisterSendCodeListener {
        void onSendCode(Button identifyButton, long timeout, String codeType, String phone);
    }
}
