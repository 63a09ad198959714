package com.weldenor;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part where Robolectric's own shadows only record: its TabActivity and TabHost keep
 * a tab's content out of the window, and its ViewAnimator keeps a displayed child of its own that
 * TextSwitcher.setText never reads. The shadows below implement nothing, so the framework's real
 * classes run, as on a device; the one for LocalActivityManager starts an intent tab's activity
 * as the system would, pausing the tab's activity shown before, and hands back its window.
 * HostTest applies them to every test.
 */
public final class RealFramework {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ViewAnimator.class)
    public static class Animator extends ShadowViewGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class Local {

        /** The activity of the intent tab started last. */
        static android.app.Activity started;

        /** This manager's tab activity that is shown, paused when another tab is started. */
        private ActivityController<? extends android.app.Activity> resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class);
            if (resumed != null)
                resumed.pause();
            resumed = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            started = resumed.get();
            return started.getWindow();
        }
    }
}
