/*
 * Checks which entry Helper's static bitmap cache drops when it is full: the test expects a page
 * of another circular to go before any page of the circular being added, and, once every entry
 * belongs to that circular, the page farthest from the new one.
 */
package com.dorravik.intra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private final Bitmap page = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    @After
    public void emptyTheCache() {
        // The cache and its replace position are static, so they are reset after each test;
        // otherwise entries and the position would carry over into the next test.
        ReflectionHelpers.setStaticField(Helper.class, "circularCache", null);
        ReflectionHelpers.setStaticField(Helper.class, "positionToReplace", 0);
    }

    @Test
    public void fullCacheKeepsTheCircularBeingReadAndDropsItsFarthestPageLast() {
        Helper.addBitmapToCache("OLD", "1", "1", page);
        for (int i = 1; i <= 49; i++) {
            Helper.addBitmapToCache("A", Integer.toString(i), "60", page);
        }
        // The cache now holds 50 entries (OLD's page 1 and A's pages 1 to 49); adding this one is
        // expected to push out OLD's page.
        Helper.addBitmapToCache("A", "50", "60", page); // full: another circular's slot goes first
        assertNull(Helper.getBitmapFromCache("OLD", "1"));
        assertEquals("60", Helper.getBitmapFromCache("A", "1").get("totalPage"));

        // Page 1 is 50 away from 51 and page 2 only 49, so page 1 is dropped and page 2 kept.
        Helper.addBitmapToCache("A", "51", "60", page); // all slots are A's: the page farthest from 51 goes
        assertNull(Helper.getBitmapFromCache("A", "1"));
        assertNotNull(Helper.getBitmapFromCache("A", "2"));
        assertNotNull(Helper.getBitmapFromCache("A", "51"));
    }
}
