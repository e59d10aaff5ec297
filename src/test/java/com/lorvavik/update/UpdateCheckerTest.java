/*
 * Tests the app's update check end to end. Each test writes a version.json into a temporary
 * folder, serves that folder over local HTTP on port 8765, opens the activity's settings menu and
 * clicks its seventh grid item. It then checks the notifications and toasts that follow. A served
 * version that differs from the app's version name must post exactly one notification that opens
 * the served link and must store lastUpdateTime. A matching version must only show a toast. The
 * server is started before each test and stopped after it.
 */
package com.lorvavik.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;
import com.bohao.zhineng.stubs.UpdateServer;
import com.lorvavik.ibohao.IbohaoActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * This URL is only written into version.json and compared with the notification's intent; no
     * file is ever served at this path.
     */
    private static final String APK = "http://127.0.0.1:8765/ibohao.apk";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private IbohaoActivity a;

    @Before
    public void start() throws Exception {
        TestSupport.reset(true);
        // The port must match the one in APK and the one the app fetches from; stop() closes the
        // server so the next test can bind it again.
        server = UpdateServer.start(folder.getRoot(), 8765);
        a = Robolectric.buildActivity(IbohaoActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds a fresh list each call, which lets the waitFor conditions see notifications posted
     * after the click.
     */
    private List<Notification> notes() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Serves version, then picks "check update" in the menu grid. */
    private void check(String version) throws Exception {
        // Writing the file again overwrites the earlier one, so a second call in the same test
        // serves the new version.
        Files.writeString(folder.getRoot().toPath().resolve("version.json"),
                "{\"version\": \"" + version + "\", \"url\": \"" + APK + "\"}");
        a.findViewById(R.id.buttonsettings).performClick();
        // The grid is searched for in every view the window manager holds, not in the activity's
        // own layout.
        ShadowWindowManagerImpl windows = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        for (var v : windows.getViews()) {
            GridView grid = v.findViewById(R.id.gv_setting_menu);
            if (grid != null) {
                // Position 6 is the seventh item, which the javadoc names as the update check.
                grid.performItemClick(null, 6, grid.getAdapter().getItemId(6));
            }
        }
    }

    @Test
    public void otherVersionNotifiesWithDownloadLink() throws Exception {
        check("1.1");
        TestSupport.waitFor(() -> notes().size() == 1);
        Intent open = shadowOf(notes().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(APK, open.getDataString());
        // 0 is the default for a missing key, so any stored time passes; the exact value is not
        // checked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getLong("lastUpdateTime", 0) > 0);
    }

    @Test
    public void ownVersionToastsLatest() throws Exception {
        // Relies on the app's own version name being 1.0 when it runs under the test runner.
        check("1.0");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.update_latest_version), ShadowToast.getTextOfLatestToast());
        assertTrue(notes().isEmpty());
    }

    @Test
    public void versionIsComparedExactlyWithTheManifestVersion() throws Exception {
        // Serving 1.10 after this must still notify, even though 1.10 and 1.1 are equal as decimal
        // numbers; only an exact string comparison tells them apart.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.1";
        check("1.10");
        TestSupport.waitFor(() -> notes().size() == 1);
        check("1.1");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The second check only showed a toast, so the single notification is still the one from
        // 1.10.
        assertEquals(1, notes().size());
    }
}
