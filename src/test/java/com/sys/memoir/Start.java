/*
 * Launches the app through AppHost, lets three seconds of clock pass so the splash's two-second
 * delay has run out, and prints whatever screen is then on top.
 */
package com.sys.memoir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: the app as Android starts it (Application, then SplashActivity from the launcher),
 * under Robolectric, on the stand-in server; prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost host = AppHost.launch();
        // The splash waits 2 s before it leads on.
        host.idleFor(3000);
        System.out.println(host.screen());
    }
}
