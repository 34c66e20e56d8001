/*
 * Stand-in for CouplesCalendar's Theme (library not served). Each theme names a framework
 * colour resource used for events.
 */
package com.yuyakaido.android.couplescalendar.model;

public enum Theme {
    LIGHT_BLUE(android.R.color.holo_blue_light);

    private final int mEventColorId;

    Theme(int eventColorId) {
        mEventColorId = eventColorId;
    }

    /** The colour resource id (a framework android.R.color id) for events in this theme. */
    public int getEventColorId() {
        return mEventColorId;
    }
}
