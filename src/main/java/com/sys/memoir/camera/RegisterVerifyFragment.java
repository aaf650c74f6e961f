/*
 * Registration page. SmsCodeFragment uses the layout and field ids given here and calls sendCode
 * when its button is tapped; sendCode forwards the request to the host with the registration code
 * type.
 */
package com.sys.memoir.camera;

import android.content.Context;
import android.widget.Button;

import com.sys.memoir.R;

/**
 * 注册页：手机号、验证码和密码由宿主读取；发送验证码交给宿主，宿主在这个按钮上倒计时。
 */
public class RegisterVerifyFragment extends SmsCodeFragment {

    /**
     * smsCaptchaType of a registration code.
     */
    private static final String CODE_TYPE_REGISTER = "1";

    private RegisterVerifySendCodeListener listener;

    public RegisterVerifyFragment() {
        super(R.layout.fragment_register_verify, R.id.register_phone_et, R.id.register_code_et,
                R.id.register_password_et, R.id.register_send_code_btn);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement RegisterVerifySendCodeListener fails here with
        // ClassCastException.
        listener = (RegisterVerifySendCodeListener) context;
    }

    @Override
    void sendCode(Button sendCodeButton, long timeout, String phone) {
        // 发送注册验证码
        listener.onSendCode2(sendCodeButton, timeout, CODE_TYPE_REGISTER, phone);
    }

    /**
     * Named onSendCode2, apart from RegisterFragment's onSendCode, so one host activity can
     * implement both interfaces.
     */
    public interface RegisterVerifySendCodeListener {
        void onSendCode2(Button identifyButton, long timeout, String codeType, String phone);
    }
}
