package interfaces;

/**
 * Progress and cancel state of a running synchronization, as seen by its helpers.
 */
public interface ISynchForm {

    void updateProcessBar(int progressValue);

    void updateCurrentStatus(IMainFormListener.SyncStatus status);

    boolean isCancelling();
}
