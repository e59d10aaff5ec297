/*
 * reset must run before each test builds an activity. waitFor alternates fake looper time with
 * real sleeps, so that both posted messages and the app's own threads make progress.
 */
package com.bohao.zhineng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bohao.zhineng.stubs.PhoneStubs;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.ResultRegistry;
import com.lorvavik.search.SearchEngine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What every test of the app needs: the seeded stand-ins of stubs/device, a fresh start of the
 * app's static state (Robolectric keeps statics from test to test), and a way to wait for the
 * app's own threads.
 */
public final class TestSupport {
    /**
     * Taken when this class is first loaded; reset restores these values.
     */
    private static final boolean[] SOURCES = SearchEngine.sourceEnabled.clone();

    /** Fresh static state and stand-ins; seeds them unless empty is asked for. */
    public static void reset(boolean seed) throws Exception {
        Field instance = SearchEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The values are copied into the existing array instead of replacing it.
        System.arraycopy(SOURCES, 0, SearchEngine.sourceEnabled, 0, SOURCES.length);
        SearchEngine.hotSort = true;
        SearchEngine.pinyinSearch = true;
        // Runs after pinyinSearch is set, so subtitles are rebuilt with the new setting.
        ResultRegistry.flush();
        ContactSource.contactsChanged = false;
        ContactSource.phoneNumbersChanged = false;
        ContactSource.callLogLoaded = false;
        ContactSource.loadCount = 0;
        // Installed before seeding, which writes through the installed providers.
        PhoneStubs.install();
        if (seed) {
            PhoneStubs.seed(RuntimeEnvironment.getApplication());
        }
    }

    /** Runs the main looper, delayed messages included, until condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each round advances the looper clock 100 ms so that delayed messages fire, then
            // sleeps 50 ms of real time for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, which ends the test.
        fail("condition not reached");
    }
}
