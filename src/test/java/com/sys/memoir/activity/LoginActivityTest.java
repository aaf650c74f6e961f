/*
 * Robolectric test of the login screen's two ways out. The clickable span in the agreement text
 * opens UserAgreementActivity, and phone login opens RegisterAndLoginActivity while closing the
 * login screen itself.
 */
package com.sys.memoir.activity;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.sys.memoir.activity.AuthSteps.atLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void theAgreementLinkOpensTheAgreementAndPhoneLoginThePhoneScreen() {
        AppHost host = atLogin();
        LoginActivity login = host.top(LoginActivity.class);
        TextView agreement = login.findViewById(R.id.userAgreement_tv);
        Spanned text = (Spanned) agreement.getText();
        // Only the first clickable span is checked, and it must cover exactly the agreement's name
        // within the text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(agreement);
        host.top(UserAgreementActivity.class);
        host.back();

        host.open(R.id.phone_registerLogin, RegisterAndLoginActivity.class);
        host.back();
        // Nothing on top after going back from the phone screen shows that the login screen
        // finished when it opened that screen.
        assertTrue("the login screen closed behind the phone screen", host.top() == null);
    }
}
