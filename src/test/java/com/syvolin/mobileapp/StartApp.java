/*
 * Launches the app at its first screen with Phone.launch, then prints the server URL and the
 * activity's class name. It then walks the window's view tree depth-first, printing each visible
 * field with its hint and text, each button and each non-empty text.
 */
package com.syvolin.mobileapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the stand-in server, opens the app at its launcher activity on
 * Robolectric's phone and prints what the first screen shows.
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = Phone.launch();
        System.out.println("Stand-in server: " + Phone.server().url());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the recursion skips an invisible view's children as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field:  " + field.getHint() + " [" + field.getText() + "]");
        } else if (view instanceof Button || (view instanceof TextView && view.isClickable())) {
            System.out.println("  button: " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text:   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
