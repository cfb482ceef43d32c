/*
 * Checks which part of the Login layout shows on start: with nothing stored, the ID and mobile
 * setup fields show, and once any value sits under the "hpin" preference key, the PIN login shows
 * instead.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;

import com.dorravik.intra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on the plain Robolectric runner, not StandInTest, so only the activity and its default
 * preferences take part.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    @Test
    public void firstRunShowsIdAndMobileThenPinOnceOneIsStored() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_setup_wrapper).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.wrapper_user_id).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_wrapper).getVisibility());

        // Any value under "hpin" is enough, and the second build reads the same default
        // preferences, so the layout switches without a PIN ever being typed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("hpin", "stored").apply();
        login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.login_setup_wrapper).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_login_wrapper).getVisibility());
    }
}
