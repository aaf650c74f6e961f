/*
 * Subclasses pass their layout and view ids to the constructor, and onCreateView inflates that
 * layout and binds the three fields and the send button. A tap on the button calls the subclass's
 * sendCode with the button, the 60-second timeout and the trimmed phone. The host later reads all
 * three fields through the getters.
 */
package com.sys.memoir.camera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * 注册页和找回密码页共用：手机号、验证码和密码由宿主读取；发送验证码交给宿主，宿主在这个按钮上倒计时。
 * 两页只差布局、控件id、验证码类型和宿主的回调。
 */
public abstract class SmsCodeFragment extends Fragment implements View.OnClickListener {

    /**
     * Seconds before the code can be sent again.
     */
    private static final long SEND_CODE_TIMEOUT = 60;

    private final int layoutId;
    private final int phoneId;
    private final int codeId;
    private final int passwordId;
    private final int sendCodeId;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private Button sendCodeButton;

    /**
     * Package-private, so only subclasses in this package call it; their no-argument constructors
     * supply the ids, which lets the system recreate them without arguments.
     */
    SmsCodeFragment(int layoutId, int phoneId, int codeId, int passwordId, int sendCodeId) {
        this.layoutId = layoutId;
        this.phoneId = phoneId;
        this.codeId = codeId;
        this.passwordId = passwordId;
        this.sendCodeId = sendCodeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        phoneEdit = (EditText) view.findViewById(phoneId);
        codeEdit = (EditText) view.findViewById(codeId);
        passwordEdit = (EditText) view.findViewById(passwordId);
        sendCodeButton = (Button) view.findViewById(sendCodeId);
        sendCodeButton.setOnClickListener(this);
        return view;
    }

    /**
     * Only the send button is registered, so every click is treated as a send without checking the
     * id.
     */
    @Override
    public void onClick(View view) {
        // 发送验证码
        sendCode(sendCodeButton, SEND_CODE_TIMEOUT, getPhone());
    }

    abstract void sendCode(Button sendCodeButton, long timeout, String phone);

    /**
     * The getters need onCreateView to have bound the fields; each trims, so blank input gives an
     * empty string.
     */
    public String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    public String getIdentifyingCode() {
        return codeEdit.getText().toString().trim();
    }

    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }
}
