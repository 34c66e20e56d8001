/*
 * Stand-in for CouplesCalendar's CouplesCalendarView (library not served). A vertical
 * LinearLayout built in code: a row with "<" and ">" buttons, a row of weekday names, and a
 * 7-column grid of the shown month's days (plain TextViews with the day number; cells outside
 * the month are blank). Days covered by an event (start day through end day) get the event's
 * colour as background. Tapping a day calls OnDateClickListener with that day (local
 * midnight); "<" / ">" move to the previous / next month, rebuild the grid and call
 * OnMonthChangeListener with the first day of the new month. It starts on the current month.
 */
package com.yuyakaido.android.couplescalendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuyakaido.android.couplescalendar.model.CouplesCalendarEvent;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds a month grid in code: init sets mMonth to the first of the current month at local
 * midnight before adding the rows, and each setEvents call or month step clears and rebuilds the
 * whole grid from mMonth and its own event list. Leading blanks are the first day's weekday offset
 * from the locale's first day of week, so a month starting on Wednesday with Sunday-first weeks
 * gets (4 - 1 + 7) % 7 = 3. Where events overlap, the last-listed one colours the day; an event
 * with no end counts as one day, and an end before the start falls back to the start day.
 */
public class CouplesCalendarView extends LinearLayout {

    public interface OnMonthChangeListener {
        void onMonthChange(Date month);
    }

    public interface OnDateClickListener {
        void onDateClick(Date date);
    }

    private static final int DAYS_IN_WEEK = 7;

    private final List<CouplesCalendarEvent> mEvents = new ArrayList<CouplesCalendarEvent>();
    /** First day of the shown month, local midnight. */
    private final Calendar mMonth = Calendar.getInstance();
    private LinearLayout mGrid;
    private OnMonthChangeListener mOnMonthChangeListener;
    private OnDateClickListener mOnDateClickListener;

    public CouplesCalendarView(Context context) {
        super(context);
        init(context);
    }

    public CouplesCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        toStartOfDay(mMonth);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        View spacer = new View(context);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        navigation.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        navigation.addView(spacer, new LayoutParams(0, 0, 1f));
        navigation.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(navigation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(context);
        weekdays.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int firstDayOfWeek = mMonth.getFirstDayOfWeek();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            int dayOfWeek = (firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[dayOfWeek]);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        buildGrid();
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mOnMonthChangeListener = listener;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        mOnDateClickListener = listener;
    }

    /** Replaces the events and redraws the shown month with them marked. */
    public void setEvents(List<CouplesCalendarEvent> events) {
        mEvents.clear();
        if (events != null) {
            mEvents.addAll(events);
        }
        buildGrid();
    }

    private void moveMonth(int delta) {
        mMonth.add(Calendar.MONTH, delta);
        buildGrid();
        if (mOnMonthChangeListener != null) {
            mOnMonthChangeListener.onMonthChange(mMonth.getTime());
        }
    }

    private void buildGrid() {
        Context context = getContext();
        mGrid.removeAllViews();

        int daysInMonth = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int leadingBlanks = (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        int cells = leadingBlanks + daysInMonth;
        int rows = (cells + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK;

        LinearLayout row = null;
        for (int cell = 0; cell < rows * DAYS_IN_WEEK; cell++) {
            if (cell % DAYS_IN_WEEK == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                mGrid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, 16, 0, 16);
            int dayOfMonth = cell - leadingBlanks + 1;
            if (dayOfMonth >= 1 && dayOfMonth <= daysInMonth) {
                Calendar day = (Calendar) mMonth.clone();
                day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                final Date date = day.getTime();
                dayView.setText(String.valueOf(dayOfMonth));
                CouplesCalendarEvent event = eventOn(day);
                if (event != null) {
                    dayView.setBackgroundColor(event.getEventColor());
                }
                dayView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnDateClickListener != null) {
                            mOnDateClickListener.onDateClick(new Date(date.getTime()));
                        }
                    }
                });
            }
            row.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** The last-listed event covering this day (local midnight), or null. */
    private CouplesCalendarEvent eventOn(Calendar day) {
        long dayStart = day.getTimeInMillis();
        CouplesCalendarEvent found = null;
        for (CouplesCalendarEvent event : mEvents) {
            if (event == null || event.getStartAt() == null) {
                continue;
            }
            Calendar start = Calendar.getInstance();
            start.setTime(event.getStartAt());
            toStartOfDay(start);
            Calendar end = Calendar.getInstance();
            end.setTime(event.getEndAt() != null ? event.getEndAt() : event.getStartAt());
            toStartOfDay(end);
            if (end.before(start)) {
                end = start;
            }
            if (dayStart >= start.getTimeInMillis() && dayStart <= end.getTimeInMillis()) {
                found = event;
            }
        }
        return found;
    }

    private static void toStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
