package unnamed;

public interface HotItemCallback {

    /**
     * Callback for hot item results, delivered with the owning Issue.
     */
    void onHotItemReceived(Issue issue);
}
