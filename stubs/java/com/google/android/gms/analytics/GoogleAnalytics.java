package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics classes are not
 * served). Nothing is uploaded: every hit its trackers send is kept, in order, in {@link #getHits()}.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();
    private int localDispatchPeriod;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * There is no server to send to; the hits stay in {@link #getHits()}.
     */
    public void dispatchLocalHits() {
    }

    synchronized void keep(Map<String, String> hit) {
        hits.add(hit);
    }

    /**
     * The hits sent so far, each with its tracking id ("&tid").
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
