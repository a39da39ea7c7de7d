/*
 * Robolectric tests of three classes, judged by their expected results. fd is expected to write
 * nothing for null, to throw UnsupportedOperationException when writing a bitmap, to read a PNG
 * back at 3 by 2, and to return null for a null stream. ff is expected to carry a fixed event
 * name. fg is expected to keep three lists, print each on its own line and reject null for any of
 * them.
 */
package com.flurry.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FdFfFgTest {

    @Test
    public void bitmapSerializer() throws Exception {
        fd serializer = new fd();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.a(out, null);
        assertEquals(0, out.size());
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        try {
            serializer.a(out, bitmap);
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // The PNG is written by Bitmap itself, since the serializer's own write is expected to
        // throw.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        Bitmap read = (Bitmap) serializer.a(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
        assertNull(serializer.a(null));
    }

    @Test
    public void tickEventName() {
        assertEquals("com.flurry.android.sdk.TickEvent", new ff().a);
    }

    @Test
    public void capabilityLists() {
        List<String> all = Arrays.asList("video");
        List<Integer> allowed = Arrays.asList(1);
        List<Integer> blocked = Arrays.asList(2);
        fg caps = new fg(all, allowed, blocked);
        assertEquals(all, caps.c);
        assertEquals(allowed, caps.a);
        assertEquals(blocked, caps.b);
        assertEquals("All capabilities: [video],\nAllowed capabilities: [1],\nBlocked capabilities: [2],\n",
                caps.toString());
        // Each pass nulls one constructor argument in turn: i 0 nulls the all list, 1 the allowed
        // list, and 2 the blocked list.
        for (int i = 0; i < 3; i++) {
            try {
                new fg(i == 0 ? null : all, i == 1 ? null : allowed, i == 2 ? null : blocked);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
