package com.lornelio.moviebox.data;

import app.browser2.WebTabPresenter;

/**
 * One browser tab: its id, title, start url and the presenter that runs its page (which is
 * handed the url itself).
 */
public class WebPageInfo {
    private final int id;
    private final String title;
    private final String url;
    private WebTabPresenter presenter;

    public WebPageInfo(int id, String title, String url, WebTabPresenter presenter) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.presenter = presenter;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public WebTabPresenter getPresenter() { return presenter; }

    public void setPresenter(WebTabPresenter presenter) { this.presenter = presenter; }

    // Stops the closed tab's page and drops its presenter
    public void release() {
        if (presenter != null) {
            presenter.resetExtraction();
        }
        presenter = null;
    }
}
