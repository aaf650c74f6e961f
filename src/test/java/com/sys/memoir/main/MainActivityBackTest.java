/*
 * Checks the back key on the memoir list: the first press warns with a toast and stays, and the
 * second press ends the process with exit status 0. System.exit is caught by a temporary
 * SecurityManager that turns it into an exception, and the test puts the earlier manager back
 * whatever happens.
 */
package com.sys.memoir.main;

import android.view.KeyEvent;

import com.sys.memoir.AppHost;
import com.sys.memoir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {

    /** The process end: System.exit throws here instead of ending the test's JVM; all else is allowed. */
    private static final class NoExit extends SecurityManager {
        /**
         * Left empty so that every other permission check passes while NoExit is installed.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The exit status goes into the message, and the test expects exactly "exit 0".
            throw new SecurityException("exit " + status);
        }
    }

    private static void pressBack(AppHost host) {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
    }

    @Test
    public void twoQuickBacksCloseTheScreensAndEndTheApp() {
        AppHost host = AppHost.signedIn();
        MainActivity main = host.top(MainActivity.class);
        // The earlier manager is kept and restored in finally, so later tests run without NoExit.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            pressBack(host);
            host.top(MainActivity.class);
            pressBack(host);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // Only the first press showed a toast, and after the exit no screen is left on top.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("再按一次退出" + main.getString(R.string.app_name), AppHost.toast());
        assertNull(host.screen(), host.top());
    }
}
