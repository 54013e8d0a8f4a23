package com.lornelio.moviebox.data;

/**
 * One row of the history table (a visit, type 1, or a bookmark, type 0), or an entry the browser
 * lists beside them: a section header whose id is its number ("-1"), or a search suggestion.
 */
public class HistoryEntity {
    private String id;
    private String favicon;
    private String title;
    private int time;
    private String url;

    public HistoryEntity() {
    }

    public HistoryEntity(String id) {
        this.id = id;
    }

    public HistoryEntity(String id, String favicon, String title, int time, String url) {
        this.id = id;
        this.favicon = favicon;
        this.title = title;
        this.time = time;
        this.url = url;
    }

    // The row's hid
    public String getId() { return id; }

    public String getFavicon() { return favicon; }

    public String getTitle() { return title; }

    public int getTime() { return time; }

    public String getUrl() { return url; }

    public void setId(String id) { this.id = id; }

    public void setTitle(String title) { this.title = title; }

    public void setUrl(String url) { this.url = url; }
}
