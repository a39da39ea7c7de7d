/*
 * Steps the singleton session manager through calls whose order matters, since each assert reads
 * state that earlier calls left. An empty key starts nothing, a first key starts a session with
 * logging at level 3, a second key keeps the first key, and endSession leaves the session active.
 */
package com.google.ads.mediation.flurry.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlurryManagerTest {

    @Test
    public void startSessionBuildsOneSessionAndEndSessionIsANoOp() {
        Context context = RuntimeEnvironment.getApplication();
        // Ends any session a previous test left, so the empty-key check starts with no session.
        FlurryAgent.onEndSession(context);
        FlurryManager manager = FlurryManager.getInstance();
        assertEquals("6.8.0.r1", FlurryAgent.getOrigins().get("Flurry_DFP_Android"));

        manager.startSession(context, "");
        assertFalse(FlurryAgent.isSessionActive());

        manager.setLoggingEnabled(true);
        manager.startSession(context, "key-1");
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("key-1", FlurryAgent.getApiKey());
        assertTrue(FlurryAgent.getSettings().logEnabled);
        assertEquals(3, FlurryAgent.getSettings().logLevel);

        manager.startSession(context, "key-2");
        assertEquals("key-1", FlurryAgent.getApiKey());

        manager.endSession(context);
        assertTrue(FlurryAgent.isSessionActive());
    }
}
