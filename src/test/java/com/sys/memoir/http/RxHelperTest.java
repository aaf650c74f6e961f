/*
 * Tests of RxHelper.handResult against the server's real answers: a success that carries no data,
 * and two different refusals.
 */
package com.sys.memoir.http;

import com.sys.memoir.AppHost;
import com.sys.memoir.data.bean.LoginInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RxHelperTest {

    /** A success without data (the SMS code sent) completes, with no item and no error. */
    @Test
    public void handResultCompletesEmptyOnSuccessWithoutData() {
        AppHost host = new AppHost();
        List<Object> seen = new ArrayList<>();
        AtomicBoolean completed = new AtomicBoolean();
        RxHelper.getDefault().sendSmsCode(new SmsCode(AppHost.newPhone(), "1")).compose(RxHelper.<Void>handResult())
                .subscribe(seen::add, seen::add, () -> completed.set(true));
        host.waitFor("completion", completed::get);
        assertEquals("[]", seen.toString());
    }

    /** A refusal held on to keeps its own message when a later request is refused too. */
    @Test
    public void eachRefusalKeepsItsOwnMessage() {
        AppHost host = new AppHost();
        String phone = AppHost.newPhone();
        List<Throwable> refusals = new ArrayList<>();
        // The phone is new, so the first login is refused as an unknown user. Only after that is
        // the user created, so the second login is refused for its password.
        RxHelper.getDefault().login(new LoginPara(phone, "abc123")).compose(RxHelper.<LoginInfo.DataBean>handResult())
                .subscribe(data -> { }, refusals::add);
        host.waitFor("the first refusal", () -> refusals.size() == 1);
        host.server.newUser(phone, AppHost.PASSWORD);
        RxHelper.getDefault().login(new LoginPara(phone, "wrong12")).compose(RxHelper.<LoginInfo.DataBean>handResult())
                .subscribe(data -> { }, refusals::add);
        host.waitFor("the second refusal", () -> refusals.size() == 2);
        // The first refusal is read after the second has arrived, to show that its message was not
        // replaced.
        assertEquals("用户不存在", refusals.get(0).getMessage());
        assertEquals("密码错误", refusals.get(1).getMessage());
    }
}
