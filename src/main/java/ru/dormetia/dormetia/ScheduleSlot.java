/*
 * Groups the five view ids of one widget slot, so code filling a slot can set its container, day
 * header, time, title and subtitle views through one object.
 */
package ru.dormetia.dormetia;

/**
 * The view ids of one slot of the schedule widget.
 */
public final class ScheduleSlot {
    public final int container;
    public final int dayHeader;
    public final int timeText;
    public final int title;
    public final int sub;

    public ScheduleSlot(int container, int dayHeader, int timeText, int title, int sub) {
        this.container = container;
        this.dayHeader = dayHeader;
        this.timeText = timeText;
        this.title = title;
        this.sub = sub;
    }
}
