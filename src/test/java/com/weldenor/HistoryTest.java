/*
 * Exercises the workout history screens under Robolectric against workouts recorded through
 * HostTest.saveWorkout. It covers the sortable list with its open, re-upload and delete dialogs,
 * details stepping by keys and taps, the map tab's track and animation, the graph tab and its
 * point reduction, the records list, and the comparator. Each test starts from the workouts a, b
 * and c made in the field initialisers; tests that use the tab host keep it in tabs so tap can
 * reach its window.
 */
package com.weldenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.weldenor.controllers.WorkoutsController;
import com.weldenor.model.GraphPointCollection;
import com.weldenor.model.Settings;
import com.weldenor.model.Workout;
import com.weldenor.view.GraphView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Workouts list, details, map, graph and records. */
public class HistoryTest extends HostTest {

    /**
     * A plain host activity serves as the Context for saving, loading and deleting workouts.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    /** A: running, slowest distance; B: cycling, longest; C: walking, fastest and newest. */
    private final Workout a = saveWorkout(context, 1, 5, 0.0005);
    /**
     * Each saveWorkout first advances the clock a minute, so a, b and c are made in that order and
     * c is the newest. Fixes are 10 s apart, so b's 12 fixes span 110 s, c's 8 span 70 s and a's 5
     * span 40 s.
     */
    private final Workout b = saveWorkout(context, 2, 12, 0.0003);
    private final Workout c = saveWorkout(context, 3, 8, 0.0008);

    /**
     * Reads the ids the list adapter reports, in display order.
     */
    private static long[] ids(ListView view) {
        long[] ids = new long[view.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = view.getAdapter().getItemId(i);
        return ids;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String shown(Activity activity, int switcherId) {
        return ((TextView) ((TextSwitcher) activity.findViewById(switcherId)).getCurrentView()).getText().toString();
    }

    @Test
    public void theListSortsDeletesAndOpensWorkouts() {
        WorkoutsList list = Robolectric.buildActivity(WorkoutsList.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.workoutsList);
        assertArrayEquals(new long[] { c.id, b.id, a.id }, ids(view));

        // Row i is the expected order after choosing sort option i in the dialog, and firstInfo[i]
        // is the info text of the first row; for example, option 2 puts b first and shows its
        // total time.
        long[][] orders = { { c.id, b.id, a.id }, { c.id, b.id, a.id }, { b.id, c.id, a.id },
                { c.id, a.id, b.id }, { c.id, a.id, b.id }, { c.id, a.id, b.id }, { c.id, b.id, a.id } };
        String[] firstInfo = { c.getTimeStr(), c.getDistanceStr(0) + " m", b.getTotalTimeStr(),
                c.getAvgSpeedStr(0) + " km/h", c.getAvgPaceStr(0) + " min/km", c.getCalloriesStr() + "  kcal", "Walking" };
        for (int order = 0; order < 7; order++) {
            shadowOf(list).clickMenuItem(R.id.sort);
            shadowOf(latestAlert()).clickOnItem(order);
            assertArrayEquals(orders[order], ids(view));
            // Lays out the rows so getChildAt(0) exists before its info text is read.
            shadowOf(view).populateItems();
            assertEquals(firstInfo[order], text(view.getChildAt(0), R.id.info));
        }

        // Tapping b at position 1 must pass its id, its position and the whole displayed id list,
        // which the details screen steps through.
        view.performItemClick(view.getChildAt(1), 1, b.id);
        Intent tabs = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkoutTabs.class.getName(), tabs.getComponent().getClassName());
        assertEquals(b.id, tabs.getLongExtra("workoutId", 0));
        assertEquals(1, tabs.getIntExtra("position", -1));
        assertArrayEquals(new long[] { c.id, b.id, a.id }, tabs.getLongArrayExtra("workoutsList"));

        // slow is the newest workout, so the rebuilt list reads slow, c, b, a; c is marked sent,
        // so the second long-click option on it asks to re-upload, and that dialog is cancelled.
        Workout slow = saveWorkout(context, 1, 2, 0.0001);
        c.isSended = true;
        WorkoutsController.updateWorkout(c, list);
        list = Robolectric.buildActivity(WorkoutsList.class).setup().get();
        view = (ListView) list.findViewById(R.id.workoutsList);
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, c.id);
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(list.getString(R.string.reuploadWorkout), String.valueOf(shadowOf(latestAlert()).getTitle()));
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);

        // Option 0 deletes after confirmation: position 0 is slow, then position 2 of the
        // remaining c, b, a is a, leaving c and b shown.
        for (int position : new int[] { 0, 2 }) {
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0);
            shadowOf(latestAlert()).clickOnItem(0);
            click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        }
        assertArrayEquals(new long[] { c.id, b.id }, ids(view));
        assertNull(WorkoutsController.getWorkoutById(slow.id, list));
        assertEquals(a.id, WorkoutsController.getWorkoutById(a.id, list).id);
    }

    @Test
    public void ridesOnlyWithTheBikeExtraAndTheEmptyViewWithNone() {
        // With the WeldeNorBike extra only cycling workouts are listed, here b alone.
        Intent rides = new Intent(context, WorkoutsList.class).putExtra("WeldeNorBike", true);
        ListView view = (ListView) Robolectric.buildActivity(WorkoutsList.class, rides).setup().get()
                .findViewById(R.id.workoutsList);
        assertArrayEquals(new long[] { b.id }, ids(view));

        // Once every workout is deleted, the list shows its no_workouts view.
        for (Workout w : new Workout[] { a, b, c })
            WorkoutsController.deleteWorkout(w, context);
        WorkoutsList empty = Robolectric.buildActivity(WorkoutsList.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_workouts).getVisibility());
    }

    /**
     * Opens details for a position in the fixed list c, b, a, with the matching id and the record
     * flag.
     */
    private WorkoutDetails details(int position, boolean isRecord) {
        Intent i = new Intent(context, WorkoutDetails.class).putExtra("workoutId", new long[] { c.id, b.id, a.id }[position])
                .putExtra("workoutsList", new long[] { c.id, b.id, a.id }).putExtra("position", position)
                .putExtra("isRecord", isRecord);
        return Robolectric.buildActivity(WorkoutDetails.class, i).setup().get();
    }

    @Test
    public void detailsShowTheStatsAndStepThroughTheList() {
        // Imperial units, so distance shows in mi and speed in mph.
        Settings.getInstance().setMetric(Settings.IMPERIAL, context);
        WorkoutDetails d = details(1, false);
        assertEquals(b.getDistanceStr(1), shown(d, R.id.distanceSwitcher));
        assertEquals("mi", text(d.getWindow().getDecorView(), R.id.distanceUnit));
        assertEquals("mph", text(d.getWindow().getDecorView(), R.id.speedUnit));
        assertEquals("Cycling", shown(d, R.id.typeSwitcher));
        // currentSwitcher counts from one: position 1 shows 2.
        assertEquals("2", shown(d, R.id.currentSwitcher));

        // Down moves forward: position 2 is a, Running, and a second down at the end still shows
        // 3; up returns to 2.
        d.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("Running", shown(d, R.id.typeSwitcher));
        d.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("3", shown(d, R.id.currentSwitcher));
        d.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals("2", shown(d, R.id.currentSwitcher));

        Intent i = new Intent(context, WorkoutTabs.class).putExtra("workoutId", b.id)
                .putExtra("workoutsList", new long[] { c.id, b.id, a.id }).putExtra("position", 1);
        // inTab is the details activity read from RealFramework.Local.started after the tabs are
        // set up; a tap in its upper half steps back to c (Walking), and one in the lower half
        // steps forward again to position 2.
        tabs = Robolectric.buildActivity(WorkoutTabs.class, i).setup().get();
        WorkoutDetails inTab = (WorkoutDetails) RealFramework.Local.started;
        tap(inTab, true);
        assertEquals("Walking", shown(inTab, R.id.typeSwitcher));
        tap(inTab, false);
        assertEquals("2", shown(inTab, R.id.currentSwitcher));

        // Confirming the delete ends d with DELETE_CODE as its result.
        shadowOf(d).clickMenuItem(R.id.delete);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(WorkoutDetails.DELETE_CODE, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());
    }

    /** One tap, a down then an up, sent to the tabs' window in the upper or lower half of the details in tab d. */
    private void tap(WorkoutDetails d, boolean upper) {
        View details = d.getWindow().getDecorView();
        int[] at = new int[2];
        details.getLocationInWindow(at);
        // One pixel inside the top or bottom edge and 10 px from the left, in window coordinates.
        float y = at[1] + (upper ? 1 : details.getHeight() - 1);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            tabs.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, y, 0));
    }

    @Test
    public void recordDetailsHaveNoStepsAndNoMenu() {
        // In record mode the key does not step away from b, and the options menu stays empty.
        WorkoutDetails d = details(1, true);
        d.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("Cycling", shown(d, R.id.typeSwitcher));
        d.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(d).getOptionsMenu().size());
    }

    /**
     * Set by tab and by the details test, so tap can send events to the tab host's window.
     */
    private WorkoutTabs tabs;

    /** The host's part: WorkoutTabs with workout w, its details tab started, then tab tag chosen. */
    private Activity tab(Workout w, String tag) {
        Intent i = new Intent(context, WorkoutTabs.class).putExtra("workoutId", w.id)
                .putExtra("workoutsList", new long[] { w.id });
        tabs = Robolectric.buildActivity(WorkoutTabs.class, i).setup().get();
        tabs.getTabHost().setCurrentTabByTag(tag);
        return RealFramework.Local.started;
    }

    @Test
    public void theMapDrawsTheTrackAndAnimatesAlongIt() throws InterruptedException {
        // b is used: 12 fixes from 59.9 degrees north in 0.0003-degree steps, at 10.7 east.
        WorkoutMap map = (WorkoutMap) tab(b, WorkoutTabs.MAP_TAB);
        MapView view = (MapView) map.findViewById(R.id.map);
        // The loading thread leaves the map to the UI thread: it stays unchanged while the main looper is still.
        Thread.sleep(500);
        assertEquals(0, view.getMapCenter().getLatitudeE6());
        // The progress dialog closing marks the end of loading; the view must then have a size, be
        // zoomed past level 10, and project both the first fix and the last, 59.9 + 11 × 0.0003
        // degrees, inside its height.
        waitFor(() -> !latestDialog().isShowing());
        assertTrue(view.getHeight() > 0 && view.getZoomLevel() > 10);
        for (double lat : new double[] { 59.9, 59.9 + 11 * 0.0003 }) {
            Point p = view.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (lat * 1E6), 10700000), null);
            assertTrue(p.y >= 0 && p.y <= view.getHeight());
        }
        // Draws the map onto an off-screen bitmap so its draw path runs.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        shadowOf(map).clickMenuItem(R.id.changeView);
        assertTrue(view.isSatellite());
        int last = (int) ((59.9 + 11 * 0.0003) * 1E6);
        animateToTheFifthFix(map, view);
        // Pressing startStop mid-animation, then a second of looper time, must leave the centre on
        // the last fix.
        shadowOf(map).clickMenuItem(R.id.startStop);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(last, view.getMapCenter().getLatitudeE6());

        animateToTheFifthFix(map, view);
        // Leaving the map tab mid-animation must let the scheduled tasks drain within 20 steps and
        // still end on the last fix.
        tabs.getTabHost().setCurrentTabByTag(WorkoutTabs.DETAILS_TAB);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 20 && !main.getNextScheduledTaskTime().isZero(); task++)
            main.runOneTask();
        assertTrue(main.getNextScheduledTaskTime().isZero());
        assertEquals(last, view.getMapCenter().getLatitudeE6());
    }

    /** Starts the animation from the first fix and runs the main looper to its next step. */
    private static void animateToTheFifthFix(WorkoutMap map, MapView view) {
        // Starting centres on the first fix at 59900000 microdegrees; tasks then run one at a
        // time, at most 20, until the centre moves, and it must land on fix index 5.
        shadowOf(map).clickMenuItem(R.id.startStop);
        assertEquals(59900000, view.getMapCenter().getLatitudeE6());
        for (int step = 0; step < 20 && view.getMapCenter().getLatitudeE6() == 59900000; step++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals((int) ((59.9 + 5 * 0.0003) * 1E6), view.getMapCenter().getLatitudeE6());
    }

    @Test
    public void theGraphIsComputedAndDrawnForShortAndLongWorkouts() {
        Settings.getInstance().setMetric(Settings.IMPERIAL, context);
        for (Workout w : new Workout[] { c, b }) {
            // c has 8 fixes and b has 12, one under and one over the ten segments the graph keeps.
            WorkoutGraph graph = (WorkoutGraph) tab(w, WorkoutTabs.GRAPH_TAB);
            View view = graph.findViewById(R.id.graph);
            waitFor(() -> !latestDialog().isShowing());
            List<String> labels = new ArrayList<String>();
            // A Canvas whose drawTextOnPath records each label instead of drawing it.
            view.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                    labels.add(text);
                }
            });
            // The labels must include the workout's imperial distance with two decimals.
            assertTrue(labels.contains(String.format("%.2f", w.getDistance(Settings.IMPERIAL))));
            // A GraphView built directly with null attributes must also draw.
            new GraphView(graph, null, 0).draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void graphPointsAreOnePerSegmentUpToTenThenTenSegments() {
        // Latitudes are 59.9 + i × 0.0001 × (i % 3 + 1), so the distances between neighbours
        // differ; fixes are 10 s apart.
        Workout w = new Workout(1, 70);
        for (int i = 0; i < 23; i++)
            w.locations.add(new com.weldenor.model.MyLocation(fix(59.9 + i * 0.0001 * (i % 3 + 1), 10.7, i * 10000L), false, false));
        GraphPointCollection many = new GraphPointCollection(w);
        many.calculateGraphPoints();
        // The 22 segments reduce to 10 points; the last point carries the whole path length summed
        // below and the full 22 × 10 s = 220000 ms.
        assertEquals(10, many.points.size());
        double path = 0;
        for (int i = 1; i < 23; i++)
            path += w.locations.get(i).getDistance(w.locations.get(i - 1));
        assertEquals(path, many.points.get(9).distance, 0.01);
        assertEquals(220000, many.points.get(9).time);

        // Eight fixes remain, giving 7 segments and so one point per segment; because the spacing
        // is uneven, the fastest and slowest speeds differ.
        w.locations.subList(8, 23).clear();
        GraphPointCollection few = new GraphPointCollection(w);
        few.calculateGraphPoints();
        assertEquals(7, few.points.size());
        assertTrue(few.maxSpeed.speed > few.minSpeed.speed);
    }

    @Test
    public void recordsShowTheBestPerTypeWithTheTotals() {
        // Adds a second running workout and one of activity id 19, which appears under Other.
        saveWorkout(context, 1, 5, 0.0005);
        saveWorkout(context, 19, 3, 0.0005);
        RecordsList records = Robolectric.buildActivity(RecordsList.class).setup().get();
        ExpandableListView list = (ExpandableListView) records.findViewById(R.id.recordsList);
        // Four types now have records; Running, group 0, has three rows.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        List<String> groups = new ArrayList<String>();
        for (int g = 0; g < 4; g++)
            groups.add(String.valueOf(((java.util.Map<?, ?>) list.getExpandableListAdapter().getGroup(g)).get("group_name")));
        assertEquals(List.of("Running", "Cycling", "Walking", "Other"), groups);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        TextView header = (TextView) records.findViewById(R.id.lbl_header);
        // The fix times of the five workouts span 40, 110, 70, 40 and 20 s, which add up to the
        // 4:40 the header shows.
        assertTrue(header.getText().toString().contains("00:04:40"));

        // Resetting redraws the header with zero time.
        shadowOf(records).clickMenuItem(R.id.resetTotalUsage);
        assertTrue(header.getText().toString().contains("00:00:00"));

        // Flat position 1 is the first row of Running, which is a, the older of the two equal
        // running workouts.
        list.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(WorkoutTabs.class.getName(), open.getComponent().getClassName());
        assertEquals(a.id, open.getLongExtra("workoutId", 0));
        assertTrue(open.getBooleanExtra("isRecord", false));
    }

    @Test
    public void aTieKeepsTheOlderRecord() {
        // same repeats a's fixes; the record stays with a, so only a counts as a record.
        Workout same = saveWorkout(context, 1, 5, 0.0005);
        assertEquals(a.id, Settings.getInstance().getRecords(context).get(0).get(0).id);
        assertTrue(WorkoutsController.isRecord(a, context));
        assertTrue(!WorkoutsController.isRecord(same, context));
    }

    @Test
    public void theComparatorOrdersDescendingAndTiesCompareEqual() {
        List<Workout> ws = new ArrayList<Workout>(List.of(a, b, c));
        // Calories sort the list c, a, b; type sorts it c, b, a (walking, cycling, running);
        // comparing a workout with itself gives 0.
        Collections.sort(ws, new WorkoutsController.WorkoutsComparator(WorkoutsController.BY_CALLORIES));
        assertEquals(List.of(c, a, b), ws);
        Collections.sort(ws, new WorkoutsController.WorkoutsComparator(WorkoutsController.BY_TYPE));
        assertEquals(List.of(c, b, a), ws);
        assertEquals(0, new WorkoutsController.WorkoutsComparator(WorkoutsController.BY_DATE).compare(a, a));
    }
}
