package com.lornelio.moviebox.data;

/**
 * One choice of interval: its value in seconds and the label the list shows.
 */
public class BetweenTime {
    private final int time;
    private final String label;

    public BetweenTime(int time, String label) {
        this.time = time;
        this.label = label;
    }

    public int getTime() { return time; }

    public String getLabel() { return label; }
}
