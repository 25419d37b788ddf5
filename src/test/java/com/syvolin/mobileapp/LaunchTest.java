/*
 * Launches the app's entry activity under Robolectric and checks that it is LoginActivity, with
 * its email and password fields, sign-in button and version label all in the layout.
 */
package com.syvolin.mobileapp;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.mobileapp.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheSignInForm() {
        Activity activity = Phone.launch();

        assertTrue(activity instanceof LoginActivity);
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        assertNotNull(email);
        assertNotNull(password);
        assertNotNull(activity.findViewById(R.id.sign_in_button));
        // The version label is compared as exact text, so any change to the version the screen
        // shows must be made here as well.
        assertEquals("2.3.1", ((TextView) activity.findViewById(R.id.textview_version)).getText().toString());
    }
}
