/*
 * Drives one launch of the app from start to finish and records what the first screen after the
 * splash shows. It starts the local server and builds the launcher activity from the package
 * manager's launch intent. It then moves the main looper's clock ahead five seconds so the
 * splash's delayed start runs, and builds whichever activity the splash asked for. That screen's
 * visible texts are printed with both class names, and its view tree is drawn into a 480 by 800
 * bitmap that is saved as a PNG under target.
 */
package com.dalrotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotra.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (see README): the stand-in server from stubs/ on this machine, the app pointed at it,
 * then the app as Android runs it: DalroTra.onCreate (Robolectric creates the manifest's
 * Application), the manifest's launcher activity through its timer, and the screen it opens.
 * Left out of `mvn test`; run with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // StubServer.start returns the port already bound if the server is running, so a second
        // call in the same process reuses it.
        System.setProperty("dalrotra.server", "http://127.0.0.1:" + StubServer.start(0));
        // Robolectric plays no sound: it is told the media's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the intent's component name, so the test never names an activity
        // class; setup() takes it through create, start and resume and makes it visible.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // idleFor moves the main looper's clock ahead and runs delayed tasks due within five
        // seconds. If the splash waits longer, no activity has started yet, getNextStartedActivity
        // returns null and the next line throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder texts = new StringBuilder();
        View root = screen.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println(splash.getClass().getName() + " -> " + screen.getClass().getName() + texts);

        // The EXACTLY specs force the decor view to 480 by 800 whatever its layout asks, so layout
        // and drawing fill the bitmap; the class's NATIVE graphics mode is what lets draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped along with all its children, so only what a user
        // could see is printed; TextViews with empty text add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
