/*
 * Holds one show alarm, equal by showId and ordered by showTime.
 */
package com.welvirix.model;

public class Alarm implements Comparable<Alarm> {
    public String showId;
    public String title;
    public String imageThumbnail;
    public long showTime;

    @Override
    public boolean equals(Object o) {
        return o instanceof Alarm && showId.equals(((Alarm)o).showId);
    }

    /**
     * Ascending by showTime: 100 against 200 gives -1, and the same time gives 0 even for
     * different shows.
     */
    @Override
    public int compareTo(Alarm alarm) {
        // for sort
        return alarm.showTime>showTime ? -1 :
                alarm.showTime==showTime ? 0 : 1;
    }
}
