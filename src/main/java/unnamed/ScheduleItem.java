package unnamed;

/**
 * One entry of the widget's schedule; start and end are in seconds since the epoch, spots reads
 * "filled/total".
 */
public final class ScheduleItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final String emoji;
    public final long start;
    public final long end;
    public final String venue;
    public final String status;
    public final String spots;

    public ScheduleItem(String id, String title, String subtitle, String emoji, long start, long end,
                        String venue, String status, String spots) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.emoji = emoji;
        this.start = start;
        this.end = end;
        this.venue = venue;
        this.status = status;
        this.spots = spots;
    }
}
