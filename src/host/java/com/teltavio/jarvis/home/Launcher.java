/*
 * Resolves the app's launcher activity from the package manager, brings it up in Robolectric and
 * prints what its main screen shows: the title, the start/stop button's text and state, the status
 * text, any permissions it asked for and the title of a dialog left showing. Nothing is asserted,
 * so the run fails only if a lookup or cast throws.
 */
package com.teltavio.jarvis.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host: Robolectric plays the phone, and this plays its launcher. It starts
 * the activity of the manifest's launcher intent and prints what the main screen shows.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry rather than being named
        // here; if there were no such entry the intent would be null and the next line would
        // throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible, so the views read below
        // hold what the screen shows right after launch.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        Button button = activity.findViewById(R.id.startStopButton);
        TextView status = activity.findViewById(R.id.ServicesStatusViewid);
        System.out.println("Screen: " + activity.getTitle() + " (" + main.getName() + ")");
        System.out.println("Button: " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        System.out.println("Status: " + status.getText());
        // An activity that asked for nothing leaves no request recorded; the empty array then
        // keeps the loop from printing any permission line.
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission() == null ? new String[0]
                : Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        for (String permission : asked) {
            System.out.println("Permission asked: " + permission);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Only a dialog still showing is reported, and a dialog without the support library's
            // alert title view prints an empty title.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + (title == null ? "" : title.getText()));
        }
    }
}
