/*
 * Checks which screen the app opens at start and that the intro screen appears only once. launch()
 * builds Splash, checks that its media player has started, and then advances the main looper in
 * two steps so that Splash's next screen is pinned to exactly 5 seconds. Between calls to
 * launch(), the tests change state: they finish the intro, sign in, set the waist or clear the
 * email. Each launch reads the preferences left by the earlier steps. The second test also opens
 * Intro from Home's drawer and checks that finishing it there starts nothing.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Splash plays its sound and after 5 s opens the next screen; Home shows the intro again. */
public class FirstLaunchTest extends AppTest {

    private Intent launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(splash.player).getState());
        // Idling 4900 ms and then 100 ms brackets the delay: nothing may start before 5 s and
        // something must start by 5 s, so a delay even slightly off fails one of the two asserts.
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
        // After Intro's done button has been pressed once, a later Splash skips Intro and goes
        // straight to Connect.
        assertEquals(Connect.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGoesHomeOnlyWithEmailAndWaist() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        // nanoTime gives each run a distinct email, so every run signs in a fresh account.
        String email = "first-" + System.nanoTime() + "@example.com";
        signedInUser("Asha", email);
        // A user who is signed in but has no waist yet is routed to CreateProfile; setting the
        // waist on the next line is what lets the following launch reach Home.
        assertEquals(CreateProfile.class.getName(), launch().getComponent().getClassName());
        prefs.setWaist("30");
        Intent home = launch();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // An empty email sends the user back to CreateProfile even with the waist set; the email
        // is restored afterwards so Home and the final launch see a complete profile.
        prefs.setEmail("");
        assertEquals(CreateProfile.class.getName(), launch().getComponent().getClassName());
        prefs.setEmail(email);

        Home screen = Robolectric.buildActivity(Home.class, home).setup().get();
        screen.findViewById(R.id.more).performClick();
        NavigationView drawer = screen.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.how_to_use, 0);
        Intent intro = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        // Intro opened from the drawer carries fromHome=true, and with it done only finishes,
        // unlike the first-launch case where done started Connect.
        assertTrue(intro.getBooleanExtra("fromHome", false));
        Intro again = Robolectric.buildActivity(Intro.class, intro).setup().get();
        again.findViewById(R.id.done).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertEquals(Home.class.getName(), launch().getComponent().getClassName());
    }
}
