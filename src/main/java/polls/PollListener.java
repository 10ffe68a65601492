package polls;

/**
 * A screen that shows the event's polls: told when they have been refreshed from the platform.
 */
public interface PollListener {
    /**
     * Called on the main thread by PollLoader, only after the stored polls have been replaced.
     */
    void refreshPolls();
}
