package com.lornelio.moviebox.data;

/**
 * One choice of how many downloads run at once, and the label the list shows.
 */
public class ConcurrentDownload {
    private final int count;
    private final String label;

    public ConcurrentDownload(int count, String label) {
        this.count = count;
        this.label = label;
    }

    public int getCount() { return count; }

    public String getLabel() { return label; }
}
