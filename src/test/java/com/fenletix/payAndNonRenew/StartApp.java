/*
 * Walks the app's start-up as a launcher would: it builds Act_Splash, then builds and resumes each
 * activity the previous one started. It stops at the first activity that starts nothing, then
 * prints the visible text of that activity's view tree.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletix.lederman.Act_Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would: Act_Splash, then each activity it starts, and prints what
 * the last screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Act_Splash.class).setup().get();
        Intent next;
        // Each pass reads the intent the current activity started and makes its target the next
        // current activity.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Started " + next.getComponent().getShortClassName());
            // The component's class is loaded by name. asSubclass throws a ClassCastException if
            // that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }
}
