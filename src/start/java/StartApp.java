// The start: runs the launcher activity IbohaoActivity under Robolectric on the stand-ins of
// stubs/device, lets its background work finish, prints the call-log rows that the screen shows
// and writes a picture of the screen to target/start/screen.png.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.stubs.PhoneStubs;
import com.lorvavik.ibohao.IbohaoActivity;
import com.lorvavik.search.ContactSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The native graphics mode below makes drawing the screen into a bitmap produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The providers are installed and seeded before the activity is built, so its first
        // queries see the data.
        PhoneStubs.install();
        PhoneStubs.seed(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(IbohaoActivity.class).setup().get();

        // The contacts load on the app's own threads; the call-log worker starts 1 s after the
        // first draw and reports back through the main looper.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to 100 rounds of 100 ms. The sleep gives the app's threads real time, and idle runs
        // whatever they posted to the main looper.
        for (int i = 0; i < 100 && ContactSource.loadCount == 0; i++) {
            Thread.sleep(100);
            main.idle();
        }
        // Thirty rounds move the main looper's clock 200 ms each, 6 s in all, well past the 1 s
        // delay of the call-log worker, with real sleeps for its results.
        for (int i = 0; i < 30; i++) {
            main.idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        main.idle();

        ListView list = activity.findViewById(R.id.contactlist);
        // Only rows currently attached as children, that is the visible ones, are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            appendTexts(list.getChildAt(i), row);
            System.out.println(row);
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and its folder is created first.
        File png = new File(System.getProperty("user.dir"), "target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getPath());
    }

    /** The texts of the visible TextViews in view, joined by " | ". */
    private static void appendTexts(View view, StringBuilder row) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Empty texts are left out, so no doubled separators appear.
                row.append(row.length() == 0 ? "" : " | ").append(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), row);
            }
        }
    }
}
