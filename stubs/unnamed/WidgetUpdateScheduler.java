/*
 * Saving only writes the JSON array, and scheduling sets one RTC alarm per time under request
 * codes 0, 1 and so on. Each alarm's broadcast carries the widget ids placed when scheduleUpdates
 * ran, so a widget placed later is not among them. Cancelling also removes the saved array.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;

/**
 * Small replacement for the home-widget plugin's update scheduler, which no registry here serves.
 * The times (ms since the epoch) are kept as a JSON array in prefs "InternalHomeWidgetPreferences"
 * under "scheduledUpdates.<key>", key being the provider's class name; each time gets an
 * AlarmManager alarm that sends the provider APPWIDGET_UPDATE for its placed widgets.
 */
public final class WidgetUpdateScheduler {

    public static void saveScheduledUpdates(Context context, String key, List<Long> times) {
        context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString("scheduledUpdates." + key, new JSONArray(times).toString()).apply();
    }

    public static void scheduleUpdates(Context context, String key, List<Long> times) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, key));
        Intent intent = updateIntent(context, key).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        for (int i = 0; i < times.size(); i++) {
            alarms.set(AlarmManager.RTC, times.get(i), PendingIntent.getBroadcast(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public static void cancelScheduledUpdates(Context context, String key) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The alarms were set with request codes 0, 1, ...: cancel until one is not found.
        for (int i = 0; ; i++) {
            PendingIntent pending = PendingIntent.getBroadcast(context, i, updateIntent(context, key),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending == null) break;
            alarms.cancel(pending);
            pending.cancel();
        }
        context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .remove("scheduledUpdates." + key).apply();
    }

    private static Intent updateIntent(Context context, String key) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClassName(context, key);
    }
}
