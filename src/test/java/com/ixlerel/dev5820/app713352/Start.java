/*
 * Starts the app through AppHost and prints its screen() text, the same toolbar, rows and player
 * line that StartupTest asserts, for a person to read.
 */
package com.ixlerel.dev5820.app713352;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app in its host and prints what the screen shows.
 * Not a test; surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        System.out.println(AppHost.start().screen());
    }
}
