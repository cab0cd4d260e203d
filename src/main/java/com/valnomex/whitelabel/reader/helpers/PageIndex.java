package com.valnomex.whitelabel.reader.helpers;

/**
 * The reader's current page. The page is 1-based; the portrait position is page - 1 and the
 * landscape position is the spread, page / 2 (spread 0 is page 1 alone, spread k is pages 2k and
 * 2k + 1).
 */
public class PageIndex {

    private int page;
    private int lastPage;

    /**
     * Both arguments are 0-based indices.
     */
    public PageIndex(int initialIndex, int lastIndex) {
        this.lastPage = lastIndex + 1;
        setPage(initialIndex + 1);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = Math.max(1, Math.min(page, lastPage));
    }

    public int getPortraitPosition() {
        return page - 1;
    }

    public void setPortraitPosition(int position) {
        setPage(position + 1);
    }

    public int getLandscapePosition() {
        return page / 2;
    }

    public void setLandscapePosition(int position) {
        setPage(Math.max(1, position * 2));
    }

    public int getPortraitMax() {
        return lastPage - 1;
    }

    public int getLandscapeMax() {
        return lastPage / 2;
    }

    public void setLastPage(int lastIndex) {
        this.lastPage = lastIndex + 1;
    }
}
