/*
 * Defines the shared base for mail synchronizers: the constructor stores the Lotus task, sync
 * object, synchronizer, local email index, settings and an IMAP session id for subclasses, which
 * implement message upload, header lookup, IMAP folder listing and creation, folder-change
 * pushing, document checks and recycling.
 */
package Syncronization.Pushers;

import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

// common abstract base for mail synchronizers
public abstract class MailsPusher {

    final SyncFilesToGoogle _syncObject;
    Synchronizer _synchronizer;
    protected EmailsIndex _index;
    Synchronizer.LotusTask _lotusTask;
    protected Settings _settings;
    /**
     * Starts false and no code in this class changes it, so isInitialized reports only what a
     * subclass assigns.
     */
    boolean _isInitialized = false;
    private String _imapSessionId;

    /**
     * Non-static inner class, so an instance can only be created through an enclosing MailsPusher.
     */
    public class AweSyncFileNotFoundException extends FileNotFoundException {
        public AweSyncFileNotFoundException(String filename) {
            super(filename);
        }
    }

    public MailsPusher(
            Synchronizer.LotusTask lotusTask,
            SyncFilesToGoogle syncObject,
            Synchronizer synchronizer,
            EmailsIndex localIndex,
            Settings settings,
            String imapSessionId
    ) {
        _lotusTask = lotusTask;
        _syncObject = syncObject;
        _synchronizer = synchronizer;
        _index = localIndex;
        _settings = settings;
        _imapSessionId = imapSessionId;
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public abstract void addOrUpdateMessage(String fileName) throws Exception;

    public abstract String[] getEmailHeaders(IndexEntry[] indexEntries, String folderName) throws Exception;

    public abstract String[] getImapFolders() throws Exception;

    /**
     * Unlike the other abstract operations, which declare Exception, this one may throw only
     * security and I/O checked exceptions.
     */
    public abstract String createImapFolderIfMissing(Settings settings, String parentFolderId, String newFolderName) throws GeneralSecurityException, IOException;

    public abstract void pushFoldersChanges() throws Exception;

    public abstract void checkGoogleDocs() throws GeneralSecurityException, IOException, SQLException;

    public abstract void recycle();
}
