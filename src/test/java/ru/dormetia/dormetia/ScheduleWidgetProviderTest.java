/*
 * Robolectric tests of the schedule widget: each writes a JSON schedule into
 * "HomeWidgetPreferences", places one widget so the provider renders it, then reads the text and
 * visibility of its views. Items are built relative to the current clock, so expected times and
 * headers are computed the same way. Later tests resize the widget, tap its views and drive
 * onEnabled, whose saved update times and alarms live in "InternalHomeWidgetPreferences" under
 * savedKey, the same prefs and key the stub scheduler uses.
 */
package ru.dormetia.dormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final SharedPreferences internal = app.getSharedPreferences("InternalHomeWidgetPreferences", 0);
    private final String savedKey = "scheduledUpdates." + ScheduleWidgetProvider.class.getName();
    /**
     * Seconds since the epoch, matching the start and end fields of the JSON items.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Changed by fiveItems, each call moving it one more day ahead, so each test calls fiveItems
     * at most once.
     */
    private final Calendar tomorrowNoon = Calendar.getInstance();

    // Each item lasts an hour; its subtitle is "Park".
    private static String item(String id, long start, String venue) {
        // With end one hour after start, an item starting 600 s ago is still running and one
        // starting 7200 s ago ended 3600 s ago; filled 3 and total 8 show as "3/8".
        return "{\"id\":\"" + id + "\",\"title\":\"Game " + id + "\",\"emoji\":\"⚽\",\"start\":" + start
                + ",\"end\":" + (start + 3600) + ",\"venue\":\"" + venue + "\",\"subtitle\":\"Park\","
                + "\"status\":\"open\",\"filled\":3,\"total\":8}";
    }

    // One ended item, then four to come.
    private String fiveItems() {
        // Only the hour is set; minutes and seconds keep the current clock values, which is why
        // the test checks just the "12:" prefix.
        tomorrowNoon.add(Calendar.DAY_OF_YEAR, 1);
        tomorrowNoon.set(Calendar.HOUR_OF_DAY, 12);
        // "old" has ended and must be dropped, "a" runs now, "b" is tomorrow, "c" and "d" are four
        // and five days out; b, c and d have an empty venue.
        return "{\"items\":[" + item("old", now - 7200, "Hall") + "," + item("a", now - 600, "Hall") + ","
                + item("b", tomorrowNoon.getTimeInMillis() / 1000, "") + "," + item("c", now + 4 * 86400, "")
                + "," + item("d", now + 5 * 86400, "") + "]}";
    }

    private int place(String schedule) {
        // commit is synchronous, so the schedule is stored before createWidgets places the widget
        // and the provider renders it.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("schedule", schedule).commit();
        return shadowOf(manager).createWidgets(ScheduleWidgetProvider.class, R.layout.widget_schedule, 1)[0];
    }

    private View view(int widget, int id) {
        return shadowOf(manager).getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private boolean shown(int widget, int id) {
        return view(widget, id).getVisibility() == View.VISIBLE;
    }

    private int resize(int widget, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        manager.updateAppWidgetOptions(widget, options);
        new ScheduleWidgetProvider().onAppWidgetOptionsChanged(app, manager, widget, options);
        int shown = 0;
        // Counts the slot containers that are visible, giving how many items the current size
        // fits.
        for (int slot : new int[]{R.id.slot_0, R.id.slot_1, R.id.slot_2}) if (shown(widget, slot)) shown++;
        return shown;
    }

    @Test
    public void placedWidgetShowsUpcomingItemsInTwoSlots() {
        int widget = place(fiveItems());
        // The running item "a" is headed "Сейчас" and shows its own start time.
        assertEquals("Сейчас", text(widget, R.id.h_0));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date((now - 600) * 1000)), text(widget, R.id.t_0));
        assertEquals("⚽ Game a", text(widget, R.id.ti_0));
        // Venue, spots and status are joined with " · ".
        assertEquals("Hall · 3/8 · open", text(widget, R.id.s_0));
        assertEquals("Завтра", text(widget, R.id.h_1));
        assertEquals("12:", text(widget, R.id.t_1).substring(0, 3));
        // Item "b" has an empty venue, so its subtitle falls back to "Park".
        assertEquals("Park · 3/8 · open", text(widget, R.id.s_1));
        // Four upcoming items and two shown slots leave "Ещё 2"; the third slot stays hidden at
        // the default size.
        assertFalse(shown(widget, R.id.slot_2));
        assertEquals("Ещё 2", text(widget, R.id.widget_more));
        assertFalse(shown(widget, R.id.widget_empty));
    }

    @Test
    public void emptyStatesForSignedOutNothingPlannedAndBadJson() {
        assertEquals("Войдите в DormeTia, чтобы видеть свои игры", text(place("{\"signedOut\":true}"), R.id.widget_empty));
        String nothing = "Пока ничего не запланировано.\nНайти игру →";
        // Only an ended item remains, so the nothing-planned text shows and the slots and the
        // "more" line are hidden.
        int ended = place("{\"items\":[" + item("old", now - 7200, "Hall") + "]}");
        assertEquals(nothing, text(ended, R.id.widget_empty));
        assertTrue(shown(ended, R.id.widget_empty));
        assertFalse(shown(ended, R.id.slot_0));
        assertFalse(shown(ended, R.id.widget_more));
        // Malformed JSON gives the same nothing-planned text as an empty schedule, not an error.
        assertEquals(nothing, text(place("{\"items\":[{]"), R.id.widget_empty));
    }

    @Test
    public void resizeFollowsMinHeight() {
        int widget = place(fiveItems());
        // A min height of 109 fits one slot, so "Ещё 3" counts the other three of the four
        // upcoming items.
        assertEquals(1, resize(widget, 109));
        assertEquals("Ещё 3", text(widget, R.id.widget_more));
        assertEquals(2, resize(widget, 199));
        // 199 still fits two slots and 200 fits three, so three slots begin between 199 and 200.
        assertEquals(3, resize(widget, 200));
        // Item "c" is neither now nor tomorrow, so its header is the Russian short weekday, day
        // and month.
        assertEquals(new SimpleDateFormat("EE, d MMM", new Locale("ru")).format(new Date((now + 4 * 86400) * 1000)),
                text(widget, R.id.h_2));
    }

    @Test
    public void tapsOpenMainActivityWithTheirLinks() {
        int widget = place(fiveItems());
        // Each pair is the view to tap and which link is expected: the root opens the list link,
        // slot_1, which shows item "b", opens the link ending in its id.
        for (int[] tap : new int[][]{{R.id.widget_root, 0}, {R.id.slot_1, 1}}) {
            view(widget, tap[0]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(tap[1] == 0 ? "dormetia://activities" : "dormetia://activities/b", started.getDataString());
            // Resolving the started intent checks that the deep link reaches MainActivity.
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }
    }

    @Test
    public void enabledSchedulesOnlyFutureUpdatesAndCancelsWhenNoneAreLeft() {
        // 1000 ms after the epoch is long past and later is an hour ahead, so only later should
        // survive.
        long later = System.currentTimeMillis() + 3_600_000;
        internal.edit().putString(savedKey, "[1000," + later + "]").commit();
        new ScheduleWidgetProvider().onEnabled(app);
        // The saved array is rewritten to hold only the future time, with one alarm set for it.
        assertEquals("[" + later + "]", internal.getString(savedKey, null));
        assertEquals(later, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With every saved time in the past, onEnabled removes the key and leaves no alarm.
        internal.edit().putString(savedKey, "[1000]").commit();
        new ScheduleWidgetProvider().onEnabled(app);
        assertNull(internal.getString(savedKey, null));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void scheduledUpdateRendersTheWidgetAgain() throws Exception {
        // The widget is placed before onEnabled because the alarm's broadcast carries the widget
        // ids that exist when it is scheduled.
        int widget = place("{\"signedOut\":true}");
        internal.edit().putString(savedKey, "[" + (System.currentTimeMillis() + 60_000) + "]").commit();
        new ScheduleWidgetProvider().onEnabled(app);
        // The schedule is replaced after scheduling, so the re-rendered title proves the alarm
        // made the provider read the prefs again.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("schedule", fiveItems()).commit();

        alarms.peekNextScheduledAlarm().operation.send();
        // The broadcast sent by the alarm is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⚽ Game a", text(widget, R.id.ti_0));
    }
}
