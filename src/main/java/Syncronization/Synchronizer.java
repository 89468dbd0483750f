/*
 * Runs one synchronization session between a Notes mail database and Google on its own thread,
 * choosing contact-and-mail sync, EML restore or contact restore from the SyncType given to the
 * constructor. In a mail run, one pass walks changed Notes documents, writes each to temporary
 * .eml files and queues a LotusTask in the shared _tasks map. A second pass over the mail index
 * queues batches for folder, read-mark and presence checks. The thread then waits for the queue to
 * empty, meanwhile applying read marks and deletions reported back through addFoundGoogleReadMails
 * and appendNotFoundGoogleDocs. The package-private getTaskToProcess, removeOneTask and
 * markTaskAsNotProcessed let a consumer claim, finish or release tasks, and canCreateTask caps the
 * queue at 15 entries. Progress, counts, errors and the final status go to every registered
 * IMainFormListener, and a recorded error or a cancel request stops every loop.
 */
package Syncronization;

import Contacts.ContactsEngine;
import Contacts.GoogleHelperFromDotNet;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;

import Utils.BytesAndStingUtils;
import Utils.Encryptor;
import Utils.Exceptions.AweSyncException;
import Utils.Exceptions.CancelException;
import Utils.FileUtils;
import Utils.Google.Services.EmailChangedException;
import Utils.License.License;
import Utils.LotusHelper;
import Utils.StringUtils;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexEntry;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener;
import interfaces.ISynchForm;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

public class Synchronizer implements Runnable, ISynchForm {
    private static Logger _logger = Logger.getLogger("mainlogger");
    private SyncType _syncType;
    private SyncInitiator _syncInitiator;
    private final Window _parentForm;

    private Settings _settings;

    /**
     * Opened for a mail run or an EML restore. The mail step saves, closes and nulls it in its
     * finally block, so it is null by the time the contacts step runs; checkLicense relies on that
     * null to skip the trial-date lookup.
     */
    private EmailsIndex _index;
    private LotusFolders _lotusFolders;

    /**
     * Set by syncErrorHappened, and a later call overwrites it. While it is non-null, the document
     * loops, the index pass, the waiting loop and the read-mark and delete passes all stop. It
     * also turns the final status of either step into COMPLETED_WITH_ERROR, so an error from the
     * mail step also marks the contacts step.
     */
    private String _errorHappened;
    /**
     * The contacts step replaces this with a fresh instance, so the contacts summary counts only
     * contact changes. The mail step uses the instance created here.
     */
    private ProgressInfo _processInfo = new ProgressInfo();

    /**
     * Mail and restore tasks are keyed by their .eml path, and batch tasks by ids such as
     * "CheckGoogleDocs_2". Every access locks the map itself. Insertion order matters because
     * getTaskToProcess keeps the first task it finds among tasks of equal priority.
     */
    private final LinkedHashMap<String, LotusTask> _tasks = new LinkedHashMap<String, LotusTask>();
    /**
     * Holds the keys handed out by getTaskToProcess and not yet removed or released. It is guarded
     * by the _tasks lock, not by its own.
     */
    private volatile ArrayList<String> _tasksProcessing = new ArrayList<String>();

    private ArrayList<IMainFormListener> _eventListeners = new ArrayList<IMainFormListener>();
    private volatile boolean _areAllLotusFilesProcessed = false;
    private volatile boolean _isCanceling = false;

    private int _parseErrorsCnt = 0;

    private String _mailDbOwner = "";
    /**
     * Universal IDs already handled in this run, searched linearly. The index pass checks it so
     * that it skips documents the first pass already queued.
     */
    private ArrayList<String> _processedDocs = new ArrayList<String>();
    /**
     * Maps a universal ID to a pair of (markRead, historyId). A later report for the same document
     * replaces the earlier one before changeLotusReadMarksByGoogle drains the map.
     */
    private final HashMap<String, Map.Entry<Boolean, BigInteger>> _markLotusDocsWithReadMarks
            = new HashMap<String, Map.Entry<Boolean, BigInteger>>();

    private final ArrayList<String> _emailsToDeleteInLotus = new ArrayList<String>();
    private int _emailsToDeleteInLotusCntAll = 0;

    /**
     * Stays null until setGoogleEmlFilesToRestore is called. Both restore paths poll until it is
     * set, and removeOneTask never deletes a file listed here.
     */
    private volatile ArrayList<String> _filesToRestore = null;
    /**
     * The last five characters of this id prefix every temporary .eml name written in this
     * session.
     */
    private String _imapSessionId = StringUtils.createImapSessId();
    private SyncFilesToGoogle _messagesPusher = null;
    
    /**
     * Static, so it is shared by every Synchronizer and outlives a run. Only the full LotusTask
     * constructor reads it, and LotusTask.decreasePriority raises it.
     */
    private static int _taskPriorityInit = 0; 

    public enum SyncType {
        RestoringToGoogle,
        ContRestoringToGoogle,
        ContAndMail,
    }

    public enum SyncInitiator {
        Button,
        TrayItem,
        Settings,
        ManualRestore,
        Auto,
    }

    /**
     * Loads the settings and refuses to build a synchronizer while they are still unconfigured. It
     * also removes temporary mail files that are more than a day old, left over from earlier
     * sessions.
     */
    public Synchronizer(SyncType syncType, SyncInitiator syncInitiator, Window parentForm) throws Exception {
        _syncType = syncType;
        _syncInitiator = syncInitiator;
        _parentForm = parentForm;

        // Logging and the Notes helper are set up before Settings is constructed, so anything
        // logged or opened while loading settings is already configured.
        SettingsForm.configureLog4j();
        LotusHelper.InitClass();

        _settings = new Settings();
        if (_settings.isNewSettings()) {
            throw new IllegalArgumentException("Please configure settings before synchronization.");
        }

        clearOldTempFiles(BytesAndStingUtils.getTempFolder("Awesync.Mail"));
        _logger.debug("Sync session ID: " + _imapSessionId);
    }

    public void setGoogleEmlFilesToRestore(ArrayList<String> filesToRestore) {
        synchronized (this) {
            this._filesToRestore = filesToRestore;
        }
    }

    /**
     * Checks whether another queued task of the same action, for a different document, shares a
     * message id with this one and has already started its Google thread. If none does, it flags
     * this task as started before returning false, and it does the check and the flag under one
     * _tasks lock so two related tasks cannot both get false. Example: task A has id x and B
     * references x; A calls first and gets false, then B matches A on x and gets true.
     */
    public boolean isThereTaskForThisThreadId(LotusTask task) {
        ArrayList<String> refs = new ArrayList<String>();
        refs.add(EmailsIndex.getCnEmailPart(task.getMessageId()));
        if (task.getMsgIdReferences() != null) {
            Collections.addAll(refs, EmailsIndex.getCnEmailPart(task.getMsgIdReferences()));
        }

        synchronized (_tasks) {
            for (Map.Entry<String, LotusTask> entry : _tasks.entrySet()) {
                LotusTask entryTask = entry.getValue();
                // Restore tasks carry a null universal ID, so Objects.equals treats any two of
                // them as the same document, and they are never compared with each other.
                if (task != entryTask
                        && task._action == entryTask._action
                        && !Objects.equals(task.getUnid(), entryTask.getUnid())
                        && entryTask._isGoogleThreadIdStarted) {
                    ArrayList<String> refsEntry = new ArrayList<String>();
                    refsEntry.add(EmailsIndex.getCnEmailPart(entryTask.getMessageId()));
                    if (entryTask.getMsgIdReferences() != null) {
                        Collections.addAll(refsEntry, EmailsIndex.getCnEmailPart(entryTask.getMsgIdReferences()));
                    }

                    for (String ref : refs) {
                        if (refsEntry.contains(ref)) {
                            return true;
                        }
                    }
                }
            }
            task._isGoogleThreadIdStarted = true;
        }

        return false;
    }

    @Override
    public void run() {
        try {
            switch (_syncType) {
                case RestoringToGoogle:
                    ProcessRestoringToGoogle();
                    break;
                case ContRestoringToGoogle:
                    ProcessContRestoringToGoogle();
                    break;
                case ContAndMail: {
                    // A thread whose name already starts with "ASM " keeps it; any other thread is
                    // renamed so log lines from this run can be told apart.
                    if (!Thread.currentThread().getName().startsWith("ASM ")) {
                        Thread.currentThread().setName("ASM SyncMain");
                    }

                    _logger.info("Synchronization started (" + _syncInitiator + ").");

                    IMainFormListener.SyncStatus mailStatus = IMainFormListener.SyncStatus.COMPLETED;
                    synchronizationStarted();
                    if (_settings.getMailSyncEnabled()) {
                        if (!_isCanceling)
                            mailStatus = ProcessSynchronizationStep1Mail();
                    } else {
                        _logger.info("Mail synchronization not enabled, skipped.");
                    }

                    IMainFormListener.SyncStatus contStatus = IMainFormListener.SyncStatus.COMPLETED;
                    if (_settings.getContSyncEnabled()) {
                        if (!_isCanceling)
                            contStatus = ProcessSynchronizationStep2Cont();
                    } else {
                        _logger.info("Contacts synchronization not enabled, skipped.");
                    }
                    synchronizationCompleted(_isCanceling ?
                            IMainFormListener.SyncStatus.CANCELLED
                            : (mailStatus != IMainFormListener.SyncStatus.COMPLETED ? mailStatus : contStatus));

                    if (_isCanceling) {
                        _logger.info("Synchronization cancelled.");
                    }
                }
                break;
            }
        } catch (Exception e) {
            _logger.error(StringUtils.getErrorMessage(e), e);
        } finally {
            cleanSynchronizer();
        }
    }

    /**
     * Pushes the restore files given through setGoogleEmlFilesToRestore to Google as contacts. A
     * failure is only logged and never reaches the listeners' error event.
     */
    private void ProcessContRestoringToGoogle() {
        Thread.currentThread().setName("ASM XML Restoring");
        _logger.info("Restoring of contacts to Google started.");

        try {
            // Waits for its file list as ProcessRestoringToGoogle does.
            while (_filesToRestore == null)
                Thread.sleep(300);
            GoogleHelperFromDotNet.RestoreContacts(_filesToRestore, _settings);
        } catch (Exception e) {
            _logger.error(StringUtils.getErrorMessage(e), e);
        } finally {
            cleanSynchronizer();
        }
    }

    /**
     * Each of these callbacks tells every listener about one change, then bumps the matching
     * counter used by the step summary. The Cont and Email variants both feed the same
     * ProgressInfo counters.
     */
    public void oneContAddedToGoogle() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContGoogleUpdateAddedCount();
        }
        _processInfo.googleAdded();
    }
    public void oneContUpdatedToGoogle() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContGoogleUpdateUpdatedCount();
        }
        _processInfo.googleUpdated();
    }
    public void oneContDeletedToGoogle() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContGoogleUpdateDeletedCount();
        }
        _processInfo.googleDeleted();
    }
    public void oneContAddedToLotus() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContLotusUpdateAddedCount();
        }
        _processInfo.lotusAdded();
    }
    public void oneContUpdatedToLotus() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContLotusUpdateUpdatedCount();
        }
        _processInfo.lotusUpdated();
    }
    public void oneContDeletedToLotus() {
        for(IMainFormListener eventListener: _eventListeners) {
            eventListener.eventContLotusUpdateDeletedCount();
        }
        _processInfo.lotusDeleted();
    }

    /**
     * The notify methods iterate _eventListeners without a lock, so listeners have to be added
     * before the synchronizer's thread starts.
     */
    public void addEventListener(IMainFormListener listener) {
        _eventListeners.add(listener);
    }

    /**
     * Runs the contacts engine once and saves the settings and the contacts index even when it
     * throws. The license check runs with _index already null, so no trial date is looked up here.
     * Contacts are marked initialized and sync times saved only when the engine reports COMPLETED.
     */
    private IMainFormListener.SyncStatus ProcessSynchronizationStep2Cont() throws IOException, AweSyncException {
        _processInfo = new ProgressInfo();
        _logger.info("Contacts Synchronization started.");
        FileUtils.printMemoryInfo();
        IMainFormListener.SyncStatus resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED;

        ContactsEngine contacts = null;
        try {
            checkLicense();

            contacts = new ContactsEngine(_settings, this, false);
            resultSyncStatus = contacts.Syncronize();
            _settings.save();

            updateProcessBar(100);
            if (resultSyncStatus == IMainFormListener.SyncStatus.COMPLETED) {
                _settings.setContInitialized(true);
                _settings.saveContSyncTimes();
            }
        } catch (Throwable e) {
            boolean isTrialException = e instanceof License.TrialException;
            String message;
            if (isTrialException) {
                message = "Trial period expired.";
                _logger.error(message);
            } else {
                message = StringUtils.getErrorMessage(e);
                _logger.error(message, e);
            }
            // A cancel or an interrupt is logged but not reported as an error, so it does not set
            // _errorHappened.
            if (!(e instanceof CancelException) && !(e instanceof InterruptedException)) {
                syncErrorHappened(message);
            }
            resultSyncStatus = (isTrialException) ? IMainFormListener.SyncStatus.TRIAL_EXCEPTION
                    : IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
        } finally {
            // Because the second clause needs _errorHappened to be non-null, this condition holds
            // exactly when an error was recorded in this or the mail step and the status is not
            // TRIAL_EXCEPTION.
            if ((_errorHappened != null || isCancelling())
                    && (_errorHappened != null && resultSyncStatus != IMainFormListener.SyncStatus.TRIAL_EXCEPTION))
                resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;

            if (_settings != null)
                _settings.save();
            if (contacts != null && contacts._index != null) {
                contacts._index.saveIndex();
            }

            LotusHelper.recycleSession(true);
            FileUtils.printMemoryInfo();
            _logger.info("Contacts Synchronization complete. " + _processInfo.getSummary());
        }

        return resultSyncStatus;
    }

    /**
     * Drives the mail part of a run. It opens the session and database, loads the index, checks
     * the license and starts the Google pusher. It then runs the changed-document pass, the index
     * pass and the waiting loop in that order. Whatever happens, the finally block waits for the
     * pusher, saves the settings and the index, and removes the leftover temporary files.
     */
    private IMainFormListener.SyncStatus ProcessSynchronizationStep1Mail() {
        _logger.info("Mail Synchronization started.");
        FileUtils.printMemoryInfo();
        Date dateStarted = new Date();

        IMainFormListener.SyncStatus resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED;

        // Counts the documents that syncOneLotusDoc could not turn into .eml files in this run; a
        // non-zero count downgrades a clean result at the end.
        _parseErrorsCnt = 0;

        try {
            Session sess = LotusHelper.getSession(_settings.getLotusPassword(), _settings);
            _logger.debug(String.format("Notes: %s, Data: %s, Program: %s, TZ: %s",
                    sess.getNotesVersion().trim(),
                    sess.getEnvironmentString("Directory", true).trim(),
                    sess.getEnvironmentString("NotesProgram", true).trim(),
                    sess.getEnvironmentString("Timezone", true).trim()
                            + " " + sess.getEnvironmentString("DST", true).trim()
                            + " " + sess.getEnvironmentString("DSTLAW", true).trim()));
            _logger.debug(String.format("Proxy: %s",
                    !_settings.getProxyUse() ? "Direct"
                            : _settings.getProxyUseIE() ? "IE"
                            : _settings.getProxyServiceProtocol() + "://" + _settings.getProxyServer()
                            + ":" + _settings.getProxyPort()));

            // Both spellings of the setter are called to turn off MIME conversion on the session.
            // Whether conversion can be used is instead passed on to LotusDocReaderToInputStream
            // through isConvertToMimeSupported.
            sess.setConvertMime(false);
            sess.setConvertMIME(false);
            boolean isConvertToMimeSupported = LotusHelper.getNotesBuildVersion() >= LotusHelper.getConvertToMimeVersionSupported();

            // An empty server name opens the database locally instead of on the Domino server.
            String lotusServer = _settings.getLotusIsLocalDb() ? "" : _settings.getDominoServer();
            Database mailDb = LotusHelper.openDatabase(sess, lotusServer, _settings.getDominoFilePath());
            _logger.debug("Db: " + mailDb.getServer() + "!!" + mailDb.getFilePath()
                    + ". Access: " + mailDb.getCurrentAccessLevel());

            // The owner is needed before any read-mark work, because isDocRead, markRead and
            // markUnread all act on that name.
            setLotusDbOwner(sess, mailDb);
            _index = getEmailsIndex(mailDb, _settings, this);
            // The license check runs after the index is loaded, because the trial-date lookup in
            // checkLicense reads the index.
            checkLicense();

            _lotusFolders = new LotusFolders(mailDb, this);
            Credential credential = SettingsForm.getCredential(_parentForm, _settings, null, false);
            _messagesPusher = new SyncFilesToGoogle(this, _settings, credential, _index, _imapSessionId);
            // The pusher is started before any document is queued, so it can work through tasks
            // while this thread is still producing them.
            _messagesPusher.start();

            Date correctedTime = LotusHelper.getCorrectedToServerTime(sess, _settings.getDateLotusStarted());
            GregorianCalendar settingsTime = new GregorianCalendar();
            settingsTime.setTimeInMillis(correctedTime.getTime());
            // An unset start date means no earlier run completed. With SyncOldEmailsInDays below
            // 200, the search then starts (days + 1) days before today; for 30 days that is 31 ×
            // 86,400,000 = 2,678,400,000 ms earlier. With 200 or more it stays unset, and every
            // document is taken.
            if (settingsTime.getTimeInMillis() == Settings.MinDate.getTime()) {
                if (_settings.getSyncOldEmailsInDays() < 200) {
                    settingsTime.setTime(new Date(StringUtils.getToday().getTime()
                            - ((_settings.getSyncOldEmailsInDays() + 1) * 24L * 60L * 60L * 1000L)));
                }
            }

            DocumentCollection coll;
            // Searching by date keeps only the four mail forms modified since the cutoff. A
            // pending reset of the start date forces the full scan of all documents instead.
            if (settingsTime.getTimeInMillis() != Settings.MinDate.getTime()
                    && !_settings.getNeedResetPrevStartDate()) {
                _logger.debug("Searching since: " + settingsTime.getTime());
                DateTime dt = sess.createDateTime(settingsTime);
                coll = mailDb.search("Form=\"Memo\" | Form=\"Reply\" | Form=\"Notice\" | Form=\"Appointment\"", dt, 0);
                _logger.debug("Finding by date " + dt.toString() + ". Db: " + mailDb.getServer() + "!!" + mailDb.getFilePath()
                        + ". Unprocessed: " + coll.getCount()
                        + ". All: " + mailDb.getAllDocuments().getCount() + ".");
            } else {
                coll = mailDb.getAllDocuments();
                _logger.debug("Finding all docs. Db: " + mailDb.getServer() + "!!" + mailDb.getFilePath() + ". All docs cnt: " + coll.getCount() + ".");
            }

            // The index pass must come after the changed-document pass so it can skip documents
            // that pass already queued. Waiting comes last so the read marks and deletions
            // reported for both passes get applied.
            DocsCounter counter = new DocsCounter();
            syncUnprocessedDocsCollection(sess, mailDb, isConvertToMimeSupported, coll, _messagesPusher, counter);
            syncLotusDocsByIndex(mailDb);
            waitRemainingTasks(sess, mailDb);
            if (_emailsToDeleteInLotusCntAll > 0) {
                _logger.info("Deleted from Notes: " + _emailsToDeleteInLotusCntAll);
            }

            updateProcessBar(100);
            _areAllLotusFilesProcessed = true;
        } catch (Throwable e) {
            String message;
            if (e instanceof License.TrialException) {
                message = "Trial period expired.";
                _logger.error(message);
                resultSyncStatus = IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
            } else if (e instanceof License.LicensePeriodExpired) {
                // LicensePeriodExpired carries the expiry date as its message, which is appended
                // when present, as in "Product key expired on <date>."
                message = "Product key expired"
                        + ((e.getMessage() != null && e.getMessage().length() > 0) ? " on " + e.getMessage() : "")
                        + ".";
                _logger.error(message);
                resultSyncStatus = IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION;
            } else {
                message = StringUtils.getErrorMessage(e);
                // This Notes error text is shown to the user as a wrong-password message.
                if (message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
                    message = "IBM Notes ID password you entered is incorrect.";
                }
                _logger.error(message, e);
                resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
            }
            if (!(e instanceof CancelException) && !(e instanceof InterruptedException)) {
                syncErrorHappened(message);
            }
        } finally {
            try {
                // The flag is set before joining the pusher so that areAllLotusFilesProcessed
                // reports that no further tasks will be queued, even after a failure.
                _areAllLotusFilesProcessed = true;

                try {
                    if (_messagesPusher != null) {
                        _messagesPusher.join();
                        _messagesPusher = null;
                    }
                } catch (InterruptedException e) {
                    _logger.debug(StringUtils.getErrorMessage(e), e);
                }

                // Only a run with no error and no cancel moves the start date forward, so the next
                // run searches from this run's start. A failed run searches the same range again.
                if (_errorHappened == null && !isCancelling()) {
                    _settings.setDateLotusStarted(dateStarted);
                    _settings.setDateLotusFinished(new Date());
                    _settings.setNeedResetPrevStartDate(false);
                } else if (_errorHappened != null
                        && resultSyncStatus != IMainFormListener.SyncStatus.TRIAL_EXCEPTION
                        && resultSyncStatus != IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION)
                    resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;

                if (_settings != null)
                    _settings.save();
                if (_index != null) {
                    _index.saveIndex();
                    _index.close();
                    _index = null;
                }

                // Documents that failed to parse do not stop the run, but they turn a clean result
                // into COMPLETED_WITH_ERROR with one summary message.
                if (_parseErrorsCnt > 0 && resultSyncStatus == IMainFormListener.SyncStatus.COMPLETED) {
                    resultSyncStatus = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
                    syncErrorHappened("Couldn't parse " + _parseErrorsCnt
                            + " IBM Notes document(s). See log for details.");
                }

                LotusHelper.recycleSession(true);
                // Deletes the temporary files of tasks still queued when the step ended, for
                // example after a cancel or an error.
                cleanRemainingEmlFiles();

                FileUtils.printMemoryInfo();
                _logger.info("Mail Synchronization complete. " + _processInfo.getSummary());

                showErrorIfExist();
            } catch (Throwable ex) {
                _logger.error("Error in ProcessSynchronization1/finally: " + StringUtils.getErrorMessage(ex), ex);
            }
        }

        return resultSyncStatus;
    }

    /**
     * Builds the index file name from the database's replica ID and the lower-cased IMAP user, so
     * each pair of mailbox and account gets its own index. The name is cut to 40 characters. That
     * leaves 35 Base64 characters after "mail_", which encode about 26 bytes, so only the leading
     * bytes of the key decide the name.
     */
    private static EmailsIndex getEmailsIndex(Database db, Settings settings, ISynchForm syncForm)
            throws IOException, SQLException, ClassNotFoundException, NotesException,
            AweSyncException, EmailChangedException, GeneralSecurityException, ServiceException,
            CancelException, ParseException {
        String mailDbReplicaID = db.getReplicaID();
        String fileName = "mail_" + Encryptor.base64Encode(
                (mailDbReplicaID + "_" + settings.getImapUser().toLowerCase())
                        .getBytes("UTF-8"));
        if (fileName.length() > 40) {
            fileName = fileName.substring(0, 40);
        }

        return new EmailsIndex(Settings.getDataDirectoryPath() + fileName, db, settings, syncForm);
    }

    /**
     * For a trial, it reads a trial date through a short-lived pusher over the index, sorted by
     * sync time with the newest first, and checks that date. A licensed copy is re-activated when
     * it has no end date, when its end date is today or past, or when the schedule allows a check;
     * activation failures are ignored. License.check then decides whether to throw, and finally an
     * expiry warning may be shown.
     */
    private void checkLicense()
            throws License.ActivationException, License.TrialException, AweSyncException, License.LicensePeriodExpired {
        try {
            if (_settings.isTrial()) {
                // A contacts-only run has no mail index to look the trial date up in.
                if (_index != null) {
                    EmailsIndex.DbIterable sortedIndexDescend = _index.getSortedIndex(EmailsIndex.SortType.BySyncTime, false);
                    Credential credential = SettingsForm.getCredential(_parentForm, _settings, null, false);
                    SyncFilesToGoogle googleSync = new SyncFilesToGoogle(this, _settings, credential, _index, _imapSessionId);
                    PushOneFileToGoogle pusher = new PushOneFileToGoogle(null, googleSync, this, _index, _settings, StringUtils.createImapSessId());
                    Date trailDate = pusher.getAwesyncTrialByUnid(sortedIndexDescend, _settings.getNotesUserAbbrviated(), "X-AweSync-Hash");
                    sortedIndexDescend.close();

                    if (trailDate != null && trailDate.getTime() != Settings.MinDate.getTime()) {
                        _settings.checkTrialDate(trailDate);
                    }
                }
            } else {
                try {
                    Date licUntilDate = _settings.getLicenseUntilDate();
                    // Re-activation is skipped only when the end date is still in the future and
                    // canCheckActivationOnSchedule returns false.
                    if (licUntilDate == null
                            || (licUntilDate.getTime() > StringUtils.getToday().getTime() && _settings.canCheckActivationOnSchedule())
                            || licUntilDate.getTime() <= StringUtils.getToday().getTime()) {
                        _settings.activate(false);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            // Any failure of the trial lookup is reported as an expired trial, so the mail step
            // ends with TRIAL_EXCEPTION.
            throw new License.TrialException();
        }

        License.check(_settings);

        // Warns when the end date falls within LicNotifyExpiringDays from now; with 14 days, a key
        // ending in 10 days triggers the warning. needShowProductKeyExpiringBalloon limits how
        // often it is shown.
        if (_settings.getLicNotifyExpiring() && !_settings.isTrial()) {
            Calendar licNotify = new GregorianCalendar();
            licNotify.add(Calendar.DATE, _settings.getLicNotifyExpiringDays());
            Date expiringDate = _settings.getLicenseUntilDate();
            if (expiringDate != null && expiringDate.getTime() <= licNotify.getTime().getTime()) {
                if (needShowProductKeyExpiringBalloon()) {
                    SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                    syncWarningHappened("Your product key will expire on "
                            + dateFormat.format(expiringDate.getTime()));
                }
            }
        }
    }

    /**
     * Static, so the 12-hour limit holds across every Synchronizer in the process, not per run.
     */
    private static Date _lastTimeExpKeyBalloonChecked = null;

    private static boolean needShowProductKeyExpiringBalloon() {
        boolean needShow = false;
        Date dateNow = new Date();
        if (_lastTimeExpKeyBalloonChecked == null) {
            needShow = true;
        } else {
            if (dateNow.getTime() - _lastTimeExpKeyBalloonChecked.getTime() > 12 * 60 * 60 * 1000) { // at most once per 12 hours
                needShow = true;
            }
        }

        if (!needShow) {
            return false;
        }
        _lastTimeExpKeyBalloonChecked = dateNow;

        return true;
    }

    /**
     * Uses the first Owner value of the calendar profile as the mailbox owner. Any failure,
     * including an empty or missing owner, falls back to the session's user name; the 5001
     * exception exists only to reach that fallback.
     */
    private void setLotusDbOwner(Session sess, Database mailDb) throws NotesException {
        Document doc = null;
        try {
            doc = mailDb.getProfileDocument("CalendarProfile", "");
            ArrayList<String> owner = LotusHelper.getItemValueStringArray(doc, "Owner");
            if (owner.size() <= 0 || StringUtils.isNullOrEmpty(owner.get(0))) {
                throw new NotesException(5001, "Database owner is not defined.");
            }
            _mailDbOwner = owner.get(0);
        } catch (Exception e) {
            _mailDbOwner = sess.getUserName();
        } finally {
            if (doc != null) {
                try {
                    doc.recycle();
                } catch (NotesException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Walks the collection from its last document backwards. CntUnprocessed counts down from the
     * collection size and bounds the loop, so a null document from getPrevDocument is skipped
     * instead of ending the walk early.
     */
    private void syncUnprocessedDocsCollection(Session sess, Database mailDb, boolean isConvertToMimeSupported,
                                               DocumentCollection coll, SyncFilesToGoogle messagesPusher, DocsCounter counter)
            throws Exception {
        updateCurrentStatus(IMainFormListener.SyncStatus.SYNCHRONIZING);
        _logger.debug("Synchronising modified Notes docs.");

        counter.StartTime = System.nanoTime();
        counter.PrevTime = counter.StartTime;

        counter.CntUnprocessedAll = coll.getCount();
        counter.CntUnprocessed = counter.CntUnprocessedAll;
        Document doc = coll.getLastDocument();
        while (counter.CntUnprocessed > 0) {
            counter.CntUnprocessed--;
            if (isCancelling() || _errorHappened != null)
                break;

            if (doc != null) {
                syncOneNodesDoc(sess, mailDb, messagesPusher, counter, doc, isConvertToMimeSupported, false);
            }

            // The next document is fetched before the current one is recycled, because
            // getPrevDocument is handed the current document to navigate from.
            Document docToRelease = doc;
            doc = LotusHelper.getPrevDocument(coll, doc, counter.CntUnprocessed);
            if (LotusHelper.isDocValid(docToRelease)) {
                docToRelease.recycle();
            }
        }
    }

    /**
     * Goes over every index entry, newest Notes date first, and sorts the entries not yet handled
     * into two groups. Entries whose folders changed, whose document is gone or whose read mark
     * differs become UpdateFolders batches. Unchanged entries become CheckGoogleDocs batches. Each
     * group is flushed as a queued task once it holds 31 entries, and once more at the end.
     */
    private void syncLotusDocsByIndex(Database mailDb)
            throws SQLException, NotesException {
        updateCurrentStatus(IMainFormListener.SyncStatus.SYNC_BY_REFS);
        updateProcessBar(0);
        _logger.debug("Synchronising Notes docs whose folder was changed.");

        EmailsIndex.DbIterable sortedIndex = _index.getSortedIndex(EmailsIndex.SortType.ByLotusDate, false);
        int cntAll = _index.size();
        int cnt = 0;
        // Read marks are compared only for documents dated on or after this many working days
        // back; a setting of zero or less compares every document.
        Date dateLotusReadMarks = getDateFrom(_settings.getSyncReadMarkToGoogleDays());
        boolean canSyncUnreadDocsToGoogle = _settings.getSyncReadMarkToGoogle() &&
                LotusHelper.isGetLotusReadMarksSupported(-1);

        Map<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> changesToUpdates
                = new HashMap<String, PushOneFileToGoogle.UpdateGoogleFoldersTask>();
        Map<String, IndexEntry> docsToCheckOnGoogle = new HashMap<String, IndexEntry>();
        int taskId = 0;

        for (Map.Entry<String, IndexEntry> entry : sortedIndex) {
            cnt++;
            updateProcessBar((int) (100.0 * cnt / cntAll));

            if (isCancelling() || _errorHappened != null)
                break;

            IndexEntry indexEntry = entry.getValue();
            String unid = indexEntry.getUnid();
            if (isDocProcessed(unid, false))
                continue;

            String[] prevFolders = indexEntry.getFolderNames();
            ArrayList<String> newFolders = _lotusFolders.getFolderReferences(unid, _settings);
            boolean foldersChanged = false;
            boolean needDelGoogleDoc = false;
            boolean needSyncUnread = false;

            // A document in no folder becomes a deletion candidate, and a different folder set
            // marks it as moved; the deletion is dropped later unless DeleteGoogleEmails is on.
            if (newFolders.size() <= 0)
                needDelGoogleDoc = true;
            else if (!areFoldersEqual(prevFolders, newFolders))
                foldersChanged = true;

            boolean isRealDocUnRead = true;
            // Since && binds tighter than ||, the document is read when its folders changed, or
            // when read-mark sync is possible and the entry falls inside the read-mark window.
            if (foldersChanged
                    || canSyncUnreadDocsToGoogle
                    && (_settings.getSyncReadMarkToGoogleDays() <= 0 ||
                    indexEntry.getLotusDate().getTime() >= dateLotusReadMarks.getTime())) {
                Document doc = null;
                try {
                    doc = LotusHelper.getDocumentByUNID(mailDb, indexEntry.getUnid(), false);
                    // The index entry's message-id references are refreshed while the document is
                    // open, even when nothing else about it changes.
                    _index.updateIndexEntry(indexEntry, LotusHelper.getMsgIdReferences(mailDb, doc));

                    if (LotusHelper.isDocValid(doc)) {
                        if (canSyncUnreadDocsToGoogle) {
                            isRealDocUnRead = !isDocRead(doc);
                            if (isRealDocUnRead != indexEntry.getIsLotusUnread())
                                needSyncUnread = true;
                        }
                    } else
                        needDelGoogleDoc = true;

                } catch (Exception ex) {
                    _logger.warn("Can't read Notes doc " + unid + ": " + StringUtils.getErrorMessage(ex));
                } finally {
                    if (doc != null) {
                        doc.recycle();
                    }
                }
            }

            // Documents with no change at all are only queued for checking against Google. A
            // document with any change gets an UpdateGoogleFoldersTask and is marked handled so no
            // later step queues it again.
            needDelGoogleDoc &= _settings.getDeleteGoogleEmails();
            if (!needDelGoogleDoc
                    && !needSyncUnread
                    && !foldersChanged) {
                docsToCheckOnGoogle.put(unid, indexEntry);
                if (docsToCheckOnGoogle.size() > 30) {
                    addTaskToCheckGoogleDocs("CheckGoogleDocs_" + (++taskId), docsToCheckOnGoogle);
                }
            } else {
                changesToUpdates.put(indexEntry.getUnid(),
                        new PushOneFileToGoogle.UpdateGoogleFoldersTask(needDelGoogleDoc, needSyncUnread, isRealDocUnRead,
                                foldersChanged, prevFolders, newFolders.toArray(new String[newFolders.size()])));
                isDocProcessed(unid, true);
            }

            if (changesToUpdates.size() > 30) {
                addTaskToUpdateFolders("SyncFoldersToGoogle_" + (++taskId), changesToUpdates);
            }
        }

        sortedIndex.close();
        if (changesToUpdates.size() > 0) {
            addTaskToUpdateFolders("SyncFoldersToGoogle_" + (++taskId), changesToUpdates);
        }
        if (docsToCheckOnGoogle.size() > 0) {
            addTaskToCheckGoogleDocs("CheckGoogleDocs_" + (++taskId), docsToCheckOnGoogle);
        }
    }

    /**
     * Queues a copy of the batch before clearing it, because the caller keeps filling the same
     * map.
     */
    private void addTaskToUpdateFolders(String taskId,
                                        Map<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> changesToUpdates) {
        synchronized (_tasks) {
            _tasks.put(taskId, new LotusTask(taskId, Action.UpdateFolders,
                    new HashMap<String, PushOneFileToGoogle.UpdateGoogleFoldersTask>(changesToUpdates)));
        }
        changesToUpdates.clear();
    }

    /**
     * With neither Notes read-mark sync nor Notes deletion enabled, nothing needs checking, so no
     * task is queued. The map is also not cleared, so the caller's map keeps growing.
     */
    private void addTaskToCheckGoogleDocs(String taskId, Map<String, IndexEntry> docsToCheckOnGoogle) {
        if (!_settings.getSyncReadMarkToLotus() && !_settings.getDeleteLotusEmails()) {
            return;
        }
        synchronized (_tasks) {
            _tasks.put(taskId, new LotusTask(taskId, Action.CheckGoogleDocs,
                    new HashMap<String, IndexEntry>(docsToCheckOnGoogle)));
        }
        docsToCheckOnGoogle.clear();
    }

    /**
     * Compares the two lists as sets by size and membership in both directions, ignoring order.
     * Because counts are not compared, [A, A, B] and [A, B, B] count as equal.
     */
    private boolean areFoldersEqual(String[] prevFoldersArr, ArrayList<String> newFolders) {
        List<String> prevFolders = Arrays.asList(prevFoldersArr);
        if (prevFolders.size() != newFolders.size()) {
            return false;
        }
        for (String folder : prevFolders) {
            if (!newFolders.contains(folder))
                return false;
        }
        for (String folder : newFolders) {
            if (!prevFolders.contains(folder))
                return false;
        }
        return true;
    }

    /**
     * Handles one document from the collection walk. It first rethrows any exception the pusher
     * thread reported, which ends the mail step through its catch block. Only the four mail forms
     * go on to syncOneLotusDoc, but progress counts every document visited: 250 of 1,000 shows 25.
     */
    private void syncOneNodesDoc(Session sess, Database mailDb, SyncFilesToGoogle messagesPusher,
                                 DocsCounter counter, Document doc, boolean isConvertToMimeSupported, boolean syncAnyway)
            throws Exception {

        if (messagesPusher.getThreadException(null) != null) {
            throw messagesPusher.getThreadException(Thread.currentThread());
        }

        counter.Cnt++;
        updateProcessBar((int) Math.round((1.0 * counter.Cnt / counter.CntUnprocessedAll) * 100));

        if (LotusHelper.isDocValid(doc)) {
            String form = LotusHelper.getItemValueString(doc, "Form");
            if (form.equalsIgnoreCase("Memo") || form.equalsIgnoreCase("Reply")
                    || form.equalsIgnoreCase("Notice") || form.equalsIgnoreCase("Appointment")) {
                boolean isProcessed = syncOneLotusDoc(doc, sess, mailDb, isConvertToMimeSupported, syncAnyway, counter);
                // Speed is logged when a processed document lands on a multiple of 100 visited
                // documents. If the last 100 took 20 s, the current speed shows as 100 / 20 = 5
                // docs/s.
                if (isProcessed && counter.Cnt % 100 == 0) {
                    counter.EndTime = System.nanoTime();
                    double intermed = (counter.EndTime - counter.PrevTime) / 1000000000.0;
                    double duration = (counter.EndTime - counter.StartTime) / 1000000000.0;
                    counter.PrevTime = counter.EndTime;

                    _logger.info(String.format("Count: %,6d docs. Elapsed: %6.2f s. Curr.speed: %5.2f docs/s." +
                                    "  Total elapsed: %5.0f s. Avg.speed: %5.2f docs/s.",
                            counter.Cnt, intermed, 100.0 / intermed, duration, counter.Cnt / duration));
                }
            }
        }
    }

    /**
     * Counters for one collection walk. CntUnprocessedAll is the collection size, CntUnprocessed
     * counts down the remaining documents, Cnt counts the documents visited and CntMemo counts
     * those that passed every filter. The times are System.nanoTime values.
     */
    class DocsCounter {
        int CntUnprocessedAll = 0;
        int CntUnprocessed = 0;
        int Cnt = 0;
        int CntMemo = 0;
        long PrevTime;
        long EndTime;
        long StartTime;
    }

    /**
     * Goes back from today, counting only weekdays. With days = 1 on a Monday it passes Sunday and
     * Saturday and stops on Friday. With days of zero or less it returns today.
     */
    private Date getDateFrom(int days) {
        Calendar dateFrom = new GregorianCalendar();
        dateFrom.setTime(StringUtils.getToday());
        if (days > 0) {
            do {
                dateFrom.add(Calendar.DATE, -1);
                int weekDay = dateFrom.get(Calendar.DAY_OF_WEEK);
                if (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY)
                    days -= 1;
            } while (days > 0);
        }
        return dateFrom.getTime();
    }

    /**
     * Each round applies the read marks and deletions reported so far, then checks whether any
     * task is left. The first count becomes the total for the progress bar: with 10 tasks at first
     * and 4 left, it shows 60. If the queue is empty on the first round, the loop ends without
     * dividing by zero.
     */
    private void waitRemainingTasks(Session session, Database mailDb)
            throws InterruptedException, NotesException, SQLException, ParseException {
        updateCurrentStatus(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS);
        updateProcessBar(0);
        int cntAll = -1;
        while (!isCancelling() && _errorHappened == null) {
            changeLotusReadMarksByGoogle(mailDb);
            deletePendingLotusDocs(session, mailDb);

            int cntRemain;
            synchronized (_tasks) {
                cntRemain = _tasks.size();
            }

            if (cntAll < 0) {
                cntAll = cntRemain;
            }

            // Applies the reports once more after the queue empties, because the last tasks may
            // have reported after this round's first pass.
            if (cntRemain <= 0) {
                changeLotusReadMarksByGoogle(mailDb);
                deletePendingLotusDocs(session, mailDb);

                updateProcessBar(100);
                break;
            } else {
                updateProcessBar((int) (100.0 * (cntAll - cntRemain) / cntAll));
                Thread.sleep(300);
            }
        }
    }

    /**
     * Blocks the producer while 15 or more tasks are queued, polling every 300 ms. It returns true
     * on a cancel or an error, but that is checked only after sleeping, so when there is room it
     * returns false at once.
     */
    private boolean waitAndNeedExit()
            throws InterruptedException {
        while (!canCreateTask()) {
            Thread.sleep(300);
            if (isCancelling() || _errorHappened != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns one document into a queued Sync task. It returns false for documents that are too old,
     * encrypted and not allowed, already handled, in no folder, or unchanged since indexed. It
     * also returns false when the run stops while waiting for queue space. A document that got as
     * far as writing files is marked handled whether or not writing succeeded.
     */
    private boolean syncOneLotusDoc(Document doc, Session sess, Database mailDb, boolean isConvertToMimeSupported,
                                    boolean syncAnyway, DocsCounter counter)
            throws InterruptedException, NotesException {
        if (!isLotusMailDocNotTooOld(doc)) return false;
        if (!enableSyncEncryptedEmail(doc)) return false;
        if (isDocProcessed(doc, false)) return false;

        String[] docFolders = getDocFolders(doc, _lotusFolders, _settings);
        if (docFolders.length <= 0) return false;
        if (waitAndNeedExit()) return false;

        if (counter != null) {
            counter.CntMemo++;
            _logger.debug("   Notes doc: " + getNotesDocInfo(doc)
                    + " (" + counter.Cnt + " / " + counter.CntMemo + ")"
                    + " [" + new DecimalFormat("###,###.###").format(doc.getSize()) + "] "
                    + LotusHelper.getItemValueString(doc, "Subject")
            );
        }

        String fileName = "", fileNameWoAttach = "";
        boolean isProcessed = false;
        ArrayList<String> deleteFiles = new ArrayList<String>();
        try {
            IndexEntry indexEntry = _index.getEntryByUnid(doc.getUniversalID());
            // The unchanged-document check returns before the document is marked handled, so the
            // index pass still examines it for folder and read-mark changes.
            if (!syncAnyway && indexEntry != null
                    && indexEntry.getLotusDate() != null
                    && indexEntry.getLotusDate().getTime() == doc.getLastModified().toJavaDate().getTime()) {
                return false;
            }

            // Both files share the prefix temp folder + last five characters of the session id +
            // "_" + universal ID. The first becomes <prefix>.eml, and the second
            // <prefix>_WoAtt.eml.
            String filePrefix = BytesAndStingUtils.getTempFolder("Awesync.Mail")
                    + _imapSessionId.substring(_imapSessionId.length() - 5)
                    + "_" + doc.getUniversalID();
            FileOutputStream file = null;
            fileName = filePrefix + ".eml";
            FileOutputStream fileWoAttach = null;
            fileNameWoAttach = filePrefix + "_WoAtt.eml";
            String messageId;
            String[] msgIdReferences;
            Date messageDatePosted;
            long emailSize;
            try {
                file = new FileOutputStream(fileName, false);
                fileWoAttach = new FileOutputStream(fileNameWoAttach, false);

                LotusDocReaderToInputStream lotusReaders = new LotusDocReaderToInputStream(_settings, sess, mailDb, isConvertToMimeSupported);
                lotusReaders.parseOneLotusDoc(doc, file, fileWoAttach);

                messageId = lotusReaders.getMessageId(doc);
                msgIdReferences = LotusHelper.getMsgIdReferences(doc.getParentDatabase(), doc);
                messageDatePosted = LotusHelper.getMailDate(doc);

                // The channel position after parsing is the number of bytes written to the main
                // .eml file, which is recorded as the email size.
                emailSize = file.getChannel().position();
            } finally {
                if (file != null) {
                    file.close();
                }
                if (fileWoAttach != null) {
                    fileWoAttach.close();
                }
            }

            // Oversized files are dropped. If only the main file is too large, the _WoAtt.eml file
            // takes its place as the task's file. If both are too large, the document is not
            // queued.
            if (isFileTooLarge(fileName)) {
                deleteFiles.add(fileName);
                fileName = "";
            }
            if (isFileTooLarge(fileNameWoAttach)) {
                deleteFiles.add(fileNameWoAttach);
                fileNameWoAttach = "";
            }
            if (StringUtils.isNullOrEmpty(fileName)) {
                if (StringUtils.isNullOrEmpty(fileNameWoAttach)) {
                    return false;
                }
                fileName = fileNameWoAttach;
                fileNameWoAttach = "";
            }

            boolean isLotusDocRead = isDocRead(doc);
            boolean isDocReadByIndex = (indexEntry != null && !indexEntry.getIsLotusUnread());

            addLotusEmlFile(fileName, fileNameWoAttach, doc.getUniversalID(), messageId, msgIdReferences,
                    messageDatePosted, doc.getLastModified().toJavaDate(), docFolders,
                    isLotusDocRead, isDocReadByIndex, Action.Sync, emailSize);
            isProcessed = true;

        } catch (Exception ex) {
            _logger.error(StringUtils.getErrorMessage(ex), ex);
            _parseErrorsCnt++;
            deleteFiles.add(fileName);
            deleteFiles.add(fileNameWoAttach);
        }

        for (String file : deleteFiles) {
            deleteFile(file);
        }
        isDocProcessed(doc, true);

        return isProcessed;
    }

    /**
     * The limit is 30,000,000 bytes, about 28.6 MiB. An empty name or a file that does not exist
     * counts as not too large.
     */
    private boolean isFileTooLarge(String fileName) {
        int maxFileSize = 30000000;
        if (!StringUtils.isNullOrEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists() && file.length() > maxFileSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes plain files modified more than 24 hours before now. If the folder is missing,
     * listFiles returns null and the loop throws, which ends up as a warning only.
     */
    private static void clearOldTempFiles(String tempDir) {
        try {
            File folder = new File(tempDir);
            File[] listOfFiles = folder.listFiles();

            Calendar fromDate = new GregorianCalendar();
            fromDate.add(Calendar.DATE, -1);

            for (File file : listOfFiles) {
                if (file.isFile()) {
                    Date modified = new Date(file.lastModified());
                    if (modified.getTime() < fromDate.getTime().getTime()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            _logger.warn("Error in clearOldTempFiles: " + StringUtils.getErrorMessage(ex));
        }
    }

    /**
     * Builds "<universal ID> Date: <mail date> / <modified date>" for the log. The modified date
     * is added only when its text differs from the mail date, and a failure just cuts the text
     * short.
     */
    private String getNotesDocInfo(Document doc) {
        StringBuilder info = new StringBuilder();
        try {
            info.append(doc.getUniversalID());
            Date dt = LotusHelper.getMailDate(doc);
            String createdMail = "";
            if (dt != null) {
                createdMail = StringUtils.dateToString(dt);
                info.append(" Date: ").append(createdMail).append(" ");
            }

            DateTime lotusDate = doc.getLastModified();
            if (lotusDate != null) {
                String modifiedDate = StringUtils.dateToString(lotusDate.toJavaDate());
                if (!createdMail.equalsIgnoreCase(modifiedDate)) {
                    info.append("/ ").append(modifiedDate);
                }
            }
        } catch (Throwable ex) {
            _logger.warn("Error in getNotesDocInfo: " + StringUtils.getErrorMessage(ex));
        }
        return info.toString();
    }

    private static void deleteFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns true only for a non-empty ID seen before in this run; otherwise it records the ID
     * when asked and returns false. A null or empty ID is never reported as seen, though it can
     * still be recorded.
     */
    private boolean isDocProcessed(String unid, boolean markAsProcessed) {
        if (unid != null && unid.length() > 0) {
            if (_processedDocs.contains(unid)) {
                return true;
            }
        }

        if (markAsProcessed) {
            _processedDocs.add(unid);
        }
        return false;
    }

    /**
     * When the ID cannot be read, the document is treated as already handled, so callers skip it.
     */
    private boolean isDocProcessed(Document doc, boolean markAsProcessed) {
        String unid = "";
        try {
            unid = doc.getUniversalID();
            return isDocProcessed(unid, markAsProcessed);
        } catch (NotesException ex) {
            _logger.warn("Can't find is this document processed: "
                    + StringUtils.getErrorMessage(ex)
                    + ". Unid: " + unid);
        }

        return true;
    }

    /**
     * Reads the read mark as seen by the mailbox owner. If that fails, it falls back to the
     * MarkAsRead setting.
     */
    private boolean isDocRead(Document doc) {
        boolean isRead = _settings.getMarkAsRead();

        try {
            isRead = doc.getRead(_mailDbOwner);
        } catch (Throwable ex) {
            // do nothing
        }

        return isRead;
    }

    /**
     * Starts from the document's folder references. A document with a PostedDate but no
     * DeliveredDate is also placed in "Sent", unless it is already there or its ExcludeFromView
     * value contains "S".
     */
    private static String[] getDocFolders(Document doc, LotusFolders lotusFolders, Settings settings)
            throws NotesException {
        ArrayList<String> res = new ArrayList<String>(lotusFolders.getFolderReferences(doc.getUniversalID(), settings));

        Date[] deliveredDate = LotusHelper.getDateField(doc, "DeliveredDate");
        if (!res.contains("Sent") && deliveredDate == null
                && LotusHelper.getDateField(doc, "PostedDate") != null) {
            if (!LotusHelper.getStringField(doc, "ExcludeFromView").contains("S")) {
                res.add("Sent");
            }
        }

        return res.toArray(new String[0]);
    }

    /**
     * Keeps documents whose mail date is no earlier than today minus SyncOldEmailsInDays ×
     * 86,400,000 ms. For 30 days that is 2,592,000,000 ms, one day less than the first-run search
     * window. A Notes error keeps the document.
     */
    private boolean isLotusMailDocNotTooOld(Document doc) {
        try {
            Date dtDoc = LotusHelper.getMailDate(doc);
            Date today = StringUtils.getToday();
            if (dtDoc.getTime() >= (today.getTime() - (_settings.getSyncOldEmailsInDays() * 24L * 60L * 60L * 1000L))) {
                return true;
            } else {
                return false;
            }
        } catch (NotesException e) {
            _logger.warn(StringUtils.getErrorMessage(e), e);
            return true;
        }
    }

    private boolean enableSyncEncryptedEmail(Document doc) {
        try {
            // encrypted docs are synced only if enabled in settings
            String encrypted = LotusHelper.getItemValueString(doc, "Encrypt");
            // Only an Encrypt value of exactly "1", after trimming and ignoring case, counts as
            // encrypted; a Notes error lets the document through.
            if (!encrypted.trim().equalsIgnoreCase("1")) {
                return true;
            }
            return _settings.getSyncLotusEncryptedMails();
        } catch (NotesException e) {
            _logger.warn(StringUtils.getErrorMessage(e), e);
            return true;
        }
    }

    /**
     * Records that Google reports a read or unread state for a document. The main thread applies
     * it during waitRemainingTasks.
     */
    public void addFoundGoogleReadMails(String unid, boolean markRead, BigInteger historyId) {
        synchronized (_markLotusDocsWithReadMarks) {
            _markLotusDocsWithReadMarks.put(unid, new AbstractMap.SimpleEntry<Boolean, BigInteger>(markRead, historyId));
        }
    }

    /**
     * Takes a copy of the pending marks and clears the map under its lock, so new reports can
     * arrive while Notes is written. Entries with no index entry are dropped. A cancel or an error
     * mid-way discards the rest of the copy, because the map was already cleared.
     */
    private void changeLotusReadMarksByGoogle(Database mailDb) throws NotesException, SQLException, ParseException {
        HashMap<String, Map.Entry<Boolean, BigInteger>> messagesToMark;
        synchronized (_markLotusDocsWithReadMarks) {
            messagesToMark = new HashMap<String, Map.Entry<Boolean, BigInteger>>(_markLotusDocsWithReadMarks);
            _markLotusDocsWithReadMarks.clear();
        }

        for (Map.Entry<String, Map.Entry<Boolean, BigInteger>> email : messagesToMark.entrySet()) {
            if (isCancelling() || _errorHappened != null)
                return;

            IndexEntry indexEntry = _index.getEntryByUnid(email.getKey());
            if (indexEntry == null)
                continue;

            Document doc = LotusHelper.getDocumentByUNID(mailDb, indexEntry.getUnid(), false);
            if (doc != null) {
                if (email.getValue().getKey()) {
                    doc.markRead(_mailDbOwner);
                } else {
                    doc.markUnread(_mailDbOwner);
                }

                _index.setLotusIsUnread(indexEntry.getUnid(), email.getValue().getKey(), email.getValue().getValue());
                oneEmailUpdatedToLotus();
            }
        }
    }

    /**
     * Queues a universal ID whose mail is no longer on Google, so that deletePendingLotusDocs
     * removes the Notes document.
     */
    public void appendNotFoundGoogleDocs(String unidToDelete) {
        synchronized (_emailsToDeleteInLotus) {
            _emailsToDeleteInLotus.add(unidToDelete);
        }
    }

    /**
     * Deletes the reported documents in Notes, using the same copy-then-clear step as the read
     * marks. Each document is backed up first. The index entry is removed even when the document
     * no longer exists, but on a Notes error the entry stays and the next ID is tried.
     */
    private void deletePendingLotusDocs(Session session, Database mailDb) throws SQLException, ParseException {
        ArrayList<String> messagesToDelete;
        synchronized (_emailsToDeleteInLotus) {
            messagesToDelete = new ArrayList<String>(_emailsToDeleteInLotus);
            _emailsToDeleteInLotus.clear();
        }

        for (String unidToDelete : messagesToDelete) {
            if (isCancelling() || _errorHappened != null)
                return;

            IndexEntry indexEntry = _index.getEntryByUnid(unidToDelete);
            if (indexEntry == null)
                continue;

            try {
                Document doc = LotusHelper.getDocumentByUNID(mailDb, indexEntry.getUnid(), false);
                if (doc != null) {
                    Vector postedDate = doc.getItemValue("PostedDate");
                    String postedDateStr = "";
                    if (postedDate != null && postedDate.size() > 0) {
                        if (postedDate.get(0) instanceof DateTime) {
                            postedDateStr = postedDate.get(0).toString();
                        }
                    }

                    LotusHelper.backupDocument(session, doc);
                    _logger.debug("Deleting (" + doc.getUniversalID() + "): "
                            + LotusHelper.getItemValueString(doc, "Subject")
                            + (postedDateStr.length() > 0 ? " (" + postedDateStr + ")" : ""));
                    // With soft deletions allowed, the doc is removed (it stays in the database's soft-deleted documents).
                    if (mailDb.getOption(Database.DBOPT_SOFTDELETE)) {
                        doc.remove(true);
                    } else {
                        // otherwise move the doc to the trash and hide it from the views
                        Vector folders = doc.getFolderReferences();
                        if (folders != null) {
                            for (Object folder : folders) {
                                String folderName = (String) folder;
                                doc.removeFromFolder(folderName);
                            }
                        }

                        // The document is put in the trash folder, and its ExcludeFromView item is
                        // set to the four values "A", "D", "T" and "S" before saving.
                        doc.putInFolder("($Trash)", false);
                        Vector<String> excludeFromView = new Vector<String>(Arrays.asList(new String[]{"A", "D", "T", "S"}));
                        doc.replaceItemValue("ExcludeFromView", new Vector<String>(excludeFromView));
                        doc.save(true, false);
                    }

                    _emailsToDeleteInLotusCntAll++;
                    oneEmailDeletedToLotus();
                }
                _index.removeEmailByUnid(indexEntry.getUnid());
            } catch (NotesException ex) {
                _logger.warn("Can't delete Notes doc (" + indexEntry.getUnid() + "): " + StringUtils.getErrorMessage(ex));
                continue;
            }
        }
    }

    /**
     * The cap of 15 counts every queued task, including those already handed out and not yet
     * removed.
     */
    private boolean canCreateTask() {
        synchronized (_tasks) {
            if (_tasks.size() >= 15) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Hands out the unclaimed task with the lowest _taskPriority and records its key as claimed.
     * Among equal priorities it keeps the first in insertion order: with priorities [1, 0, 0] it
     * returns the second task. It returns null when the queue is empty or every task is claimed.
     */
    LotusTask getTaskToProcess() {
        synchronized (_tasks) {
            String taskKey = null;
            LotusTask task = null;
            for (Map.Entry<String, LotusTask> emlFile : _tasks.entrySet()) {
                if (!_tasksProcessing.contains(emlFile.getKey())
                        && (task == null || emlFile.getValue()._taskPriority < task._taskPriority)) {
                    taskKey = emlFile.getKey();
                    task = emlFile.getValue();
                }
            }
            if (task != null) {
                _tasksProcessing.add(taskKey);
                return task;
            }

            return null;
        }
    }

    /**
     * A task already under the same file name is replaced, with only a warning logged. Its claimed
     * state in _tasksProcessing carries over, because the key is unchanged.
     */
    private void addLotusEmlFile(String fileName, String fileNameWoAttach,
                                 String unid, String messageId, String[] msgIdReferences,
                                 Date messagePostDate, Date lotusModifDate, String[] folders,
                                 boolean isDocRead, boolean isDocReadInIndex, Action action, long emailSize) {
        synchronized (_tasks) {
            if (_tasks.containsKey(fileName)) {
                _logger.warn("Adding EML task alredy exists: " + fileName);
            }
            _tasks.put(fileName, new LotusTask(fileName, fileNameWoAttach, unid, messageId, msgIdReferences,
                    messagePostDate, lotusModifDate, folders, isDocRead, isDocReadInIndex, action, emailSize));
        }
    }

    /**
     * The key of a mail task is its .eml path, so removing the task also deletes that file, except
     * the user's own files of a restore. For batch tasks the key is an id such as
     * "SyncFoldersToGoogle_3".
     */
    void removeOneTask(String taskName) {
        synchronized (_tasks) {
            if (_tasks.containsKey(taskName)) {
                _tasks.remove(taskName);
            }
            if (_tasksProcessing.contains(taskName)) {
                _tasksProcessing.remove(taskName);
            }
        }

        // Mail tasks are keyed by their .eml path, so removing one deletes that file here, but
        // files in the restore list are kept.
        File f = new File(taskName);
        if (f.exists() && (_filesToRestore == null || !_filesToRestore.contains(taskName))) {
            f.delete();
        }
    }

    /**
     * Releases a claimed task so getTaskToProcess can hand it out again. With decreasePriority
     * set, its priority number rises, so tasks with lower numbers are picked before it.
     */
    void markTaskAsNotProcessed(String fileName, boolean decreasePriority) {
        synchronized (_tasks) {
            if (_tasksProcessing.contains(fileName)) {
                _tasksProcessing.remove(fileName);
            }

            if (decreasePriority && _tasks.containsKey(fileName)) {
                _tasks.get(fileName).decreasePriority();
            }
        }
    }

    synchronized boolean areAllLotusFilesProcessed() {
        return _areAllLotusFilesProcessed;
    }

    @Override
    public void updateProcessBar(int progressValue) {
        // Values are clamped to 0..100 before listeners see them, so callers may pass a raw ratio
        // that falls outside that range.
        if (progressValue < 0) progressValue = 0;
        if (progressValue > 100) progressValue = 100;
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventUpdateProgress(progressValue);
        }
    }

    @Override
    public void updateCurrentStatus(IMainFormListener.SyncStatus status) {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventSetCurrentStep(status);
        }
    }

    private void synchronizationCompleted(IMainFormListener.SyncStatus success) {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventSyncCompleted(success);
        }
    }

    private void cleanSynchronizer() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventCleanSynchronizer();
        }
    }

    private void synchronizationStarted() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventSyncStarted();
        }
    }

    private void showErrorIfExist() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventShowErrorIfExist();
        }
    }

    /**
     * Storing the message is what stops the running loops at their next check, besides telling the
     * listeners.
     */
    void syncErrorHappened(String errorMsg) {
        _errorHappened = errorMsg;
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventErrorHappened(errorMsg);
        }
    }

    private void syncWarningHappened(String warnMsg) {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventShowWarning(warnMsg);
        }
    }

    public void oneEmailAddedToGoogle() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventGoogleUpdateAddedCount();
        }
        _processInfo.googleAdded();
    }

    public void oneEmailUpdatedToGoogle() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventGoogleUpdateUpdatedCount();
        }
        _processInfo.googleUpdated();
    }

    public void oneEmailDeletedToGoogle() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventGoogleUpdateDeletedCount();
        }
        _processInfo.googleDeleted();
    }

    public void oneEmailAddedToLotus() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventLotusUpdateAddedCount();
        }
        _processInfo.lotusAdded();
    }

    private void oneEmailUpdatedToLotus() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventLotusUpdateUpdatedCount();
        }
        _processInfo.lotusUpdated();
    }

    private void oneEmailDeletedToLotus() {
        for (IMainFormListener eventListener : _eventListeners) {
            eventListener.eventLotusUpdateDeletedCount();
        }
        _processInfo.lotusDeleted();
    }

    /**
     * Each counter is incremented under the instance lock, and getSummary reads the volatile
     * fields without locking.
     */
    class ProgressInfo {
        private volatile int _googleAdded = 0;
        private volatile int _googleUpdated = 0;
        private volatile int _googleDeleted = 0;
        private volatile int _lotusAdded = 0;
        private volatile int _lotusUpdated = 0;
        private volatile int _lotusDeleted = 0;

        void googleAdded() {
            synchronized (this) {
                _googleAdded++;
            }
        }

        void googleUpdated() {
            synchronized (this) {
                _googleUpdated++;
            }
        }

        void googleDeleted() {
            synchronized (this) {
                _googleDeleted++;
            }
        }

        void lotusAdded() {
            synchronized (this) {
                _lotusAdded++;
            }
        }

        void lotusUpdated() {
            synchronized (this) {
                _lotusUpdated++;
            }
        }

        void lotusDeleted() {
            synchronized (this) {
                _lotusDeleted++;
            }
        }

        public String getSummary() {
            return String.format(
                    "Added to Google: %s. Updated in Google: %s. Removed from Google: %s. "
                    + "Added to IBM Notes: %s. Updated in IBM Notes: %s. Removed from IBM Notes: %s.",
                    _googleAdded, _googleUpdated, _googleDeleted,
                    _lotusAdded, _lotusUpdated, _lotusDeleted
            );
        }
    }

    /**
     * Only sets the flag; each loop notices it at its next check. It also logs the stack traces of
     * all threads.
     */
    public void cancelSynchronizatin() {
        _isCanceling = true;
        StringUtils.printAllStackTraces("PRINTING THREADS ON CANCEL.");
    }

    private volatile ArrayList<Thread> _loggedThreads = new ArrayList<Thread>();

    /**
     * Returns the list itself, not a copy, so callers share it.
     */
    ArrayList<Thread> getLoggedThreads() {
        return _loggedThreads;
    }

    /**
     * A CancelException reaching either step's catch block is logged but not reported as a sync
     * error.
     */
    public void CheckCancellation() throws CancelException {
        if (isCancelling())
            throw new CancelException();
    }

    @Override
    public boolean isCancelling() {
        return _isCanceling;
    }

    /**
     * For batch tasks the file name is the batch id and there is no second file, so nothing exists
     * on disk to delete.
     */
    private void cleanRemainingEmlFiles() {
        synchronized (_tasks) {
            for (Map.Entry<String, LotusTask> emlFile : _tasks.entrySet()) {
                String[] files = new String[]{
                        emlFile.getValue().getFileName(),
                        emlFile.getValue().getFileNameWoAttach()
                };
                for (String file : files) {
                    if (file != null && file.length() > 0) {
                        File f = new File(file);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits under the object lock until the restore list is set, and returns quietly if
     * interrupted. It then queues every listed file that has a Message-ID header as a
     * RestoreEmailToGoogle task in "($Inbox)". It throttles through waitAndNeedExit, sets the done
     * flag and waits for the pusher to finish. Files without a Message-ID are skipped.
     */
    private void ProcessRestoringToGoogle()
            throws InterruptedException, ServiceException, GeneralSecurityException, EmailChangedException,
            IOException, NotesException, SQLException, AweSyncException, ClassNotFoundException, CancelException, ParseException {
        Thread.currentThread().setName("ASM EML Restoring");
        _logger.info("Restoring of EML files to Google started.");

        while (true) {
            synchronized (this) {
                if (_filesToRestore != null) {
                    break;
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }

        Session session = null;
        Database mailDb = null;

        try {
            session = LotusHelper.getSession(_settings.getLotusPassword(), _settings);

            String lotusServer = _settings.getLotusIsLocalDb() ? "" : _settings.getDominoServer();
            mailDb = LotusHelper.openDatabase(session, lotusServer, _settings.getDominoFilePath());
            _index = getEmailsIndex(mailDb, _settings, this);

            Credential credential = SettingsForm.getCredential(_parentForm, _settings, null, false);
            SyncFilesToGoogle messagesPusher = new SyncFilesToGoogle(this, _settings, credential, _index, _imapSessionId);
            messagesPusher.start();

            for (int i = 0; i < _filesToRestore.size(); i++) {
                if (waitAndNeedExit())
                    return;

                HashMap<String, ArrayList<String>> headers = EmlFileInfo.getHeaders(_filesToRestore.get(i), true);
                if (headers.containsKey("MESSAGE-ID")) {
                    String messageId = headers.get("MESSAGE-ID").get(0);
                    ArrayList<String> msgIdReferences = new ArrayList<String>();
                    if (headers.containsKey("IN-REPLY-TO")) {
                        // In-Reply-To contributes only its first value; each References header
                        // becomes one entry, with folded lines already joined by getHeaders.
                        msgIdReferences.add(StringUtils.normalizeMessageID(headers.get("IN-REPLY-TO").get(0)));
                    }
                    if (headers.containsKey("REFERENCES")) {
                        for (String references : headers.get("REFERENCES")) {
                            msgIdReferences.add(StringUtils.normalizeMessageID(references));
                        }
                    }

                    long fileSize = EmlFileInfo.getFileSize(_filesToRestore.get(i));

                    addLotusEmlFile(_filesToRestore.get(i), "", null, messageId,
                            msgIdReferences.toArray(new String[msgIdReferences.size()]),
                            null, null, new String[]{"($Inbox)"}, true, true, Action.RestoreEmailToGoogle,
                            fileSize
                    );
                }
            }

            _areAllLotusFilesProcessed = true;
            messagesPusher.join();

        } finally {
            if (mailDb != null) {
                mailDb.recycle();
            }
            if (session != null) {
                session.recycle();
            }
        }
    }

    static class EmlFileInfo {
        /**
         * Reads header lines up to the first blank line. A header is committed only when the next
         * line that is not indented arrives, so the blank line commits the last header. Indented
         * continuation lines are trimmed and joined with no separator: "Subject: a" then " b"
         * gives "ab". Lines with no colon after the first character are dropped. Repeated headers
         * collect their values in order.
         */
        static HashMap<String, ArrayList<String>> getHeaders(String filePath, boolean isUpperCase) {

            HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(filePath));

                String line;
                boolean needBreak = false;
                StringBuilder prevLine = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    if (needBreak)
                        break;

                    if (line.length() <= 0) {
                        needBreak = true;
                    }

                    if (line.startsWith(" ") || line.startsWith("\t")) {
                        prevLine.append(line.substring(1).trim());
                    } else {
                        int ind = prevLine.indexOf(":");
                        if (ind > 0) {
                            String name = prevLine.substring(0, ind).trim();
                            if (isUpperCase) {
                                name = name.toUpperCase();
                            }
                            String vl = prevLine.substring(ind + 1).trim();

                            if (!headers.containsKey(name)) {
                                headers.put(name, new ArrayList<String>());
                            }
                            headers.get(name).add(vl);
                        }
                        prevLine = new StringBuilder(line);
                    }
                }

                br.close();

            } catch (IOException e) {
                _logger.warn("Error: " + StringUtils.getErrorMessage(e), e);
            }

            return headers;
        }

        /**
         * File.length returns 0 for a missing file, so a missing file is queued with size 0.
         */
        static long getFileSize(String filePath) {
            File file = new File(filePath);
            return file.length();
        }

    }

    public enum Action {
        Sync,
        UpdateFolders,
        CheckGoogleDocs,
        RestoreEmailToGoogle,
    }

    /**
     * One queue entry. The full constructor builds a mail or restore task from an .eml path. The
     * two short constructors build UpdateFolders and CheckGoogleDocs batches keyed by a batch id,
     * which keep priority 0, a null reference array and default fields otherwise.
     */
    public class LotusTask {
        private String _fileName;
        private String _fileNameWoAttach = "";
        private String _unid = "";
        private String _messageId = null;
        private String[] _msgIdReferences;
        private Date _messagePostDate = null;
        private Date _lastModified = new Date();
        private String[] _folders = new String[0];
        private boolean _isDocRead = true;
        private boolean _isReadInIndex = true;
        private Action _action;
        private long _emailSize = 0;
        private Map<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> _changesToUpdates
                = new HashMap<String, PushOneFileToGoogle.UpdateGoogleFoldersTask>();
        /**
         * Left null except in CheckGoogleDocs batches, so callers must check the action before
         * using it.
         */
        Map<String, IndexEntry> _googleDocsToCheck;
        private int _taskPriority;
        /**
         * Set only by isThereTaskForThisThreadId under the _tasks lock, and never cleared.
         */
        private boolean _isGoogleThreadIdStarted;

        public LotusTask(String filePath, String fileNameWoAttach, String unid, String messageId, String[] msgIdReferences,
                         Date messagePostDate, Date lastModified, String[] folders,
                         boolean isDocRead, boolean isReadInIndex, Action action, long emailSize) {
            _fileName = filePath;
            _fileNameWoAttach = fileNameWoAttach;
            _unid = unid;
            _messageId = messageId;
            _msgIdReferences = msgIdReferences;
            _messagePostDate = messagePostDate;
            _lastModified = lastModified;
            _folders = folders;
            _isDocRead = isDocRead;
            _isReadInIndex = isReadInIndex;
            _action = action;
            _emailSize = emailSize;
            _taskPriority = _taskPriorityInit;
        }

        LotusTask(String taskId, Action action, Map<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> changesToUpdates) {
            _fileName = taskId;
            _action = action;
            _changesToUpdates = changesToUpdates;
        }

        LotusTask(String taskId, Action action, HashMap<String, IndexEntry> googleDocsToCheck) {
            _fileName = taskId;
            _action = action;
            _googleDocsToCheck = googleDocsToCheck;
        }

        public String getFileName() {
            return _fileName;
        }

        String getFileNameWoAttach() {
            return _fileNameWoAttach;
        }

        public String getUnid() {
            return _unid;
        }

        public String getMessageId() {
            return _messageId;
        }

        public String[] getMsgIdReferences() {
            return _msgIdReferences;
        }

        Date getMessagePostDate() {
            return _messagePostDate;
        }

        public Date getLastModified() {
            return _lastModified;
        }

        public String[] getFolders() {
            return _folders;
        }

        public boolean getIsDocRead() {
            return _isDocRead;
        }

        public Action getAction() {
            return _action;
        }

        long getEmailSize() {
            return _emailSize;
        }

        public Map<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> getChangesToUpdates() {
            return _changesToUpdates;
        }


        public Map<String, IndexEntry> getGoogleDocsToCheck() {
            return _googleDocsToCheck;
        }

        /**
         * Raises this task's number, pushing it behind tasks with lower numbers, and copies the
         * value into the static start value for new tasks. From 0, two releases give 2. New tasks
         * then also start at 2, and because this task was inserted earlier, it is picked first
         * among those tied at 2.
         */
        void decreasePriority() {
            _taskPriority++;
            _taskPriorityInit = _taskPriority;
        }

    }

}
