package com.weldenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: README runs it by name. It does the host's part only: resolves the
 * launcher activity of com.weldenor from the manifest, starts it as the system would, starts in
 * turn each activity it asks for, and prints what the screen shows.
 */
public class StartApp extends HostTest {

    @Test
    public void start() throws Exception {
        WebStandIn.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.weldenor");
        Activity activity = null;
        while (intent != null) {
            activity = launch(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println(describe(activity));
    }

    /** Starts the activity an intent names, resolving an implicit intent through the manifest. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity, its visible texts, and an open dialog's title, message and buttons. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Activity: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("Dialog: ");
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                sb.append(shadowOf(alert).getTitle()).append("\n  ").append(shadowOf(alert).getMessage());
                for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE)
                        sb.append("\n  [").append(button.getText()).append("]");
                }
            } else {
                texts(dialog.getWindow().getDecorView(), sb);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append("  ").append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i), sb);
        }
    }
}
