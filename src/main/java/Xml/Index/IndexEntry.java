package Xml.Index;

import java.math.BigInteger;
import java.util.Date;

/**
 * One entry of the mail index: a Lotus document and its copy in Google.
 */
public class IndexEntry {
    private final int _dbId;
    private final String _unid;
    private final Date _lotusDate;
    private final String _messageId;
    private final String[] _messageIdRefs;
    private String _googleId;
    private String _googleThreadId;
    private final String[] _folderNames;
    private final Date _syncTime;
    private final boolean _isLotusUnread;
    private BigInteger _historyId;

    /**
     * Create index entry.
     *
     * @param dbId           Row id in the index database.
     * @param unid           Lotus document UNID.
     * @param lotusDate      Lotus document modification date.
     * @param messageId      Message-Id.
     * @param messageIdRefs  Message-Ids of the References.
     * @param googleId       Google message id.
     * @param googleThreadId Google thread id.
     * @param folderNames    Lotus folders of the document.
     * @param syncTime       Synchronization time.
     * @param isLotusUnread  Unread mark of the Lotus document.
     * @param historyId      Google history id.
     */
    public IndexEntry(int dbId, String unid, Date lotusDate, String messageId, String[] messageIdRefs,
                      String googleId, String googleThreadId, String[] folderNames, Date syncTime,
                      boolean isLotusUnread, BigInteger historyId) {
        _dbId = dbId;
        _unid = unid;
        _lotusDate = lotusDate;
        _messageId = messageId;
        _messageIdRefs = messageIdRefs;
        _googleId = googleId;
        _googleThreadId = googleThreadId;
        _folderNames = folderNames;
        _syncTime = syncTime;
        _isLotusUnread = isLotusUnread;
        _historyId = historyId;
    }

    public int getDbId() {
        return _dbId;
    }

    public String getUnid() {
        return _unid;
    }

    public Date getLotusDate() {
        return _lotusDate;
    }

    public String getMessageId() {
        return _messageId;
    }

    public String getGoogleId() {
        return _googleId;
    }

    public void setGoogleId(String googleId) {
        _googleId = googleId;
    }

    public String getGoogleThreadId() {
        return _googleThreadId;
    }

    public void setGoogleThreadId(String googleThreadId) {
        _googleThreadId = googleThreadId;
    }

    public String[] getFolderNames() {
        return _folderNames;
    }

    public Date getSyncTime() {
        return _syncTime;
    }

    public boolean getIsLotusUnread() {
        return _isLotusUnread;
    }

    public void setHistoryId(BigInteger historyId) {
        _historyId = historyId;
    }
}
