/*
 * Checks that Strings.loadStrings fills its static fields from the app's string resources.
 */
package com.teltavik.gem.libraries;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    @Test
    public void loadStringsReadsTheResources() {
        // The fields are blanked first, so the checks pass only if loadStrings itself writes them,
        // not through values some earlier code left behind.
        Strings.SENT = "";
        Strings.UNKNOWN = "";
        Strings.LOCATION_TITLE = "";
        Strings.OK_MESSAGE = "";
        Strings.loadStrings(RuntimeEnvironment.getApplication());
        assertEquals("Sent!", Strings.SENT);
        assertEquals("Unknown", Strings.UNKNOWN);
        assertEquals("Location", Strings.LOCATION_TITLE);
        assertEquals("I'm OK from", Strings.OK_MESSAGE);
    }
}
