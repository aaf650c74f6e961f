package com.sys.memoir.http;

import com.sys.memoir.AppHost;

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
}
