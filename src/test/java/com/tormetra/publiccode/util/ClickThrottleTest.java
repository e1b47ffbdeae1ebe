/*
 * Checks that ClickThrottle allows one click per 500 ms window shared by the whole process,
 * whatever context the call passes.
 */
package com.tormetra.publiccode.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickThrottleTest {
    @Test
    public void aSecondClickWithin500msIsRefusedWhicheverContextItComesFrom() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the window is process-wide: let any earlier click of this class loader expire first
        Thread.sleep(510);
        assertTrue(ClickThrottle.isClickAllowed(app));
        // A null context is accepted and refused only because of the shared window, so the context
        // plays no part in the decision.
        assertFalse(ClickThrottle.isClickAllowed(null));
        Thread.sleep(510);
        assertTrue(ClickThrottle.isClickAllowed(app));
    }
}
