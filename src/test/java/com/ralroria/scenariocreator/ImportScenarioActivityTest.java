/*
 * Checks that ImportScenarioActivity reads a content URI from its launching intent once and then
 * clears the intent's data, while other schemes go unread. open registers a counting stream for
 * the URI before building the activity.
 */
package com.ralroria.scenariocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportScenarioActivityTest {
    /**
     * Starts at zero in each test, because JUnit makes a fresh instance for every test method.
     */
    int reads;

    /** Opens the activity on uri, whose content the host counts each time it is opened. */
    ImportScenarioActivity open(String uri) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> {
            reads++;
            return new ByteArrayInputStream("a\nb".getBytes());
        });
        return Robolectric.buildActivity(ImportScenarioActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    @Test
    public void readsContentOnceAndClearsTheData() {
        // setup has already run create, start and resume, so the read and the clearing are done by
        // this point.
        assertNull(open("content://host/s.txt").getIntent().getData());
        assertEquals(1, reads);
    }

    @Test
    public void otherSchemesAreNotRead() {
        open("file:///sdcard/s.txt");
        assertEquals(0, reads);
    }
}
