package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrotra.AppTest;
import com.dalrotra.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 8, job 1: Splash plays its sound and after 5 s opens the next screen. */
public class FirstLaunchTest extends AppTest {

    private Intent launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(splash.player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newUserSeesIntroOnceThenConnect() {
        Intent intro = launch();
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        Intro screen = Robolectric.buildActivity(Intro.class, intro).setup().get();
        screen.findViewById(R.id.done).performClick();
        assertEquals(Connect.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Connect.class.getName(), launch().getComponent().getClassName());
    }
}
