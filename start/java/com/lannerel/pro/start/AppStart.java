/*
 * Drives the app through its first-run path under Robolectric and prints each screen it reaches.
 * run sets up the test server and network, binds the billing intent to BillingServiceStandIn,
 * builds the launcher activity and then moves screen by screen. follow takes the next activity the
 * current one started, builds it and prints it. print walks the window's views through printRows,
 * which prints visible list rows and check boxes and recurses into other groups, using findText to
 * pick each row's label. Each step reads what the previous activity started, so the order of calls
 * in run cannot change.
 */
package com.lannerel.pro.start;

import static com.lannerel.pro.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.lannerel.pro.R;
import com.lannerel.pro.activity.ChangeServer;
import com.lannerel.pro.activity.PermissionSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the app on its host here, Robolectric, against the server stand-in. It launches the
 * launcher activity and goes on as a user would, printing each screen's title and its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        startServer();
        connectNetwork(true);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bindService call whose intent matches this action and package is answered with the
        // in-process BillingServiceStandIn, so no Play Store is needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent only names the launcher class, so the class is loaded by name. setup()
        // takes the activity through create, start and resume before it is printed.
        Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(splash);
        System.out.println("  dialog: " + app.getString(R.string.license_agreement_Title) + " -> Continue");
        // Presses the positive button of the license dialog printed just above.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Activity restarted = follow(splash);
        ActivityController<PermissionSettings> permissions = Robolectric.buildActivity(PermissionSettings.class, nextIntent(restarted, PermissionSettings.class)).setup();
        // The snackbar's action is clicked before printing, so the rows printed are those after
        // that tap.
        permissions.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        print(permissions.get());
        // For each box, Robolectric records the permission request instead of showing a prompt.
        // The loop grants the asked permissions on the shadow application and hands the result
        // back to the activity itself with request code 1.
        for (int box : new int[]{R.id.ReadPhoneState, R.id.WriteSdCard}) {
            permissions.get().findViewById(box).performClick();
            String[] asked = shadowOf(permissions.get()).getLastRequestedPermission().requestedPermissions;
            System.out.println("  system prompt: allow " + String.join(", ", asked));
            shadowOf(app).grantPermissions(asked);
            permissions.get().onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Pausing and resuming runs the activity's onPause and onResume again, now with the
        // permissions granted.
        permissions.pause().resume();

        Activity splashAgain = follow(permissions.get());
        // The splash's next started activity is read only once it reports that it is finishing.
        waitFor(splashAgain::isFinishing);
        // The cast throws ClassCastException if the splash moves to any screen other than
        // ChangeServer.
        ChangeServer changeServer = (ChangeServer) follow(splashAgain);
        System.out.println("  Next: " + ((TextView) changeServer.findViewById(R.id.ServerUrl)).getText());
        // Calls the button handler directly, with no view.
        changeServer.Next(null);
        waitFor(changeServer::isFinishing);

        follow(changeServer);
    }

    /** The activity that from started, shown and printed. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is followed once. With nothing started it returns null, and the next line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        print(next);
        return next;
    }

    private static void print(Activity activity) {
        // Prints a header such as "[ChangeServer] " followed by the title.
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle());
        printRows(activity.getWindow().getDecorView());
    }

    private static void printRows(View view) {
        // isShown also requires every ancestor to be visible. A shown list is read through its
        // adapter and not recursed into, so rows scrolled off screen print too.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView first = row instanceof TextView ? (TextView) row : findText(row);
                // If a row has no visible non-empty text, the adapter item's toString is printed
                // instead.
                System.out.println("  row: " + (first != null ? first.getText() : list.getAdapter().getItem(i)));
            }
        } else if (view instanceof CheckBox && view.isShown()) {
            // A checked box prints as "  [x] " followed by its label.
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printRows(((ViewGroup) view).getChildAt(i));
        }
    }

    private static TextView findText(View view) {
        // Searches depth-first and returns the first visible, non-empty TextView. Only the view's
        // own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
