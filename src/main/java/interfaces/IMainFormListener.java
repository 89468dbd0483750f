package interfaces;

/**
 * Receives the progress, counters and result of a synchronization run.
 */
public interface IMainFormListener {

    /**
     * Steps and results of a synchronization run.
     */
    enum SyncStatus {
        PREPARING,
        MAILS_CONVERSION,
        SYNCHRONIZING,
        SYNC_BY_REFS,
        SYNC_WAIT_REMAININGS,
        SEARCHING_UNPR_CONTACTS,
        PROCESSING_CONTACTS,
        CONT_SYNCHRONIZING,
        COMPLETED,
        COMPLETED_WITH_ERROR,
        CANCELLING,
        CANCELLED,
        TRIAL_EXCEPTION,
        LICENSE_EXPIRED_EXCEPTION,
        GOOGLE_IS_BUSY_SUSPEND
    }

    void eventUpdateProgress(int progressValue);

    void eventSetCurrentStep(SyncStatus status);

    void eventSyncCompleted(SyncStatus status);

    void eventCleanSynchronizer();

    void eventSyncStarted();

    void eventErrorHappened(String errorMsg);

    void eventShowErrorIfExist();

    void eventShowWarning(String warnMsg);

    void eventGoogleUpdateAddedCount();

    void eventGoogleUpdateUpdatedCount();

    void eventGoogleUpdateDeletedCount();

    void eventLotusUpdateAddedCount();

    void eventLotusUpdateUpdatedCount();

    void eventLotusUpdateDeletedCount();

    void eventContGoogleUpdateAddedCount();

    void eventContGoogleUpdateUpdatedCount();

    void eventContGoogleUpdateDeletedCount();

    void eventContLotusUpdateAddedCount();

    void eventContLotusUpdateUpdatedCount();

    void eventContLotusUpdateDeletedCount();
}
