/*
 * Draws a home-screen widget that shows up to three upcoming schedule entries from the JSON stored
 * under "schedule" in the "HomeWidgetPreferences" shared preferences. onUpdate and
 * onAppWidgetOptionsChanged both call updateWidget, which parses that JSON, drops entries that
 * have ended, picks how many slots fit the widget's reported minimum height, fills the slot views
 * listed in SLOTS and attaches deep-link PendingIntents. onEnabled reads the saved list of
 * scheduled update times from "InternalHomeWidgetPreferences", keeps the future ones and
 * re-registers them with WidgetUpdateScheduler, or cancels scheduling when none are left. Day
 * names, month names and times are formatted with the Russian locale.
 */
package ru.dormetia.dormetia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import unnamed.WidgetUpdateScheduler;

public final class ScheduleWidgetProvider extends AppWidgetProvider {

    public static final Locale russianLocale = new Locale("ru");

    // ===== Resource ID mapping =====

    private static final ScheduleSlot[] SLOTS = {
        new ScheduleSlot(R.id.slot_0, R.id.h_0, R.id.t_0, R.id.ti_0, R.id.s_0),
        new ScheduleSlot(R.id.slot_1, R.id.h_1, R.id.t_1, R.id.ti_1, R.id.s_1),
        new ScheduleSlot(R.id.slot_2, R.id.h_2, R.id.t_2, R.id.ti_2, R.id.s_2),
    };

    // ===== Lifecycle =====

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The preferences are fetched once and shared by every widget id in this batch.
        SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id, prefs);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The class's full name builds the stored key "scheduledUpdates.<name>" and also
        // identifies this widget to every WidgetUpdateScheduler call.
        String key = ScheduleWidgetProvider.class.getName();

        // Re-register the stored scheduled updates that are still in the future
        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        String json = prefs.getString("scheduledUpdates." + key, null);
        List<Long> scheduled = CollectionsKt.emptyList();
        if (json != null) {
            try {
                // The stored value is a JSON array of longs, and any JSONException leaves the list
                // empty.
                JSONArray array = new JSONArray(json);
                List<Long> parsed = new ArrayList<>();
                for (int i = 0, n = array.length(); i < n; i++) {
                    parsed.add(array.getLong(i));
                }
                scheduled = parsed;
            } catch (JSONException e) {
                // Unreadable data is treated as no scheduled updates
            }
        }

        long now = System.currentTimeMillis();
        List<Long> upcoming = new ArrayList<>();
        // Entries are compared with System.currentTimeMillis, so they are epoch milliseconds, and
        // an entry equal to now is dropped.
        for (long t : scheduled) if (t > now) upcoming.add(t);

        // Example: stored [1000, 5000] at now 3000 leaves [5000], which is saved back and
        // scheduled, while an all-past list cancels scheduling instead.
        if (upcoming.isEmpty()) {
            WidgetUpdateScheduler.cancelScheduledUpdates(context, key);
        } else {
            // Saving before scheduling rewrites the stored list with only the future times, so
            // past entries are pruned from preferences.
            WidgetUpdateScheduler.saveScheduledUpdates(context, key, upcoming);
            WidgetUpdateScheduler.scheduleUpdates(context, key, upcoming);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        // A resize can change the number of slots that fit, so the single resized widget is drawn
        // again.
        updateWidget(context, appWidgetManager, appWidgetId, prefs);
    }

    // ===== Rendering =====

    public static void updateWidget(Context context, AppWidgetManager manager,
                                    int appWidgetId, SharedPreferences prefs) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);

        String rawSchedule = prefs.getString("schedule", null);
        // The first element holds the entries that have not ended, and the second holds the
        // signedOut flag.
        Pair<List<ScheduleItem>, Boolean> data = parseSchedule(rawSchedule);
        List<ScheduleItem> games = data.getFirst();
        boolean signedOut = data.getSecond();

        // Ask widget host for current size
        Bundle opts = manager.getAppWidgetOptions(appWidgetId);
        int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        // Example: a height of 100 gives 1 slot, 150 or the default 180 gives 2, and 200 or more
        // gives 3.
        int maxSlots = minHeight < 110 ? 1 : minHeight < 200 ? 2 : 3;

        // Always make the whole widget tappable
        rv.setOnClickPendingIntent(R.id.widget_root, buildPendingIntent(0, context, "dormetia://activities"));

        // The view holds at most maxSlots items and never runs past the list's end, so an empty
        // list gives an empty view.
        List<ScheduleItem> visible = games.subList(0, Math.min(maxSlots, games.size()));

        // All three SLOTS are walked so that slots beyond the visible count are hidden explicitly.
        // The request codes 0 for the root, 1–3 for the slots and 4 for the empty text keep each
        // PendingIntent distinct.
        for (int i = 0; i < SLOTS.length; i++) {
            ScheduleSlot slot = SLOTS[i];
            ScheduleItem game = i < visible.size() ? visible.get(i) : null;

            if (game == null) {
                rv.setViewVisibility(slot.container, View.GONE);
                continue;
            }
            rv.setViewVisibility(slot.container, View.VISIBLE);
            rv.setTextViewText(slot.dayHeader, formatDayHeader(game.start));
            rv.setTextViewText(slot.timeText, formatTime(game.start));
            rv.setTextViewText(slot.title, game.emoji + " " + game.title);

            // The venue is preferred and the subtitle is the fallback, and empty parts are
            // skipped. Example: venue "", subtitle "Hall", spots "3/10", status "" gives "Hall ·
            // 3/10". Spots is never empty, since it is at least "0/0".
            String locationLine = game.venue.isEmpty() ? game.subtitle : game.venue;
            List<String> subParts = new ArrayList<>();
            for (String part : new String[]{locationLine, game.spots, game.status}) {
                if (part.length() > 0) subParts.add(part);
            }
            rv.setTextViewText(slot.sub, String.join(" · ", subParts));

            rv.setOnClickPendingIntent(slot.container,
                    buildPendingIntent(i + 1, context, "dormetia://activities/" + game.id));
        }

        // Both empty-state texts are set on every update, and the signedOut flag picks which one
        // shows, but it is visible only when no items remain.
        boolean showEmpty = visible.isEmpty();
        rv.setViewVisibility(R.id.widget_empty, showEmpty ? View.VISIBLE : View.GONE);
        rv.setTextViewText(R.id.widget_empty, signedOut
                ? "Войдите в DormeTia, чтобы видеть свои игры"
                : "Пока ничего не запланировано.\nНайти игру →");
        rv.setOnClickPendingIntent(R.id.widget_empty,
                buildPendingIntent(4, context, "dormetia://activities"));

        // This counts the items cut off by the slot limit, so 5 items shown in 2 slots gives "Ещё
        // 3".
        int more = games.size() - visible.size();
        rv.setViewVisibility(R.id.widget_more, more > 0 ? View.VISIBLE : View.GONE);
        rv.setTextViewText(R.id.widget_more, "Ещё " + more);

        manager.updateAppWidget(appWidgetId, rv);
    }

    // ===== Helpers =====

    public static PendingIntent buildPendingIntent(int requestCode, Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setPackage limits the VIEW intent to this app. FLAG_UPDATE_CURRENT together with
        // FLAG_IMMUTABLE replaces an existing PendingIntent that has the same request code.
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String formatDayHeader(long startSec) {
        // Start times are stored in epoch seconds and converted to milliseconds here.
        long ms = startSec * 1000L;
        long now = System.currentTimeMillis();

        // Items that have already started but not ended show "Сейчас", because ended items were
        // filtered out during parsing.
        if (ms <= now) return "Сейчас";

        Calendar g = Calendar.getInstance();
        g.setTimeInMillis(ms);
        Calendar n = Calendar.getInstance();

        boolean sameDay = g.get(Calendar.YEAR) == n.get(Calendar.YEAR)
                && g.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR);
        if (sameDay) return "Сегодня";

        // Calendar rolls the year over when a day is added, so Dec 31 plus one day still matches
        // Jan 1.
        n.add(Calendar.DAY_OF_YEAR, 1);
        boolean isTomorrow = g.get(Calendar.YEAR) == n.get(Calendar.YEAR)
                && g.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR);
        if (isTomorrow) return "Завтра";

        // Dates beyond tomorrow show an abbreviated weekday, the day and an abbreviated month.
        return new SimpleDateFormat("EE, d MMM", russianLocale).format(g.getTime());
    }

    private static String formatTime(long startSec) {
        // The time is shown in 24-hour form in the device's default time zone.
        return new SimpleDateFormat("HH:mm", russianLocale).format(new Date(startSec * 1000L));
    }

    // ===== Parsing =====

    // Returns the items that have not ended yet and the "signedOut" flag; any parse error yields no items.
    private static Pair<List<ScheduleItem>, Boolean> parseSchedule(String json) {
        // A null or empty string gives no items, with signedOut set to false.
        if (json == null || json.length() == 0) return new Pair<>(CollectionsKt.emptyList(), false);
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("items");
            // Here now is in seconds, to match the "end" field.
            long now = System.currentTimeMillis() / 1000L;
            List<ScheduleItem> games = new ArrayList<>();
            if (arr != null) {
                for (int i = 0, n = arr.length(); i < n; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    long end = o.optLong("end");
                    // A missing "end" reads as 0, and an end at or before now counts as ended, so
                    // either way the item is skipped.
                    if (end <= now) continue;
                    // Missing strings become empty, missing numbers become 0, and spots is built
                    // as "filled/total".
                    games.add(new ScheduleItem(
                            o.optString("id"),
                            o.optString("title"),
                            o.optString("subtitle"),
                            o.optString("emoji"),
                            o.optLong("start"),
                            end,
                            o.optString("venue"),
                            o.optString("status"),
                            o.optInt("filled") + "/" + o.optInt("total")));
                }
            }
            return new Pair<>(games, root.optBoolean("signedOut", false));
        } catch (Exception e) {
            // Any exception, such as an element that is not an object, discards the items parsed
            // so far and returns an empty result.
            return new Pair<>(CollectionsKt.emptyList(), false);
        }
    }
}
