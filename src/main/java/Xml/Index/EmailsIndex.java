package Xml.Index;

import Forms.SettingsForm;

import Syncronization.PushOneFileToGoogle;
import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;

import Utils.Exceptions.AweSyncException;
import Utils.Exceptions.CancelException;
import Utils.Google.Services.EmailChangedException;
import Utils.LotusHelper;
import Utils.StringUtils;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener;
import interfaces.ISynchForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Class that holds index information in sqlite.
 */
public class EmailsIndex {
    private static final Logger _logger = Logger.getLogger("mainlogger");

    private final String _filePath;
    private final Settings _settings;
    private ISynchForm _syncForm;
    private int _convertTotalCnt = 0;
    private int _convertCurrentCnt = 0;

    /**
     * The lock is static, so all instances share it and every database access through any index is
     * serialized. Nested blocks, such as addEmail calling addLotusReferences, re-enter the same
     * monitor.
     */
    private static final Object _dbConnSync = new Object();
    /**
     * Volatile because connectToIndexDb replaces the connection after conversion.
     */
    private volatile Connection _dbConn;

    /**
     * Folder lists are joined with this marker into one column and split on it when read. Changing
     * it makes stored rows read back as a single folder name.
     */
    private static final String _arrayDelimiter = "~#~";

    /**
     * Create index controller.
     *
     * @param filePath Path to Lotus mail database file.
     * @param db Lotus database.
     * @param settings Application settings.
     * @param syncForm Main form listener.
     * @throws ClassNotFoundException Can't load JDBC library.
     * @throws SQLException SQL exception.
     * @throws IOException IO exception.
     * @throws AweSyncException Syncronisation exception.
     * @throws NotesException IBM Notes exception.
     * @throws EmailChangedException Email changed in the middle of operation.
     * @throws GeneralSecurityException Security exception.
     * @throws ServiceException Google service exception.
     * @throws CancelException Operation canceled by user.
     * @throws ParseException Parse data failed.
     */
    public EmailsIndex(String filePath, Database db, Settings settings, ISynchForm syncForm)
            throws ClassNotFoundException, SQLException, IOException, AweSyncException, NotesException,
            EmailChangedException, GeneralSecurityException, ServiceException, CancelException, ParseException {
        _filePath = filePath;
        _settings = settings;
        _syncForm = syncForm;

        connectToIndexDb(db, settings);
    }

    /**
     * Create or open DB connection.
     */
    private void connectToIndexDb(Database db, Settings settings)
            throws ClassNotFoundException, SQLException, IOException, AweSyncException, NotesException,
            EmailChangedException, GeneralSecurityException, ServiceException, CancelException, ParseException {
        Class.forName("org.sqlite.JDBC");

        // The index file sits next to the mail file: "mail.nsf" gives "mail.nsf.db".
        String path = _filePath + ".db";
        File file = new File(path);
        // On first use the template Messages.db is copied in. It is looked for as res/Messages.db
        // under the working directory, then under lib/.
        if (!file.exists()) {
            //Copy template file here.
            File resFile = new File("res/Messages.db");
            String path1 = resFile.getAbsolutePath();
            if (!resFile.exists()) {
                resFile = new File("lib/" + resFile.getPath());
            }
            String path2 = resFile.getAbsolutePath();
            if (!resFile.exists()) {
                _logger.warn("Both paths are not valid. Path1: " + path1
                        + ". Path2: " + path2 + ". Curr. path: " + System.getProperty("user.dir") + ".");
                throw new IOException("Can't find Messages.db file.");
            }

            InputStream resource = new FileInputStream(resFile);
            try {
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    byte[] buff = new byte[1024];
                    int len;
                    // read returns -1 at end of file, which ends the loop.
                    while ((len = resource.read(buff)) > 0) {
                        fileOut.write(buff, 0, len);
                    }
                } finally {
                    fileOut.close();
                }
            } finally {
                resource.close();
            }
        }
        // Conversion runs until the setting reaches 1. The flag is saved only after
        // convertPrevIndex returns, so a cancel or failure leaves it below 1 and conversion runs
        // again on the next start. The conversion connection is closed, also on a cancel or
        // failure, before the normal one is opened below.
        if (_settings.getIndexConverted() < 1) {
            //Users has old index. Need to convert it to the new format.
            _dbConn = DriverManager.getConnection("jdbc:sqlite:" + path);
            try {
                _syncForm.updateCurrentStatus(IMainFormListener.SyncStatus.MAILS_CONVERSION);
                _syncForm.updateProcessBar(0);
                convertPrevIndex(db, settings);
                _syncForm.updateCurrentStatus(IMainFormListener.SyncStatus.PREPARING);
                _syncForm.updateProcessBar(1);
            } finally {
                _dbConn.close();
            }
            _settings.setIndexConverted(1);
            _settings.save();
        }
        _dbConn = DriverManager.getConnection("jdbc:sqlite:" + path);
    }

    private void convertPrevIndex(Database db, Settings settings) throws IOException, AweSyncException, NotesException,
            EmailChangedException, GeneralSecurityException, ServiceException, CancelException, SQLException, ParseException {
        EmailsIndexPrev prevIndex = new EmailsIndexPrev(_filePath);
        HashMap<String, IndexEntry> missingIndex = new HashMap<>();

        // The look-back is the larger of the two day settings. With 30 and 90, entries from the
        // last 90 days count as recent.
        Calendar limitDate = Calendar.getInstance();
        limitDate.add(Calendar.DAY_OF_MONTH,
                -Math.max(_settings.getSyncReadMarkToGoogleDays(), _settings.getSyncOldEmailsInDays()));
        for (Map.Entry<String, IndexEntry> indexEntry : prevIndex.getEntriesByUnid().entrySet()) {
            IndexEntry entry = indexEntry.getValue();
            // Entries without a date are not carried over at all.
            if (entry == null || entry.getLotusDate() == null) {
                continue;
            }
            boolean needFindInLotus = limitDate.getTime().getTime() <= entry.getLotusDate().getTime();
            // Only entries missing from the new index and dated on or after limitDate are looked
            // up in Gmail. All others are written straight from the old entry without references
            // or Google IDs; addEmail first removes any row with the same UNID.
            if (getEntryByUnid(entry.getUnid()) == null && needFindInLotus) {
                //Need to get all index info by UNID or by MessageID.
                missingIndex.put(indexEntry.getKey(), entry);
            } else {
                addEmail(entry.getUnid(), entry.getLotusDate(), entry.getMessageId(), null,
                        null, null, entry.getFolderNames(), entry.getSyncTime(),
                        entry.getIsLotusUnread(), null);
            }
        }

        if (missingIndex.size() <= 0) {
            return;
        }
        _convertTotalCnt = missingIndex.size();

        Credential credential = SettingsForm.getCredential(null, settings, null, false);
        Gmail gmail = SyncFilesToGoogle.getGmailService(credential, settings.getAllowSelfSignedCert());
        BatchRequest batchRequest = gmail.batch();
        // One list request is reused for every entry. Each queue call builds its HTTP request from
        // the query set just before it.
        Gmail.Users.Messages.List queryList = gmail.users().messages().list("me");
        for (Map.Entry<String, IndexEntry> indexEntry : missingIndex.entrySet()) {
            if (_syncForm.isCancelling()) {
                throw new CancelException();
            }
            IndexEntry entry = indexEntry.getValue();

            String searchStr;
            // This uses Gmail's rfc822msgid search operator. Double quotes are stripped from the
            // ID so it cannot close the quoted term early.
            searchStr = "rfc822msgid:\"" + entry.getMessageId().replace("\"", "") + "\"";

            //Process batch request if we have more than 30 requests.
            processOneReq(false, searchStr, queryList, batchRequest,
                    new IndexCorrectCallback(entry, gmail, db));
        }

        //Process last batched request.
        processOneReq(true, null, queryList, batchRequest, null);
    }

    /**
     * Queues one search request and executes the batch when it is full or when forced.
     *
     * @param searchStr Paragraph of query.
     * @param queryList Query object.
     * @param batchRequest Callbacks execution object.
     * @param callback Callback method.
     * @throws IOException IO exception.
     */
    private void processOneReq(boolean processAnyway, String searchStr, Gmail.Users.Messages.List queryList,
                               BatchRequest batchRequest, IndexCorrectCallback callback) throws IOException {
        // A null callback marks a flush-only call that queues nothing.
        if (callback != null) {
            queryList.setQ(searchStr).queue(batchRequest, callback);
        }

        //Process batch request if we have more than 30 requests.
        if (batchRequest.size() >= 30 || (batchRequest.size() > 0 && processAnyway)) {
            batchRequest.execute();
        }
    }

    /**
     * Gets multiple thread ID's by hash of references.
     *
     * @param messageIds Message-Id and References hash.
     * @return Map of thread ID and count for each of them.
     * @throws Exception SQLException.
     */
    public HashMap<String, Integer> findGoogleThreadIdInRefTable(String[] messageIds) throws Exception {
        // Empty input throws here, while findGoogleThreadIdInMainTable returns null for the same
        // case.
        if (messageIds == null || messageIds.length <= 0) {
            throw new Exception("Message-IDs argument is empty.");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select count(idx.googlethreadid), idx.googlethreadid from `msg_references` refs ")
                .append("\ninner join `msg_index` idx on refs.msg_id = idx.id where (");
        // One placeholder per ID, joined with or. Three IDs give " refs.messageid_cn=? or
        // refs.messageid_cn=? or refs.messageid_cn=?".
        for (int n = 0; n < messageIds.length; n++) {
            if (n > 0) {
                sql.append(" or");
            }
            sql.append(" refs.messageid_cn=?");
        }
        sql.append(") and idx.googlethreadid is not null and idx.googlethreadid <> '' ")
            .append("\ngroup by idx.googlethreadid;");

        HashMap<String, Integer> res = new HashMap<>();
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement prep = _dbConn.prepareStatement(sql.toString());
            for (int n = 0; n < messageIds.length; n++) {
                // IDs are reduced with getCnEmailPart, the same form stored in messageid_cn. An
                // input that reduces to null binds NULL, which never equals anything in SQL, so it
                // matches no row.
                prep.setString(n + 1, getCnEmailPart(messageIds[n]));
            }
            ResultSet rs = prep.executeQuery();
            while (sqlNext(rs)) {
                // The count is the number of matching rows for that thread; rows with a null or
                // empty thread ID are excluded by the query.
                int num = rs.getInt(1);
                String threadId = rs.getString(2);
                res.put(threadId, num);
            }

            rs.close();
            prep.close();
        }
        return res;
    }

    /**
     * Gets multiple thread ID's by hash of references.
     *
     * @param msgIdReferences Message-Id and References hash.
     * @return Map of ID and count for each of them.
     * @throws Exception SQLException.
     */
    public HashMap<String, Integer> findGoogleThreadIdInMainTable(String[] msgIdReferences) throws Exception {
        if (msgIdReferences == null || msgIdReferences.length <= 0) {
            return null;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select count(ind.googlethreadid), ind.googlethreadid from `msg_index` ind ")
                .append("where ")
                .append(" googlethreadid is not null and googlethreadid <> ''")
                .append(" and (");
        for (int n = 0; n < msgIdReferences.length; n++) {
            if (n > 0) {
                sql.append(" or");
            }
            // These are the same per-ID placeholders as the References lookup, matched against
            // each message's own reduced Message-ID.
            sql.append(" messageid_cn=?");
        }
        sql.append(") group by ind.googlethreadid;");

        HashMap<String, Integer> res = new HashMap<>();
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement prep = _dbConn.prepareStatement(sql.toString());
            for (int n = 0; n < msgIdReferences.length; n++) {
                prep.setString(n + 1, getCnEmailPart(msgIdReferences[n]));
            }
            ResultSet rs = prep.executeQuery();
            while (sqlNext(rs)) {
                int num = rs.getInt(1);
                String threadId = rs.getString(2);
                res.put(threadId, num);
            }

            rs.close();
            prep.close();
        }
        return res;
    }

    public void close() throws SQLException {
        _dbConn.close();
    }

    /**
     * Sets value to update unread marks to google.
     *
     * @param unid Lotus UNID.
     * @param isRead Is read to set.
     * @param historyId History identifier.
     * @throws SQLException SQL exception.
     */
    public void setLotusIsUnread(String unid, boolean isRead, BigInteger historyId) throws SQLException {
        synchronized (_dbConnSync) {
            PreparedStatement stmt = _dbConn.prepareStatement("update `msg_index` set `lotus_unread`=?, `history_id`=? where `unid`=?");
            // The column holds the unread flag, so the read state is stored inverted.
            stmt.setBoolean(1, !isRead);
            // History IDs are stored as decimal text and parsed back with BigInteger in
            // getIndexEntry.
            stmt.setString(2, historyId == null ? null : String.valueOf(historyId));
            stmt.setString(3, unid);
            stmt.executeUpdate();
            stmt.close();
        }
    }

    /**
     * Get index entry by google thread id.
     *
     * @param threadId Thread ID.
     * @return Indexed Lotus documents.
     * @throws SQLException SQL exception.
     * @throws ParseException Parse exception.
     */
    public HashMap<String, IndexEntry> getEntriesByGoogleThreadId(String threadId)
            throws SQLException, ParseException {
        // Returns null for an empty thread ID and an empty map when no rows match.
        if (StringUtils.isNullOrEmpty(threadId)) return null;

        HashMap<String, IndexEntry> res = new HashMap<>();
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement prep = _dbConn.prepareStatement("select * from `msg_index` where `googlethreadid`=?;");
            prep.setString(1, threadId);
            ResultSet rs = prep.executeQuery();
            while (sqlNext(rs)) {
                res.put(rs.getString("unid"), getIndexEntry(rs));
            }

            rs.close();
            prep.close();
        }
        return res;
    }


    //Callback for corrector.
    class IndexCorrectCallback extends JsonBatchCallback<ListMessagesResponse> {
        private final IndexEntry _indexEntry;
        private final Gmail _gmail;
        private final Database _db;

        /**
         * Create callback object.
         *
         * @param indexEntry Index entry of message.
         * @param gmail Gmail object.
         * @param db Main database.
         */
        IndexCorrectCallback(IndexEntry indexEntry, Gmail gmail, Database db) {
            _indexEntry = indexEntry;
            _gmail = gmail;
            _db = db;
        }

        @Override
        public void onSuccess(ListMessagesResponse messages, HttpHeaders responseHeaders) throws IOException {
            // Zero results means Gmail holds no message with that ID; the entry is dropped and
            // progress is not advanced.
            if (messages.getResultSizeEstimate() <= 0) {
                return;
            }
            if (_syncForm.isCancelling()) {
                return;
            }
            // Post-increment uses the old count. With 40 entries, the tenth response shows
            // round(100 * 9 / 40) = 23. Responses with no results, or arriving during cancel,
            // return before this and are not counted.
            _syncForm.updateProcessBar((int) Math.round(100d * _convertCurrentCnt++ / _convertTotalCnt));

            // Keeps the first listed message, then replaces it with any later one whose
            // X-Lotus-UniversalID header equals the entry's UNID. The result is the last match, or
            // the first message when none match. Each listed message costs one extra metadata
            // request.
            Message message = null;
            for (Message oneEmail : messages.getMessages()) {
                oneEmail = _gmail.users().messages().get("me", oneEmail.getId()).setFormat("metadata").execute();
                String oneMailUnid = getMessageUnid(oneEmail);
                if (message != null && !_indexEntry.getUnid().equalsIgnoreCase(oneMailUnid)) {
                    continue;
                }
                message = oneEmail;
            }
            if (message == null) {
                //Not found. Probably Lotus document was not sent to google yet.
                return;
            }

            //Get all references.
            try {
                // The Lotus document supplies the References list. If it is gone, the entry is not
                // written, and since it was skipped in the first pass it ends up absent from the
                // new index.
                Document doc = LotusHelper.getDocumentByUNID(_db, _indexEntry.getUnid(), false);
                if (doc == null) {
                    //Not found.
                    return;
                }
                addEmail(_indexEntry.getUnid(), _indexEntry.getLotusDate(), _indexEntry.getMessageId(),
                        LotusHelper.getMsgIdReferences(_db, doc), message.getId(), message.getThreadId(),
                        _indexEntry.getFolderNames(), _indexEntry.getSyncTime(),
                        _indexEntry.getIsLotusUnread(), message.getHistoryId());
            } catch (Exception ex) {
                String errorMessage = StringUtils.getErrorMessage(ex);
                _logger.error("Can't convert: " + errorMessage, ex);
                // Callbacks may only throw IOException. This one propagates out of
                // batchRequest.execute and ends the conversion, leaving the converted flag unset.
                throw new IOException(errorMessage, ex);
            }
        }

        /**
         * Get unique ID of email.
         *
         * @param msg Message.
         * @return Unique ID of email.
         */
        private String getMessageUnid(Message msg) {
            if (msg == null || msg.getPayload() == null
                    || msg.getPayload().getHeaders() == null) {
                return null;
            }
            for (MessagePartHeader header : msg.getPayload().getHeaders()) {
                if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
            return null;
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            // A failed search only advances progress; the entry is not written to the new index.
            _syncForm.updateProcessBar((int) Math.round(100d * _convertCurrentCnt++ / _convertTotalCnt));
        }
    }


    /**
     * Get sorted index.
     *
     * @param sortType      Sorted by syncronisation time, by date time or by UNID.
     * @param sortResultAsc Should return most of oldest first.
     */
    public DbIterable getSortedIndex(EmailsIndex.SortType sortType, boolean sortResultAsc) {
        return new DbIterable(_dbConn, sortType, sortResultAsc);
    }

    /**
     * Does nothing; the index is kept in the database.
     */
    public void saveIndex() {
    }


    /**
     * Get database document id by something value.
     *
     * @param fieldName What field to use to find.
     * @param id        Entry id.
     * @return Email if found.
     */
    private IndexEntry getEntryById(String fieldName, String id) throws SQLException, ParseException {
        // fieldName goes into the SQL text, so only the fixed column names passed by the
        // getEntryBy methods belong here. Only the first matching row is returned. An empty ID
        // throws ParseException rather than returning null.
        if (StringUtils.isNullOrEmpty(id)) {
            throw new ParseException("ID is empty", 0);
        }
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement stmt = _dbConn.prepareStatement("SELECT * FROM `msg_index` WHERE `"
                    + fieldName + "`=? ORDER BY `" + fieldName + "`;");
            try {
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                if (sqlNext(rs)) {
                    return getIndexEntry(rs);
                }
            } finally {
                stmt.close();
            }
        }
        return null;
    }

    /**
     * Read next row.
     *
     * @param rs Result set.
     * @return Is SQL has next rows.
     * @throws SQLException SQL exception.
     */
    private boolean sqlNext(ResultSet rs) throws SQLException {
        //Any failure of the driver is rethrown as SQLException.
        try {
            // Any Throwable from the driver, including runtime errors, is rethrown as SQLException
            // so callers handle a single type.
            return rs.next();
        } catch (Throwable ex) {
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Remove email by unique id
     *
     * @param unid Email unique identifier.
     */
    public void removeEmailByUnid(String unid) throws SQLException, ParseException {
        IndexEntry entry = getEntryByUnid(unid);
        removeEmail(entry);
    }

    /**
     * Remove email by google ID.
     *
     * @param googleId Google ID.
     * @throws SQLException SQL exceptions.
     */
    private void removeEmailByGoogleId(String googleId) throws SQLException, ParseException {
        // An empty Google ID, as for entries copied during conversion, removes nothing.
        if (StringUtils.isNullOrEmpty(googleId)) {
            return;
        }
        IndexEntry entry = getEntryByGoogleId(googleId);
        removeEmail(entry);
    }

    /**
     * Remove email index entry from database.
     *
     * @param entry Index entry.
     * @throws SQLException SQL exceptions.
     */
    private void removeEmail(IndexEntry entry) throws SQLException {
        if (entry == null) {
            return;
        }
        // References are removed first because their msg_id holds this row's id.
        removeEmailReferences(entry.getDbId());

        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            Statement stmt = _dbConn.createStatement();
            try {
                stmt.executeUpdate("DELETE FROM `msg_index` WHERE id='" + entry.getDbId() + "';");
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Remove references of saved email.
     *
     * @param msgId Email id.
     * @throws SQLException SQL exceptions.
     */
    private void removeEmailReferences(int msgId) throws SQLException {
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            Statement stmt = _dbConn.createStatement();
            try {
                stmt.executeUpdate("DELETE FROM `msg_references` WHERE msg_id=" + msgId + ";");
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Get input entry by Lotus Notes UNID value.
     *
     * @param unid UNID value.
     * @return Email if found.
     */
    public IndexEntry getEntryByUnid(String unid) throws SQLException, ParseException {
        return getEntryById("unid", unid);
    }

    /**
     * Get input entry by Message-Id value.
     *
     * @param messageId Message-Id value.
     * @return Email if found.
     */
    public IndexEntry getEntryByMessageId(String messageId) throws SQLException, ParseException {
        return getEntryById("messageid_cn", getCnEmailPart(messageId));
    }

    /**
     * Get input entry by Gmail google ID value.
     *
     * @param googleId Google ID value.
     * @return Email if found.
     */
    private IndexEntry getEntryByGoogleId(String googleId) throws SQLException, ParseException {
        return getEntryById("googleid", googleId);
    }

    /**
     * Get CN part of e-mail or user name.
     *
     * @param email E-mail or user name.
     * @return CN part of e-mail.
     */
    public static String getCnEmailPart(String email) {
        if (StringUtils.isNullOrEmpty(email)) {
            return null;
        }
        // Angle brackets are removed, then the text is cut at the first '@' unless it starts the
        // string. "<abc.123@host>" gives "abc.123".
        email = email.replace("<", "").replace(">", "").trim();
        int ind = email.indexOf("@");
        if (ind > 0) {
            email = email.substring(0, ind);
        }
        // Results over 128 characters are cut to their first 127.
        if (email.length() > 128) {
            //Length is limited by 128  symbols.
            email = email.substring(0, 127);
        }
        return email;
    }

    /**
     * Get CN part of e-mails or user names.
     *
     * @param emails E-mails or user names.
     * @return CN part of e-mails.
     */
    public static String[] getCnEmailPart(String[] emails) {
        // The output has the same length and order as the input. Null items stay null, and a null
        // array gives an empty one.
        ArrayList<String> res = new ArrayList<>();
        if (emails != null) {
            for (String email : emails) {
                res.add(getCnEmailPart(email));
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Add information about new email into database.
     *
     * @param unid Email unique id.
     * @param messageId Message-Id.
     * @param references Email References list.
     * @param googleId Google identifier.
     * @param googleThreadId Google thread identifier.
     * @param lotusFolders Lotus folders.
     * @param lotusModified Lotus modification date.
     * @param syncTime Syncronisation time.
     * @param lotusIsUnread Read status of email.
     * @param historyId History identifier.
     * @throws SQLException SQL exception.
     * @throws ParseException Can't parse date.
     */
    public void addEmail(String unid, Date lotusModified, String messageId,
                         String[] references, String googleId, String googleThreadId,
                         String[] lotusFolders, Date syncTime, boolean lotusIsUnread,
                         BigInteger historyId) throws SQLException, ParseException {

        //Remove old values.
        removeEmailByUnid(unid);
        // Any row with the same UNID or Google ID is deleted before the insert, so re-adding
        // replaces rather than duplicates. These deletes run outside the lock held for the insert.
        removeEmailByGoogleId(googleId);

        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement stmt = _dbConn.prepareStatement("INSERT INTO `msg_index`"
                    + " (`unid`, `lotus_time`, `messageid`, `googleid`, `googlethreadid`, "
                    + "`lotus_folders`, `sync_time`, `lotus_unread`, `history_id`, `messageid_cn`) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

            stmt.setString(1, unid);
            // Times are stored as UTC text and converted back to local time in getIndexEntry.
            stmt.setString(2, StringUtils.convertTimeToUtcString(lotusModified));
            stmt.setString(3, messageId);
            stmt.setString(4, googleId);
            stmt.setString(5, googleThreadId);
            stmt.setString(6, StringUtils.implode(lotusFolders, _arrayDelimiter));
            // A missing sync time is recorded as now.
            stmt.setString(7, StringUtils.convertTimeToUtcString(syncTime == null ? new Date() : syncTime));
            stmt.setBoolean(8, lotusIsUnread);
            stmt.setString(9, historyId == null ? null : String.valueOf(historyId));
            stmt.setString(10, getCnEmailPart(messageId));
            stmt.execute();
            // Stays -1 when the driver returns no generated key; references are then stored under
            // -1.
            int newId = -1;

            ResultSet res = stmt.getGeneratedKeys();
            if (sqlNext(res)) {
                newId = res.getInt(1);
            }
            stmt.close();

            // Called while holding the lock; addLotusReferences re-enters the same monitor.
            addLotusReferences(newId, references);
        }
    }

    /**
     * Add Lotus Notes references. If any.
     *
     * @param msgId Message id in index.
     * @param references References list.
     * @throws SQLException SQL exception.
     */
    private void addLotusReferences(int msgId, String[] references) throws SQLException {
        // Null or empty references insert nothing.
        if (references == null || references.length <= 0) {
            return;
        }
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement stmt = _dbConn.prepareStatement(
                    "insert into `msg_references` (`msg_id`, `messageid`, `messageid_cn`) values (?, ?, ?);");
            for (String reference : references) {
                stmt.setInt(1, msgId);
                stmt.setString(2, reference);
                stmt.setString(3, getCnEmailPart(reference));
                stmt.addBatch();
            }
            stmt.executeBatch();
            stmt.close();
        }
    }

    /**
     * Update index entry values.
     *
     * @param unid     Entry id.
     * @param task     Update task.
     * @param historyId History identifier.
     * @throws Exception Update failed.
     */
    public boolean updateIndexEntry(String unid, PushOneFileToGoogle.UpdateGoogleFoldersTask task,
                                    BigInteger historyId) throws Exception {
        // A deleted document removes the row and returns false; otherwise the method returns true
        // after the update.
        if (task.isNeedDelDoc()) {
            //This email was deleted. Need to remove it.
            removeEmailByUnid(unid);
            return false;
        }

        // Checked before the SQL is built, since history_id is always set.
        if (historyId == null) {
            throw new Exception("HistoryId is not defined.");
        }

        StringBuilder strSql = new StringBuilder("update `msg_index` set");
        int paramNum = 0;
        // Columns appended here must match the binding order below. With both flags set the SQL is
        // "update `msg_index` set `lotus_folders`=?, `lotus_unread`=?, `history_id`=? where
        // `unid`=?;", bound as 1 to 4. With only folders, history is 2 and unid is 3. The
        // paramNum++ > 0 test adds a comma only before the second and later columns.
        if (task.isFoldersChanged()) {
            strSql.append(paramNum++ > 0 ? ", " : "").append(" `lotus_folders`=?");
        }
        if (task.isNeedSyncUnread()) {
            strSql.append(paramNum++ > 0 ? ", " : "").append(" `lotus_unread`=?");
        }
        strSql.append(paramNum++ > 0 ? ", " : "").append(" `history_id`=?");
        strSql.append(" where `unid`=?;");



        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement stmt = _dbConn.prepareStatement(strSql.toString());

            // Numbering restarts so parameters are bound in the same order the columns were
            // appended.
            paramNum = 0;
            if (task.isFoldersChanged()) {
                paramNum++;
                stmt.setString(paramNum, StringUtils.implode(task.getNewFolders(), _arrayDelimiter));
            }
            if (task.isNeedSyncUnread()) {
                paramNum++;
                stmt.setBoolean(paramNum, task.isLotusDocUnread());
            }
            paramNum++;
            stmt.setString(paramNum, String.valueOf(historyId));
            paramNum++;
            stmt.setString(paramNum, unid);

            stmt.execute();
            stmt.close();
        }

        return true;
    }

    /**
     * Update Google identifiers of email sin index.
     *
     * @param entry Entry that we need to update.
     * @param googleId Google identifier.
     * @param threadId Thread identifier.
     * @param historyId History identifier.
     * @throws SQLException SQL exception.
     */
    public void updateIndexEntry(IndexEntry entry, String googleId, String threadId,
                                 BigInteger historyId) throws SQLException {
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            // The in-memory entry is changed only after this update succeeds.
            String strSql = "update `msg_index` set `googleid`=?, `googlethreadid`=?, `history_id`=?"
                    + " where `unid`=?;";
            //Update only google fields.
            PreparedStatement stmt = _dbConn.prepareStatement(strSql);
            stmt.setString(1, googleId);
            stmt.setString(2, threadId);
            stmt.setString(3, historyId == null ? null : String.valueOf(historyId));
            stmt.setString(4, entry.getUnid());
            stmt.execute();
            stmt.close();
        }

        //Now update index object.
        entry.setGoogleId(googleId);
        entry.setGoogleThreadId(threadId);
        entry.setHistoryId(historyId);
    }

    /**
     * Update index entry values.
     *
     * @param entry Entry that we need to update.
     * @throws SQLException SQL exception.
     */
    public void updateIndexEntry(IndexEntry entry, String[] references) throws SQLException {
        //Update references.
        removeEmailReferences(entry.getDbId());
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            // Null or empty references leave the entry with none.
            addLotusReferences(entry.getDbId(), references);
        }
    }

    /**
     * Get email size.
     *
     * @return Size of hash.
     */
    public int size() throws SQLException {
        int size;
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            Statement stmt = _dbConn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM `msg_index`;");
            size = rs.getInt(1);

            rs.close();
            stmt.close();
        }
        return size;
    }

    /**
     * Types of sorting.
     */
    public enum SortType {
        BySyncTime,
        ByLotusDate,
        ByUnid
    }

    /**
     * Iterable of database
     */
    public class DbIterable implements Iterable<Map.Entry<String, IndexEntry>> {
        Connection _dbConn;
        SortType _sortType;
        boolean _sortResultAsc;
        private Statement _stmt;

        /**
         * Create non-empty iterable.
         *
         * @param dbConn       Open database connection.
         * @param sortType     Do need to sort by sync time, by Date (modification date) or by UNID.
         * @param sortResultAsc Sort result ascending or descending.
         */
        DbIterable(Connection dbConn, SortType sortType, boolean sortResultAsc) {
            _dbConn = dbConn;
            _sortType = sortType;
            _sortResultAsc = sortResultAsc;
        }

        @Override
        public Iterator<Map.Entry<String, IndexEntry>> iterator() {
            ResultSet rs = null;

            try {
                String orderSort = null;
                switch (_sortType) {
                    case ByLotusDate:
                        orderSort = "ORDER BY lotus_time";
                        break;
                    case BySyncTime:
                        orderSort = "ORDER BY sync_time";
                        break;
                    case ByUnid:
                        orderSort = "ORDER BY unid";
                        break;
                }
                // Every SortType value is covered. BySyncTime descending gives "ORDER BY sync_time
                // DESC".
                orderSort += (_sortResultAsc ? " ASC" : " DESC");

                // Reads run on this connection without taking the lock, while each row's
                // references are fetched through findMessageIdReferences, which does take it. Each
                // iterator() call opens a new statement kept in _stmt; close() closes only the
                // latest.
                _stmt = _dbConn.createStatement();
                rs = _stmt.executeQuery("SELECT * FROM `msg_index` " + orderSort + ";");
            } catch (SQLException ex) {
                _logger.error("Can't create statement: " + ex.getMessage());
            }
            // If the query failed, this is null and the iterator is empty.
            final ResultSet finalRs = rs;

            //Add nextKey implementation.
            return new Iterator<Map.Entry<String, IndexEntry>>() {
                // hasNext advances the cursor once and caches the answer. Repeated hasNext calls
                // skip no rows, and next alone still advances one row.
                boolean _isNextRead = false;
                boolean _hasNext = false;

                @Override
                public boolean hasNext() {
                    if (finalRs == null) {
                        return false;
                    }
                    try {
                        if (!_isNextRead) {
                            _hasNext = sqlNext(finalRs);
                            _isNextRead = true;
                        }
                        return _hasNext;
                    } catch (SQLException ex) {
                        _logger.error("Can't return hasNext: " + ex.getMessage());
                        return false;
                    }
                }

                @Override
                public java.util.Map.Entry<String, IndexEntry> next() {
                    if (finalRs == null) {
                        return null;
                    }

                    try {
                        if (!_isNextRead) {
                            _hasNext = sqlNext(finalRs);
                        }
                        _isNextRead = false;
                        // Past the end, or after an error, next returns null instead of throwing
                        // NoSuchElementException.
                        if (!_hasNext) {
                            return null;
                        }

                        IndexEntry entry = getIndexEntry(finalRs);
                        return new AbstractMap.SimpleEntry<>(entry.getUnid(), entry);
                    } catch (SQLException ex) {
                        _logger.error("Can't get next value: " + ex.getMessage());
                        return null;
                    } catch (ParseException ex) {
                        _logger.error("Can't parse date: " + ex.getMessage());
                        return null;
                    }
                }

                @Override
                public void remove() {
                    // Only logs; nothing is removed.
                    _logger.error("Remove method is not supported.");
                }
            };
        }

        public void close() throws SQLException {
            if (_stmt != null) {
                _stmt.close();
            }
        }
    }

    private IndexEntry getIndexEntry(ResultSet rs)
            throws SQLException, ParseException {
        int dbId = rs.getInt("id");
        String unid = rs.getString("unid");
        // Stored as UTC and converted to local time here, mirroring convertTimeToUtcString in
        // addEmail.
        Date lotusTime = StringUtils.convertUtcTimeToLocal(rs.getTimestamp("lotus_time"));
        String messageId = rs.getString("messageid");
        String googleId = rs.getString("googleid");
        String googleThreadId = rs.getString("googlethreadid");
        ArrayList<String> folderNamesList = StringUtils.explode(rs.getString("lotus_folders"), _arrayDelimiter);
        String[] folderNames = folderNamesList.toArray(new String[folderNamesList.size()]);
        boolean isLotusUnread = rs.getBoolean("lotus_unread");
        Date syncTime = StringUtils.convertUtcTimeToLocal(rs.getTimestamp("sync_time"));
        String historyIdStr = rs.getString("history_id");
        // Null or empty history text gives null.
        BigInteger historyId = StringUtils.isNullOrEmpty(historyIdStr) ? null : new BigInteger(historyIdStr);
        // A second query runs for each row; the result is null when the entry has no references.
        String[] messageIdRefs = findMessageIdReferences(dbId);

        return new IndexEntry(dbId, unid, lotusTime, messageId, messageIdRefs,
                googleId, googleThreadId, folderNames, syncTime, isLotusUnread,
                historyId);
    }

    /**
     * Find message id references from references table.
     *
     * @param dbId Index entry database id.
     * @return Message id references.
     * @throws SQLException SQL exception.
     */
    private String[] findMessageIdReferences(int dbId) throws SQLException {
        ArrayList<String> res;
        //Synchronize for multithreaded work.
        synchronized (_dbConnSync) {
            PreparedStatement prep = _dbConn.prepareStatement("select * from `msg_references` where `msg_id`=?");
            try {
                prep.setInt(1, dbId);

                ResultSet rs = prep.executeQuery();
                res = new ArrayList<>();
                while (sqlNext(rs)) {
                    res.add(rs.getString("messageid"));
                }
            } finally {
                prep.close();
            }
        }
        // No references gives null, not an empty array.
        if (res.size() <= 0) {
            return null;
        }
        return res.toArray(new String[res.size()]);
    }
}
