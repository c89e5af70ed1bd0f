/*
 * Immutable value holder: the constructor copies each argument into a public final field except
 * end, and the fields are read directly, with no getters.
 */
package ru.dormetia.dormetia;

/**
 * One entry of the widget's schedule: start is in seconds since the epoch, spots reads
 * "filled/total". The end is taken but not kept: the parser has already dropped ended items.
 */
public final class ScheduleItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String emoji;
    /**
     * Seconds, not milliseconds, so code showing the time must multiply by 1000 before building a
     * Date.
     */
    public final long start;
    public final String venue;
    public final String status;
    /**
     * Already formatted text such as "3/8", not two numbers, so nothing here can compare filled
     * against total.
     */
    public final String spots;

    public ScheduleItem(String id, String title, String subtitle, String emoji, long start, long end,
                        String venue, String status, String spots) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.emoji = emoji;
        this.start = start;
        this.venue = venue;
        this.status = status;
        this.spots = spots;
    }
}
