package com.sys.memoir.http;

import com.sys.memoir.data.bean.LoginInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RxHelperTest extends NetTestBase {

    @Test
    public void handResultHandsOnTheData() {
        AtomicReference<LoginInfo.DataBean> user = new AtomicReference<>();
        RxHelper.getDefault().login(new LoginPara(phone, PASSWORD))
                .compose(RxHelper.<LoginInfo.DataBean>handResult()).subscribe(user::set, failure::set);
        assertEquals(phone, await(user).phone);
        assertFalse(user.get().token.isEmpty());
    }

    @Test
    public void handResultCompletesEmptyOnSuccessWithoutData() {
        List<Void> items = new ArrayList<>();
        AtomicReference<Boolean> completed = new AtomicReference<>();
        RxHelper.getDefault().sendSmsCode(new SmsCode(phone, "1")).compose(RxHelper.<Void>handResult())
                .subscribe(items::add, failure::set, () -> completed.set(true));
        await(completed);
        assertTrue(items.isEmpty());
    }

    @Test
    public void handResultTurnsFailureIntoApiExceptionWithTheServersMsg() {
        LoginPara wrong = new LoginPara(phone, "wrong-password");
        String msg = RxHelper.getDefault().login(wrong).blockingFirst().msg;
        AtomicReference<Throwable> error = new AtomicReference<>();
        RxHelper.getDefault().login(wrong).compose(RxHelper.<LoginInfo.DataBean>handResult())
                .subscribe(data -> failure.set(new AssertionError("data on failure")), error::set);
        assertTrue(await(error) instanceof ApiException);
        assertFalse(msg.isEmpty());
        assertEquals(msg, error.get().getMessage());
    }
}
