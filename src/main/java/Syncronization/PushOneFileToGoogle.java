/*
 * Runs one queued task on a worker thread, pushing it to Gmail through a MailsPusher. It returns
 * early if any worker has already recorded an error or the sync is cancelling, waits out the
 * shared backoff delay, then builds a pusher. It tries the task's main file and, if there is one,
 * its no-attachment variant, stopping after the first success. The result decides whether each
 * file is removed from the queue or the task is marked not processed. Also provides the static
 * pusher factory and a header scan that looks up a dated value in index entries.
 */
package Syncronization;

import Syncronization.Pushers.GmailApiPusher;
import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import Utils.Encryptor;
import Utils.Exceptions.CancelException;
import Utils.Exceptions.ReprocessException;
import Utils.StringUtils;
import Utils.ToManyRequestsException;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexEntry;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PushOneFileToGoogle implements Runnable {
    private static Logger _logger = Logger.getLogger("mainlogger");
    private Synchronizer.LotusTask _lotusTask;
    private SyncFilesToGoogle _syncObject;
    private Synchronizer _synchronizer;
    private EmailsIndex _index;
    private Settings _settings;
    private String _imapSessionId;

    public PushOneFileToGoogle(Synchronizer.LotusTask lotusTask,
                               SyncFilesToGoogle syncObject,
                               Synchronizer synchronizer,
                               EmailsIndex index,
                               Settings settings,
                               String imapSessionId) {
        _lotusTask = lotusTask;
        _syncObject = syncObject;
        _synchronizer = synchronizer;
        _index = index;
        _settings = settings;
        _imapSessionId = imapSessionId;
    }

    @Override
    public void run() {

        try {
            // A null thread argument reads the shared error without logging any thread.
            if (_syncObject.getThreadException(null) != null)
                return;
            if (_synchronizer.isCancelling())
                return;

            // Uses the last four characters of the unid, so "ABCDEF123456" gives "3456". A unid of
            // four characters or fewer falls back to the file name.
            String threadId = _lotusTask.getUnid() != null && _lotusTask.getUnid().length()>4 ? _lotusTask.getUnid().substring(_lotusTask.getUnid().length()-4,_lotusTask.getUnid().length()) : _lotusTask.getFileName();

            Thread.currentThread().setName("ASM Pusher "
                    + threadId + " "
                    + Thread.currentThread().getId() + " "
            );

            Date timeStarted=new Date();
            _logger.debug("  Started: " + (_lotusTask.getUnid()!=null && _lotusTask.getUnid().length()>0 ? _lotusTask.getUnid() : _lotusTask.getFileName())
                            + (_lotusTask.getEmailSize()<=0 ? "" : ". Size: " +_lotusTask.getEmailSize())
                            + ". Type: " + _lotusTask.getAction()
            );

            // May sleep several seconds after rate limiting, holding the shared delay lock.
            _syncObject.delayBeforeTaskStarted();

            long emailSize=0;

            try {
                MailsPusher pusher=null;
                try{
                    // With raiseError false, the factory has already logged and recorded real
                    // failures, so this catch only keeps run from failing. A null pusher returns
                    // without touching the queue, and the size is still 0 in the finish log.
                    pusher = getImapPusher(_synchronizer, _syncObject, _lotusTask, _settings, _index, false, _imapSessionId);
                }catch (Exception ex){}
                if (pusher == null)
                    return;

                emailSize=_lotusTask.getEmailSize();
                ArrayList<String> files=new ArrayList<String>();
                files.add(_lotusTask.getFileName());
                if (!StringUtils.isNullOrEmpty(_lotusTask.getFileNameWoAttach()))
                    files.add(_lotusTask.getFileNameWoAttach());

                boolean isSynced=false; //will be true if successful synced with either the full file or the NoAttach file
                boolean isToManyRequests=false;
                // If the main file gets a 413, it is still removed and the variant is tried. Once
                // one file succeeds, the remaining ones are not pushed but still reach the finally
                // block and are removed.
                for (String file : files) {
                    boolean needDeleteTask = true;
                    try {
                        if(!isSynced) { //once one version of the file is synced, the remaining ones are skipped
                            syncOneFile(file, pusher);
                            isSynced=true;
                        }
                     } catch (GoogleJsonResponseException ex) {
                        if (ex.getStatusCode()==413){ //The attachment is too large for the Gmail API
                            _logger.warn("Can't process file: "+file, ex);
                        }
                        else if ( ex.getStatusCode()==429){
                            isToManyRequests=true;
                        }
                        else
                            throw ex;
                    } catch (ToManyRequestsException ex) {
                        isToManyRequests=true;
                    }
                    catch (ReprocessException ex) {
                        // Re-queues the task by its main file name and stops trying the other
                        // files, without removing this one.
                        _synchronizer.markTaskAsNotProcessed(_lotusTask.getFileName(), true);
                        needDeleteTask = false;
                        break;
                    }
                    finally {
                        // Also runs for exceptions that are rethrown. Any error other than rate
                        // limiting leaves needDeleteTask true, so the file is removed before the
                        // exception reaches the outer catch.
                        if(isToManyRequests) {
                            // Rate limiting re-queues the task with false, unlike the reprocess
                            // path, and adds one step to the shared delay that later workers sleep
                            // through.
                            _synchronizer.markTaskAsNotProcessed(_lotusTask.getFileName(), false);
                            _syncObject.setDelayBeforeTaskStarted();
                            needDeleteTask = false;
                        }
                        if (needDeleteTask)
                            _synchronizer.removeOneTask(file);
                    }
                    if(isToManyRequests) break; //Nothing left to do as limit reached
                }

            } catch (Exception e) {
                // Records the first error so the manager loop and the other workers stop. The
                // rethrow is caught by the outer Throwable handler, so run itself never throws.
                _syncObject.raiseErrorInThread(e);
                throw e;
            } finally {
                // Elapsed seconds keep up to two decimals: 1534 ms prints as "1.53".
                DecimalFormat df=new DecimalFormat("#0.##");
                _logger.debug("  Finished: " + (_lotusTask.getUnid()!=null && _lotusTask.getUnid().length()>0 ? _lotusTask.getUnid() : _lotusTask.getFileName())
                        + ". Spent: " + df.format((new Date().getTime()-timeStarted.getTime())/1000d)
                        + (emailSize<=0 ? "" : ". Size: " +emailSize)
                );
            }
        } catch (Throwable ex) {
             _logger.error("Error in PushOneFileToGoogle.run: "+StringUtils.getErrorMessage(ex), ex);
        }
    }


    /**
     * Returns a pusher only if it reports itself initialized, and returns null otherwise.
     * Cancellation and interruption are swallowed silently. Any other failure is rethrown when
     * raiseError is true; otherwise it is logged and stored as the shared thread error, which ends
     * the manager's task loop.
     */
    public static MailsPusher getImapPusher(Synchronizer synchronizer, SyncFilesToGoogle syncObject,
                                            Synchronizer.LotusTask lotusTask, Settings settings, EmailsIndex index, boolean raiseError, String imapSessionId) throws Exception {

        MailsPusher result=null;
        try {
            result = new GmailApiPusher(lotusTask, syncObject, synchronizer, index, settings, imapSessionId);
            if (result.isInitialized())
                return result;
        }catch (Exception ex) {
            if (!(ex instanceof CancelException || ex instanceof InterruptedException)) {
                if(raiseError)
                    throw ex;
                _logger.error(StringUtils.getErrorMessage(ex), ex);
                syncObject.raiseErrorInThread(ex);
            }
        }
        return null;
    }

    /**
     * Dispatches on the task action; an unsupported action throws. A cancel or another worker's
     * error throws ReprocessException, so the caller keeps the task instead of removing it as
     * pushed.
     */
    private void syncOneFile(String fileName, MailsPusher pusher) throws Throwable {
        if (_synchronizer.isCancelling())
            throw new ReprocessException();
        if (_syncObject.getThreadException(null)!=null)
            throw new ReprocessException();

        try {
            // Sync and RestoreEmailToGoogle both use addOrUpdateMessage. The folder and docs
            // actions do not use fileName.
            if (_lotusTask.getAction() == Synchronizer.Action.Sync || _lotusTask.getAction() == Synchronizer.Action.RestoreEmailToGoogle) {
                pusher.addOrUpdateMessage(fileName);
            } else if (_lotusTask.getAction() == Synchronizer.Action.UpdateFolders) {
                pusher.pushFoldersChanges();
            } else if (_lotusTask.getAction() == Synchronizer.Action.CheckGoogleDocs) {
                pusher.checkGoogleDocs();
            } else {
                throw new Exception("Task type " + _lotusTask.getAction() + " is not supported.");
            }
        } catch (Throwable ex) {
            if(ex instanceof ReprocessException)
                throw ex;
            String msg = StringUtils.getErrorMessage(ex);
            // For a rate-limit exception whose message lacks that marker text, only the message is
            // logged, without a stack trace.
            _logger.error("Error in PushOneFileToGoogle. File: " + fileName + ". Message: " + msg, (ex instanceof ToManyRequestsException && msg!=null && msg.contains("Utils.h") == false ? null : ex));
            throw ex;
        }
        finally {
            try {
                // Runs after every attempt, so in run the same pusher is recycled before it is
                // reused for the no-attachment file.
                pusher.recycle();
            } catch (Exception e) {
                _logger.error(StringUtils.getErrorMessage(e), e);
            }
        }
    }

    /**
     * Walks entries in the given order, fetching the named header in batches of ten, so 23 entries
     * give batches of 10, 10 and 3. Each non-empty header is decrypted and split on "~". The first
     * field must match username, ignoring case, and the second must parse to a date other than
     * MinDate. The first such date is returned. Headers that fail to decrypt or parse are skipped,
     * and null means no pusher or no match.
     */
    Date getAwesyncTrialByUnid(Iterable<Map.Entry<String,IndexEntry>> sortedIndexDescending, String username, String headerName) throws Exception {
        MailsPusher pusher = getImapPusher(_synchronizer, _syncObject, _lotusTask, _settings, _index, false, StringUtils.createImapSessId());
        if(pusher==null) return null;

        ArrayList<IndexEntry> emailsToCheck = new ArrayList<>();
        Iterator<Map.Entry<String,IndexEntry>> entries = sortedIndexDescending.iterator();
        while (entries.hasNext()) {
            emailsToCheck.add(entries.next().getValue());
            // Checked in groups of 10, and the last, smaller group too.
            if(emailsToCheck.size()>=10 || !entries.hasNext()){
                String[] headers = pusher.getEmailHeaders(emailsToCheck.toArray(new IndexEntry[emailsToCheck.size()]),headerName);
                for(String header : headers) {
                    if (header == null || header.length() == 0) continue;
                    try {
                        String[] str = Encryptor.decrypt(header).split("~");
                        if (str.length < 2 || str[0].equalsIgnoreCase(username) == false) continue;
                        Date dt = _settings.parseDate(str[1]);
                        if (dt == null || dt.getTime() == Settings.MinDate.getTime()) continue;
                        return dt;
                    } catch (Exception e) {}
                }
                emailsToCheck.clear();
             }
        }
        return null;
    }

    /**
     * Holds the flags and folder lists for one folder update. The arrays are stored and returned
     * as given, not copied.
     */
    public static class UpdateGoogleFoldersTask{
        private boolean _needDelGoogleDoc;
        private boolean _needSyncUnread;
        private boolean _isLotusDocUnread;
        private boolean _foldersChanged;
        private String[] _prevFolders;
        private String[] _newFolders;

        UpdateGoogleFoldersTask(boolean needDelGoogleDoc, boolean needSyncUnread, boolean isLotusDocUnread, boolean foldersChanged, String[] prevFolders, String[] newFolders) {
            _needDelGoogleDoc = needDelGoogleDoc;
            _needSyncUnread = needSyncUnread;
            _isLotusDocUnread = isLotusDocUnread;
            _foldersChanged = foldersChanged;
            _prevFolders = prevFolders;
            _newFolders = newFolders;
        }

        public boolean isNeedDelDoc() {
            return _needDelGoogleDoc;
        }

        public boolean isNeedSyncUnread() {
            return _needSyncUnread;
        }

        public boolean isLotusDocUnread() {
            return _isLotusDocUnread;
        }

        public boolean isFoldersChanged() {
            return _foldersChanged;
        }

        public String[] getPrevFolders() {
            return _prevFolders;
        }

        public String[] getNewFolders() {
            return _newFolders;
        }
    }

}
