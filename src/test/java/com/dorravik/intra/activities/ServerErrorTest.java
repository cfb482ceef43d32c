package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;

import com.dorravik.intra.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServerErrorTest extends StandInTest {

    @Test
    public void unreachableServerEndsWithTheServerErrorMessageAfterTheRetries() throws Exception {
        signIn();
        server.stop();
        start(CircularSearch.class);
        waitUntil(() -> "There is some server error. Please try after some time".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://intranet.example/CircularMS/", prefs().getString("host", null));
    }
}
