package com.weldenor;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for ActiveWorkout: Robolectric's own TabActivity and TabHost shadows only record
 * tabs, so a tab's content never reaches the window. These shadows implement nothing, so the
 * framework's real TabActivity and TabHost run, as on a device. Use with
 * {@code @Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class,
 * RealTabs.Spec.class})}.
 */
public final class RealTabs {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
