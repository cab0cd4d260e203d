package unnamed;

public interface IssueCallback {

    /**
     * Receives the requested issue once it is available.
     */
    void onIssueReceived(Issue issue);
}
