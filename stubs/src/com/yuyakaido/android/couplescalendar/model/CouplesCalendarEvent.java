/*
 * Stand-in for CouplesCalendar's CouplesCalendarEvent (library not served): an event the
 * calendar marks, from its start day through its end day, in its colour.
 */
package com.yuyakaido.android.couplescalendar.model;

import java.util.Date;

public interface CouplesCalendarEvent {

    int getEventColor();

    void setEventColor(int eventColor);

    Date getStartAt();

    void setStartAt(Date startAt);

    Date getEndAt();

    void setEndAt(Date endAt);
}
