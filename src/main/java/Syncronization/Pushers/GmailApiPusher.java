/*
 * Uploads Lotus mail documents to Gmail as raw RFC 822 messages, keeps their labels, threads and
 * read state in step with the Lotus folders, and records the resulting Gmail ids in the
 * EmailsIndex. addOrUpdateMessage finds any copy already in Gmail by Message-ID plus the
 * X-Lotus-UniversalID header, picks a thread from index references, then inserts or relabels the
 * message. Folder names become label ids through getImapFolderId and createImapFolderIfMissing,
 * which keep a settings list of "title|id" strings. Many lookups are queued into one BatchRequest
 * whose callbacks fill local collections, and batchOneRequest runs each batch under the shared
 * _syncObject batch lock.
 */
package Syncronization.Pushers;

import Syncronization.JavaMailUtils;
import Syncronization.PushOneFileToGoogle;
import Syncronization.Settings.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.Exceptions.ReprocessException;
import Utils.NetworkingUtils;
import Utils.StringUtils;
import Utils.ToManyRequestsException;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexEntry;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

public class GmailApiPusher extends MailsPusher {
    private static Logger _logger = Logger.getLogger("mainlogger");

    /**
     * Points the networking proxy at the proxy protocol and server from settings, so every later
     * Gmail call made for this pusher goes through it.
     */
    public GmailApiPusher(Synchronizer.LotusTask lotusTask, SyncFilesToGoogle syncObject, Synchronizer synchronizer, EmailsIndex index, Settings settings, String imapSessionId) {
        super(lotusTask, syncObject, synchronizer, index, settings, imapSessionId);

        NetworkingUtils.setProxyEnvironment(settings, settings.getProxyServiceProtocol() + "://" + settings.getProxyServiceServer());

        _isInitialized = true;
    }

    /**
     * The loop retries only when Gmail answers 404 and the chosen thread itself proves missing.
     * Each retry adds that thread id to excludeThreadIds and reruns findThreadId, so the message
     * is placed in another thread or in none. Restore tasks still upload but never write the
     * index.
     */
    @Override
    public void addOrUpdateMessage(String fileName) throws Exception {
        boolean isRestoring = _lotusTask.getAction() == Synchronizer.Action.RestoreEmailToGoogle;
        String unid = _lotusTask.getUnid();
        Message prevMessage = null;
        // Only the first Gmail message whose Message-ID and Lotus unid both match is reused. An
        // existing copy is relabelled in place rather than uploaded again.
        Message[] prevMessages = findMessagesByMessageIdAndUnid(_lotusTask.getMessageId(), unid);
        if (prevMessages.length > 0)
            prevMessage = prevMessages[0];
        boolean isNewMessage = prevMessage == null;
        List<String> prevLabelIds;
        Message message;
        String threadId;
        ArrayList<String> excludeThreadIds = new ArrayList<>();
        int attemptNumber = 0;
        File file = new File(fileName);
        while (true) {
            // For an existing message the Gmail object from the search is reused, and its current
            // label ids become the baseline for the add and remove diff.
            message = isNewMessage ? new Message() : prevMessage;
            prevLabelIds = message.getLabelIds();

            // The task's read flag is inverted to mean unread, which adds the UNREAD label.
            // Passing false leaves INBOX to the put-to-inbox setting.
            message.setLabelIds(getCurrentEmailFolderIds(_lotusTask.getFolders(), !_lotusTask.getIsDocRead(), false));
            // May throw ReprocessException when an earlier queued task targets the same thread,
            // leaving this task to be processed again later.
            threadId = findThreadId(_lotusTask.getMessageId(), _lotusTask.getMsgIdReferences(), excludeThreadIds);
            message.setThreadId(threadId);

            AbstractInputStreamContent content = null;
            if (isNewMessage) {
                // A missing file matters only for a new upload. A label update of an existing
                // message needs no file.
                if (!file.exists()) {
                    _logger.warn("File " + fileName + " is not found.");
                    throw new MailsPusher.AweSyncFileNotFoundException(fileName);
                }
                try {
                    content = new FileContent("message/rfc822", file);
                } catch (Exception ex) {
                    _logger.warn("File " + fileName + " is not found by Google API.");
                    throw new MailsPusher.AweSyncFileNotFoundException(fileName);
                }
            }

            try {
                if (isNewMessage) {
                    // The file is sent unchanged as message/rfc822. The "dateHeader" internal date
                    // source makes Gmail date the message from its Date header rather than the
                    // upload time.
                    message = _syncObject.getGmailService().users().messages().insert(_syncObject.currentGmailUser(), message, content)
                            .setInternalDateSource("dateHeader").execute();
                } else {
                    // SENT is excluded from both diffs, so the SENT label is never added or
                    // removed on an existing message.
                    String[] excludeLabels = {"SENT"};
                    ModifyMessageRequest modifyRequest = new ModifyMessageRequest();
                    // Add list holds the new labels absent from the old ones, and the remove list
                    // is the reverse. For example, old [INBOX, Label_1] and new [UNREAD, INBOX,
                    // Label_2] give add [UNREAD, Label_2] and remove [Label_1].
                    modifyRequest.setAddLabelIds(getChangedElements(prevLabelIds, message.getLabelIds(), excludeLabels));
                    modifyRequest.setRemoveLabelIds(getChangedElements(message.getLabelIds(), prevLabelIds, excludeLabels));
                    // When nothing changed, no request is sent and message stays the metadata copy
                    // found by the search.
                    if (modifyRequest.getAddLabelIds().size() > 0 || modifyRequest.getRemoveLabelIds().size() > 0)
                        message = _syncObject.getGmailService().users().messages().modify(_syncObject.currentGmailUser(), message.getId(), modifyRequest).execute();
                }
                break;
            } catch (GoogleJsonResponseException ex) {
                if (ex.getStatusCode() == 404) {
                    String threadInfo = "";
                    HashMap<String, IndexEntry> tiedIndexEntries = null;
                    int findThreadError = 0;
                    // The thread lookup runs only to explain the 404 and to choose whether to
                    // retry. Its results go to the debug log, except for the excluded thread id.
                    if (!StringUtils.isNullOrEmpty(threadId)) {
                        try {
                            tiedIndexEntries = _index.getEntriesByGoogleThreadId(threadId);
                            com.google.api.services.gmail.model.Thread threadRes = _syncObject.getGmailService().users().threads().get(_syncObject.currentGmailUser(), threadId)
                                    .setFormat("minimal").execute();
                            threadInfo = "id(" + threadRes.getId() + ") histid(" + threadRes.getHistoryId() + ") messages(" + threadRes.getMessages().size() + ")";
                        } catch (Throwable ex2) {
                            threadInfo = "can't find id \"" + threadId + "\" (" + StringUtils.getErrorMessage(ex2) + ")";

                            // Only a Gmail JSON error marks the thread as unusable. Other
                            // failures, such as network errors, leave findThreadError at 0, so no
                            // retry follows.
                            if (ex2 instanceof GoogleJsonResponseException) {
                                findThreadError = ((GoogleJsonResponseException) ex2).getStatusCode();
                                excludeThreadIds.add(threadId);
                            }
                        }
                    }

                    String fileInfo = "";
                    if (file.exists())
                        fileInfo += "size (" + file.length() + ")";

                    _logger.debug("Can't send message (attempt: " + attemptNumber + ") \"" + _lotusTask.getUnid() + "\" to Google (" + ex.getMessage() + "). " +
                            "Prev folers: " + StringUtils.implode(prevLabelIds, ", ") +
                            ". New folders: " + StringUtils.implode(message.getLabelIds(), ", ") + ". ThreadId: " + threadInfo + ". File: " + fileInfo);

                    if (tiedIndexEntries != null) {
                        StringBuilder str = new StringBuilder();
                        for (Map.Entry<String, IndexEntry> entry : tiedIndexEntries.entrySet()) {
                            if (str.length() > 0)
                                str.append(" | ");

                            str.append("[");
                            str.append("unid: ").append(entry.getValue().getUnid());
                            str.append(", googleid:").append(entry.getValue().getGoogleId());
                            str.append(", googlethreadid").append(entry.getValue().getGoogleThreadId());
                            str.append("]");
                        }
                        _logger.debug("Existing index records: " + str.toString());
                    }

                    // Retries at most five times. attemptNumber is compared before the increment,
                    // so values 0 through 4 continue, and the sixth failing call reaches the
                    // rethrow below.
                    if (findThreadError == 404 && attemptNumber++ < 5)
                        continue;
                }
                // Any status other than 404, or a 404 with no missing thread, rethrows the
                // original Gmail error unchanged.
                throw ex;
            }
        }

        // Id and thread id are taken from the insert or modify response before message is replaced
        // by the full fetch below.
        String googleId = message.getId();
        String googleThreadId = message.getThreadId();

        // A full get is needed because the search result or modify response may lack payload
        // headers. The index stores the Message-ID as Gmail holds it, and the latest history id.
        message = getGoogleMetadata(message.getId());
        String messageId = JavaMailUtils.getHeader(message.getPayload().getHeaders(), "Message-ID", String.class);

        // Index writes require a last-modified time and an index, and are skipped on restore.
        if (_lotusTask.getLastModified() != null && _index != null && !isRestoring) {
            _index.addEmail(unid, _lotusTask.getLastModified(), messageId, _lotusTask.getMsgIdReferences(), googleId, googleThreadId,
                    _lotusTask.getFolders(), null, !_lotusTask.getIsDocRead(), message.getHistoryId());
        }

        if (isNewMessage) {
            _synchronizer.oneEmailAddedToGoogle();
        } else {
            _synchronizer.oneEmailUpdatedToGoogle();
        }
    }

    /**
     * Returns each entry of newLabels that matches no entry of prevLabels or excludeLabels,
     * compared case-insensitively, in newLabels order. prevLabels must be non-null because it is
     * copied into a new list, and duplicates in newLabels are kept. For example, prev [INBOX], new
     * [inbox, Label_3], exclude [SENT] give [Label_3].
     */
    private static List<String> getChangedElements(List<String> prevLabels, List<String> newLabels, String[] excludeLabels) {
        List<String> addedLabels = new ArrayList<>();
        List<String> toRemoveAll = new ArrayList<>(prevLabels);
        toRemoveAll.addAll(Arrays.asList(excludeLabels));

        for (String newLabel : newLabels) {
            boolean isFound = false;
            for (String toRemove : toRemoveAll) {
                if (toRemove.equalsIgnoreCase(newLabel)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                addedLabels.add(newLabel);
        }

        return addedLabels;
    }

    /**
     * Double quotes are stripped from the Message-ID so it fits inside the quoted rfc822msgid
     * query. Each hit is then fetched as metadata, and only messages whose X-Lotus-UniversalID
     * header equals unid, ignoring case, are kept. Messages deleted between the list and the get
     * (404) are skipped, and other Gmail errors propagate. The result is an empty array when
     * nothing matches.
     */
    private Message[] findMessagesByMessageIdAndUnid(String messageId, String unid) throws GeneralSecurityException, IOException {
        String searchStr = "rfc822msgid:\"" + messageId.replace("\"", "") + "\"";
        Gmail.Users.Messages googleMessages = _syncObject.getGmailService().users().messages();
        ListMessagesResponse messages = googleMessages.list(_syncObject.currentGmailUser()).setQ(searchStr).execute();

        ArrayList<Message> res = new ArrayList<>();
        // Checks the estimate first, because the list response carries no message list when the
        // search finds nothing.
        if (messages.getResultSizeEstimate() > 0) {
            for (Message message : messages.getMessages()) {
                Message msg;
                try {
                    msg = googleMessages.get(_syncObject.currentGmailUser(), message.getId())
                            .setFormat("metadata").execute();
                } catch (GoogleJsonResponseException ex) {
                    // 404 - skip the message
                    if (ex.getStatusCode() == 404)
                        continue;
                    throw ex;
                }

                if (msg.getPayload() == null || msg.getPayload().getHeaders() == null)
                    continue;

                for (MessagePartHeader header : msg.getPayload().getHeaders()) {
                    if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())) {
                        if (header.getValue().equalsIgnoreCase(unid)) {
                            res.add(msg);
                            break;
                        }
                    }
                }
            }
        }

        return res.toArray(new Message[res.size()]);
    }

    /**
     * An empty batch returns at once without executing. Execution holds _syncObject._batchLock, so
     * batches from all pushers sharing that object run one at a time. Queued callbacks fire during
     * batch.execute, so their collections are filled when this returns.
     */
    private void batchOneRequest(BatchRequest batch, String reqType) throws IOException {
        if (batch.size() == 0)
            return;
        _syncObject._batchLock.lock();
        try {
            batch.execute();
        } finally {
            _syncObject._batchLock.unlock();
        }
    }

    /**
     * Candidate thread ids come from the index's reference table and main table for this message's
     * own id plus its References ids, with the counts from both tables summed per id. Excluded ids
     * are dropped. The candidates still present in Gmail are then compared by their Gmail message
     * count, and the largest wins. When none survives, it falls back to findThreadIdInGoogle, and
     * it returns null if that also finds nothing.
     */
    private String findThreadId(String messageId, String[] msgIdReferences, ArrayList<String> excludeThreadIds) throws Exception {
        ArrayList<String> refs = new ArrayList<>();
        refs.add(messageId);
        if (msgIdReferences != null && msgIdReferences.length > 0)
            Collections.addAll(refs, msgIdReferences);
        String[] refsArr = refs.toArray(new String[refs.size()]);

        HashMap<String, Integer> threadIds = _index.findGoogleThreadIdInRefTable(refsArr);
        HashMap<String, Integer> threadIdsInMain = _index.findGoogleThreadIdInMainTable(refsArr);

        for (Map.Entry<String, Integer> entry : threadIdsInMain.entrySet()) {
            // Merges counts from the two tables. An id with 2 in the ref table and 1 in the main
            // table ends at 3.
            int prevNum = threadIds.containsKey(entry.getKey()) ? threadIds.get(entry.getKey()) : 0;
            threadIds.put(entry.getKey(), entry.getValue() + prevNum);
        }

        for (String threadId : excludeThreadIds) {
            if (threadIds.containsKey(threadId))
                threadIds.remove(threadId);
        }

        // Checked after the index lookups but before any Gmail call, so a deferred task spends no
        // Gmail requests here.
        if (_synchronizer.isThereTaskForThisThreadId(_lotusTask)) {
            // if we have other earler task in queue for threadId - repeat and reprocess it later
            throw new ReprocessException();
        }

        if (threadIds.size() > 0) {
            BatchRequest batch = _syncObject.getGmailService().batch();
            final HashMap<String, Integer> foundThreads = new HashMap<>();

            for (Map.Entry<String, Integer> thread : threadIds.entrySet()) {
                String threadId = null;
                try {
                    if (thread != null && thread.getKey() != null)
                        threadId = thread.getKey();
                } catch (Throwable ex) {
                }

                if (StringUtils.isNullOrEmpty(threadId))
                    continue;

                // Only the minimal format is requested because the only value read back is the
                // thread's message list size.
                _syncObject.getGmailService().users().threads().get(_syncObject.currentGmailUser(), threadId)
                        .setFormat("minimal")
                        .queue(batch, new JsonBatchCallback<com.google.api.services.gmail.model.Thread>() {
                            @Override
                            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                            }

                            @Override
                            public void onSuccess(com.google.api.services.gmail.model.Thread thread, HttpHeaders responseHeaders) throws IOException {
                                foundThreads.put(thread.getId(), thread.getMessages().size());
                            }
                        });
            }

            batchOneRequest(batch, "findThreadId");

            String threadId = null;
            int threadIdNum = 0;
            // Picks the thread with the most Gmail messages, using a strict greater-than, so a tie
            // keeps whichever came first in HashMap order. With A holding 3 messages and B holding
            // 7, B is returned.
            for (Map.Entry<String, Integer> foundThread : foundThreads.entrySet()) {
                if (StringUtils.isNullOrEmpty(threadId) || foundThread.getValue() > threadIdNum) {
                    threadId = foundThread.getKey();
                    threadIdNum = foundThread.getValue();
                }
            }

            if (!StringUtils.isNullOrEmpty(threadId))
                return threadId;
        }

        String threadId = findThreadIdInGoogle(refsArr, excludeThreadIds);
        return !StringUtils.isNullOrEmpty(threadId) ? threadId : null;
    }

    /**
     * Ids are tried in the order given, with the message's own id first and then its references.
     * Each indexed entry is forced to refresh from Gmail, and the first refreshed thread id not in
     * excludeThreadIds is returned. Entries that Gmail cannot match by unid are passed over.
     */
    private String findThreadIdInGoogle(String[] msgIds, ArrayList<String> excludeThreadIds) throws SQLException, ParseException, GeneralSecurityException, IOException {
        if (msgIds != null && msgIds.length > 0) {
            for (String msgId : msgIds) {
                IndexEntry indexEntry = _index.getEntryByMessageId(msgId);
                if (indexEntry != null) {
                    if (updateIndexEntryMissingGoogleFields(indexEntry, true) && !StringUtils.isNullOrEmpty(indexEntry.getGoogleThreadId())) {
                        String threadId = indexEntry.getGoogleThreadId();

                        if (!StringUtils.isNullOrEmpty(threadId) && !excludeThreadIds.contains(threadId))
                            return threadId;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Fetches with the default format, which includes payload headers and the history id.
     */
    private Message getGoogleMetadata(String id) throws IOException, GeneralSecurityException {
        return _syncObject.getGmailService().users().messages().get(_syncObject.currentGmailUser(), id).execute();
    }

    /**
     * Null folders give null, and isUnread is always false here. In pushFoldersChanges,
     * addInboxAnyway=true lets a removal list include INBOX whatever the put-to-inbox setting is.
     */
    private List<String> getCurrentEmailFolderIds(List<String> lotusFolders, boolean addInboxAnyway) throws GeneralSecurityException, IOException {
        if (lotusFolders == null)
            return null;
        return getCurrentEmailFolderIds(lotusFolders.toArray(new String[lotusFolders.size()]), false, addInboxAnyway);
    }

    /**
     * Result order is UNREAD (when isUnread), then INBOX, then one id per Lotus folder in input
     * order. INBOX is added only when the folder list contains "($Inbox)" and either
     * addInboxAnyway or the put-to-inbox setting holds. Duplicates are not removed.
     */
    private List<String> getCurrentEmailFolderIds(String[] lotusFolders, boolean isUnread, boolean addInboxAnyway) throws GeneralSecurityException, IOException {
        ArrayList<String> resFolders = new ArrayList<>();

        if (isUnread)
            resFolders.add("UNREAD");

        if (addInboxAnyway || _settings.getPutMessageToInbox())
            if (StringUtils.contains("($Inbox)", Arrays.asList(lotusFolders), false))
                resFolders.add("INBOX");

        for (String lotusFolder : lotusFolders)
            resFolders.add(getImapFolderId(lotusFolder));

        return resFolders;
    }

    /**
     * "($Inbox)" maps directly to the configured main folder value. Every other folder is placed
     * under the main folder title, is created when missing, and reduces to the id after the last
     * '|' in the returned "title|id". For example, "Projects\Alpha" becomes "<main
     * title>/Projects/Alpha", and a result ending in "|Label_12" yields "Label_12".
     */
    private String getImapFolderId(String lotusFolderName) throws GeneralSecurityException, IOException {
        if (lotusFolderName.equalsIgnoreCase("($Inbox)"))
            return _settings.getGoogleMainFolder();

        String toFolderTitle;
        if (lotusFolderName.equalsIgnoreCase("($Sent)"))
            toFolderTitle = "Sent";
        else
            toFolderTitle = lotusFolderName.replace("\\", "/");

        toFolderTitle = JavaMailUtils.formatFolderTitle(_settings.getGoogleMainFolderTitle() + "/" + toFolderTitle);

        String folder = createImapFolderIfMissing(_settings, null, toFolderTitle);
        return folder.substring(folder.lastIndexOf("|") + 1).trim();
    }

    /**
     * Collects the indexed Gmail id, refreshed from Gmail when it is empty, plus the ids of the
     * given messages without duplicates, then deletes each one through messages.delete. A 404 at
     * either step counts as already gone. Other Gmail errors stop the loop and propagate.
     */
    private void removeEmailFromGoogle(Message[] messages) throws SQLException, ParseException, GeneralSecurityException, IOException {
        String unid = _lotusTask.getUnid();
        IndexEntry indexEntry = _index.getEntryByUnid(unid);
        ArrayList<String> toDel = new ArrayList<>();

        try {
            if (indexEntry != null && updateIndexEntryMissingGoogleFields(indexEntry))
                toDel.add(indexEntry.getGoogleId());
        } catch (GoogleJsonResponseException ex) {
            // 404 - not processed further
            if (ex.getStatusCode() != 404)
                throw ex;
        }

        for (Message message : messages)
            if (!toDel.contains(message.getId()))
                toDel.add(message.getId());

        for (String id : toDel) {
            try {
                _syncObject.getGmailService().users().messages().delete(_syncObject.currentGmailUser(), id).execute();
            } catch (GoogleJsonResponseException ex) {
                // 404 - not processed further
                if (ex.getStatusCode() != 404)
                    throw ex;
            }
        }
    }

    private boolean updateIndexEntryMissingGoogleFields(final IndexEntry indexEntry) throws GeneralSecurityException, IOException, SQLException {
        return updateIndexEntryMissingGoogleFields(indexEntry, false);
    }

    /**
     * Without updateAnyway, an entry that already has a Gmail id returns true with no network
     * call. Otherwise Gmail is searched by the entry's Message-ID and every hit's metadata is
     * batch-fetched. The newest hit, by internal date, whose X-Lotus-UniversalID matches the unid
     * is written into the index. Returns false when no hit matches, leaving the entry unchanged.
     */
    private boolean updateIndexEntryMissingGoogleFields(final IndexEntry indexEntry, boolean updateAnyway) throws GeneralSecurityException, IOException, SQLException {
        if (updateAnyway || StringUtils.isNullOrEmpty(indexEntry.getGoogleId())) {
            String searchStr = "rfc822msgid:\"" + indexEntry.getMessageId().replace("\"", "") + "\"";
            Gmail gmailService = _syncObject.getGmailService();
            BatchRequest batchRequest = gmailService.batch();
            final ArrayList<Message> resMsg = new ArrayList<>();

            // A per-message fetch failure is ignored, so that message simply cannot be matched.
            JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
                @Override
                public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
                    resMsg.add(message);
                }

                @Override
                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                }
            };

            ListMessagesResponse messages = gmailService.users().messages().list(_syncObject.currentGmailUser()).setQ(searchStr).execute();

            if (messages.getResultSizeEstimate() > 0) {
                for (Message message : messages.getMessages())
                    gmailService.users().messages().get(_syncObject.currentGmailUser(), message.getId())
                            .setFormat("metadata").queue(batchRequest, callback);
                batchOneRequest(batchRequest, "updateIndex");
            }

            if (resMsg.size() <= 0)
                return false;

            // Sorts newest first by comparing internal dates in descending order, so when several
            // Gmail copies carry the same unid, the most recent one is recorded.
            Collections.sort(resMsg, new Comparator<Message>() {
                @Override
                public int compare(Message m1, Message m2) {
                    if (m1.getInternalDate() < m2.getInternalDate())
                        return 1;
                    else if (m1.getInternalDate() > m2.getInternalDate())
                        return -1;
                    else
                        return 0;
                }
            });

            for (Message msg : resMsg) {
                if (msg.getPayload() != null && msg.getPayload().getHeaders() != null) {
                    for (MessagePartHeader header : msg.getPayload().getHeaders()) {
                        if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())) {
                            if (indexEntry.getUnid().equalsIgnoreCase(header.getValue())) {
                                _index.updateIndexEntry(indexEntry, msg.getId(), msg.getThreadId(), msg.getHistoryId());
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public void recycle() {
    }

    /**
     * Called from the batch callback for each fetched message. A message without a payload is
     * refetched as metadata only while res is empty or its first value is empty, and is otherwise
     * skipped. A security error on that refetch skips the message too. At most one value, the
     * first matching header, is appended per message.
     */
    private void checkHeaderForLicense(final ArrayList<String> res, Message message, String headerName) throws IOException {
        if (message.getPayload() == null) {
            if (res.size() <= 0 || StringUtils.isNullOrEmpty(res.get(0)))
                try {
                    message = _syncObject.getGmailService().users().messages().get(_syncObject.currentGmailUser(), message.getId())
                            .setFormat("metadata").execute();
                } catch (GeneralSecurityException e) {
                    return;
                }
            else
                return;
        }

        for (MessagePartHeader header : message.getPayload().getHeaders()) {
            if (headerName.equalsIgnoreCase(header.getName())) {
                res.add(header.getValue());
                break;
            }
        }
    }

    @Override
    public String[] getEmailHeaders(IndexEntry[] indexEntries, final String headerName) throws Exception {
        if (indexEntries != null && indexEntries.length > 0) {
            final Gmail.Users.Messages googleMessages = _syncObject.getGmailService().users().messages();
            BatchRequest batchRequest = _syncObject.getGmailService().batch();
            final ArrayList<String> res = new ArrayList<>();

            JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
                @Override
                public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
                    checkHeaderForLicense(res, message, headerName);
                }

                @Override
                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                }
            };

            for (IndexEntry indexEntry : indexEntries) {
                if (updateIndexEntryMissingGoogleFields(indexEntry)) {
                    googleMessages.get(_syncObject.currentGmailUser(), indexEntry.getGoogleId())
                            .setFormat("metadata").queue(batchRequest, callback);
                }
            }

            batchOneRequest(batchRequest, "getEmailHeaders");
            return res.toArray(new String[res.size()]);
        }
        return new String[0];
    }

    @Override
    public String[] getImapFolders() throws Exception {
        ListLabelsResponse allFolders = null;
        // Up to three attempts. The first two SSL handshake failures are logged and retried, and
        // the third is rethrown. Any other exception ends the method at once.
        for (int n = 0; n < 3; n++) {
            try {
                allFolders = _syncObject.getGmailService().users().labels().list(_syncObject.currentGmailUser()).execute();
            } catch (SSLHandshakeException ex) {
                if (n < 2) {
                    _logger.warn("Can't get Google folders.", ex);
                    continue;
                }
                throw ex;
            }
            break;
        }

        ArrayList<String> result = new ArrayList<>();
        List<Label> googleLabels = allFolders != null ? allFolders.getLabels() : null;
        if (googleLabels != null) {
            for (Label label : googleLabels) {
                // Only user-created labels are listed, so system labels like INBOX or SENT never
                // enter the stored "title|id" list.
                if ("user".equalsIgnoreCase(label.getType())) {
                    result.add(JavaMailUtils.formatFolderTitle(label.getName()) + "|" + label.getId());
                }
            }
        }
        // With no user labels, the main-folder setting is reset to the default folder name, which
        // updateSettingsGoogleFolders then creates (or lists as not yet created).
        if (result.size() <= 0) {
            _settings.setGoogleMainFolder(Settings.getDefaultMainGoogleFolderName());
        }

        // The sorted list replaces the stored folder list that getFolderByTitle and createFolder
        // read.
        String[] resultArr = result.toArray(new String[result.size()]);
        JavaMailUtils.sortGoogleFolders(resultArr);
        _settings.storeListOfGoogleFolders(resultArr);

        return resultArr;
    }

    @Override
    public String createImapFolderIfMissing(Settings settings, String parentFolderId, String newFolderName) throws GeneralSecurityException, IOException {
        return createImapFolderIfMissing(settings, parentFolderId, newFolderName, true);
    }

    /**
     * Builds the full title as the parent's title, " / ", and the new name when a parent id is
     * given. Returns the stored "title|id" when that title is already known and otherwise creates
     * it. The synchronized path checks the title again under the _syncObject monitor because
     * another thread may have created it between the two checks. Recursive parent creation passes
     * false because the monitor is already held.
     */
    private String createImapFolderIfMissing(Settings settings, String parentFolderId, String newFolderName, boolean needRunSynchronized) throws GeneralSecurityException, IOException {
        String delim = " / ";
        String newName = ((parentFolderId != null && parentFolderId.trim().length() > 0) ? (settings.getGoogleFolderTitleById(parentFolderId) + delim) : "") + newFolderName;
        String newNameWithId = settings.getFolderByTitle(newName);

        if (!StringUtils.isNullOrEmpty(newNameWithId))
            return newNameWithId;
        else {
            if (needRunSynchronized) {
                synchronized (_syncObject) {
                    newNameWithId = settings.getFolderByTitle(newName);

                    if (!StringUtils.isNullOrEmpty(newNameWithId))
                        return newNameWithId;

                    return createFolder(newName, delim, settings);
                }
            } else
                return createFolder(newName, delim, settings);
        }
    }

    /**
     * A nested title first makes sure its parent exists unless the scan below sets foundSubFolder.
     * For "A / B" with stored folder "A", no second delimiter follows "A / ", so the parent "A"
     * goes through createImapFolderIfMissing, which returns it if known. The label is then created
     * with "/" separators, and its "title|id" joins the sorted stored list when not already
     * present.
     */
    private String createFolder(String newName, String delim, Settings settings) throws GeneralSecurityException, IOException {
        if (newName.contains(delim)) {
            boolean foundSubFolder = false;
            for (String folder : settings.getListOfGoogleFolders()) {
                String folderTitle = JavaMailUtils.formatFolderTitle(folder);

                if (newName.startsWith(folderTitle + delim)) {
                    // Looks for another delimiter after the matched prefix. For "A / B / C" with
                    // stored folder "A", the search starts at index 4 and finds the delimiter at
                    // 5, so parent creation is skipped.
                    int ind = newName.indexOf(delim, folderTitle.length() + delim.length());
                    if (ind > 0) {
                        foundSubFolder = true;
                        break;
                    }
                }
            }

            if (!foundSubFolder)
                createImapFolderIfMissing(settings, null, newName.substring(0, newName.lastIndexOf(delim)), false);
        }

        Label label = new Label()
                .setName(newName.replace(delim, "/"))
                .setLabelListVisibility("labelShow")
                .setMessageListVisibility("show");
        label = _syncObject.getGmailService().users().labels().create(_syncObject.currentGmailUser(), label).execute();
        String newFolder = JavaMailUtils.formatFolderTitle(label.getName()) + "|" + label.getId();
        ArrayList<String> prevFolders = new ArrayList<>(Arrays.asList(settings.getListOfGoogleFolders()));

        if (!prevFolders.contains(newFolder)) {
            prevFolders.add(newFolder);
            String[] arr = prevFolders.toArray(new String[prevFolders.size()]);
            JavaMailUtils.sortGoogleFolders(arr);
            settings.storeListOfGoogleFolders(arr);
        }

        return newFolder;
    }

    @Override
    public void pushFoldersChanges() throws Exception {
        BatchRequest batchRequest = _syncObject.getGmailService().batch();

        for (Map.Entry<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> taskEntry : _lotusTask.getChangesToUpdates().entrySet()) {
            PushOneFileToGoogle.UpdateGoogleFoldersTask task = taskEntry.getValue();
            IndexEntry indexEntry = _index.getEntryByUnid(taskEntry.getKey());
            if (indexEntry == null)
                continue;
            ArrayList<String> labelsToAdd = new ArrayList<>();
            ArrayList<String> labelsToRemove = new ArrayList<>();

            if (task.isFoldersChanged()) {
                List<String> prevFolders = Arrays.asList(task.getPrevFolders());
                List<String> newFolders = Arrays.asList(task.getNewFolders());

                // Folder names are diffed before being mapped to label ids. Only folders that were
                // added or dropped are sent, never the full set.
                for (String newFolder : newFolders)
                    if (!StringUtils.contains(newFolder, prevFolders, false))
                        labelsToAdd.add(newFolder);

                for (String prevFolder : prevFolders)
                    if (!StringUtils.contains(prevFolder, newFolders, false))
                        labelsToRemove.add(prevFolder);

                labelsToAdd = new ArrayList<>(getCurrentEmailFolderIds(labelsToAdd, false));
                // Passing true for removals means a Lotus document leaving ($Inbox) also loses the
                // INBOX label. An addition gets INBOX only when the put-to-inbox setting is on.
                labelsToRemove = new ArrayList<>(getCurrentEmailFolderIds(labelsToRemove, true));
            }

            // Lotus deletion is mirrored by adding the TRASH label rather than deleting the Gmail
            // message.
            if (task.isNeedDelDoc())
                labelsToAdd.add("TRASH");

            if (task.isNeedSyncUnread()) {
                if (task.isLotusDocUnread())
                    labelsToAdd.add("UNREAD");
                else
                    labelsToRemove.add("UNREAD");
            }

            ArrayList<String> toDel = new ArrayList<>();
            // A label in both lists is dropped from the add list and kept in the remove list, so
            // the conflict ends with the label removed. Gmail rejects a modify that adds and
            // removes the same label.
            for (String toAdd : labelsToAdd)
                if (labelsToRemove.contains(toAdd)) {
                    toDel.add(toAdd);
                    _logger.warn("Label \"" + toAdd + "\" is to be added and removed for one doc. UNID: " + _lotusTask.getUnid());
                }
            labelsToAdd.removeAll(toDel);

            ModifyMessageRequest mods = new ModifyMessageRequest()
                    .setAddLabelIds(labelsToAdd)
                    .setRemoveLabelIds(labelsToRemove);

            if (updateIndexEntryMissingGoogleFields(indexEntry))
                _syncObject.getGmailService().users().messages().modify(
                        _syncObject.currentGmailUser(), indexEntry.getGoogleId(), mods)
                        .queue(batchRequest, new UpdateFoldersCallback(indexEntry, taskEntry));
        }

        batchOneRequest(batchRequest, "pushFolders");
    }

    /**
     * Batch callback for one queued folder modify. It holds the index entry and the change task so
     * each response can be matched to its document.
     */
    class UpdateFoldersCallback extends JsonBatchCallback<Message> {
        private IndexEntry _indexEntry;
        private Map.Entry<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> _taskEntry;

        UpdateFoldersCallback(IndexEntry indexEntry, Map.Entry<String, PushOneFileToGoogle.UpdateGoogleFoldersTask> taskEntry) {
            _indexEntry = indexEntry;
            _taskEntry = taskEntry;
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            // Failures go through deleteLotusDoc. A 404 may mark the Lotus document for deletion,
            // and a 429 or any other code raises an exception out of the callback.
            deleteLotusDoc(e, _indexEntry, _taskEntry.getValue());
        }

        @Override
        public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
            try {
                // The modify response is refetched in full to get the message's current history id
                // for the index.
                message = getGoogleMetadata(message.getId());
                boolean isUpdated = _index.updateIndexEntry(_indexEntry.getUnid(), _taskEntry.getValue(), message.getHistoryId());
                // The index update's boolean picks which counter to bump: updated when true,
                // deleted when false.
                if (isUpdated)
                    _synchronizer.oneEmailUpdatedToGoogle();
                else
                    _synchronizer.oneEmailDeletedToGoogle();

            } catch (Exception ex) {
                // Errors are logged and swallowed so the remaining callbacks in the same batch
                // still run.
                _logger.error("Can't process folders change", ex);
            }
        }
    }

    /**
     * Turns a failed batch response into an outcome. 429 throws ToManyRequestsException. 404
     * returns normally, first queuing the unid as not found when deleting Lotus emails is enabled.
     * Any other code logs the task details, when a task is given, and throws an IOException naming
     * the unid and Gmail id.
     */
    private void deleteLotusDoc(GoogleJsonError googleJsonError, IndexEntry indexEntry, PushOneFileToGoogle.UpdateGoogleFoldersTask updateFoldersTask) throws IOException {
        int code = googleJsonError.getCode();
        if (code == 429)
            throw new ToManyRequestsException();

        // 404 - not processed further
        if (code == 404) {
            if (_settings.getDeleteLotusEmails()) // mark for deletion only when deleting Lotus emails is on
                _synchronizer.appendNotFoundGoogleDocs(indexEntry.getUnid());
            return;
        }

        if (updateFoldersTask != null)
            _logger.warn(new StringBuilder()
                    .append("Can't update folders for UNID: \"").append(_lotusTask.getUnid()).append("\".")
                    .append(" NeedSyncUnread: ").append(updateFoldersTask.isNeedSyncUnread())
                    .append(" LotusUnread: ").append(updateFoldersTask.isLotusDocUnread())
                    .append(" NeedDelDoc: ").append(updateFoldersTask.isNeedDelDoc())
                    .append(" PrevFolders: ").append(updateFoldersTask.getPrevFolders() == null ? "-" : StringUtils.implode(updateFoldersTask.getPrevFolders(), ","))
                    .append(" NewFolders: ").append(updateFoldersTask.getNewFolders() == null ? "-" : StringUtils.implode(updateFoldersTask.getNewFolders(), ","))
                    .toString());

        throw new IOException("Failure to process Google doc: " + indexEntry.getUnid() + " / " +
                indexEntry.getGoogleId() + " " + googleJsonError.getMessage());
    }

    @Override
    public void checkGoogleDocs() throws GeneralSecurityException, IOException, SQLException {
        BatchRequest batchRequest = _syncObject.getGmailService().batch();

        for (final Map.Entry<String, IndexEntry> entry : _lotusTask.getGoogleDocsToCheck().entrySet()) {
            // An entry without a Google id whose message Gmail no longer has is not found, as a
            // 404 is.
            if (!updateIndexEntryMissingGoogleFields(entry.getValue())) {
                if (_settings.getDeleteLotusEmails())
                    _synchronizer.appendNotFoundGoogleDocs(entry.getValue().getUnid());
                continue;
            }
            _syncObject.getGmailService().users().messages().get(_syncObject.currentGmailUser(), entry.getValue().getGoogleId())
                    .setFormat("minimal").queue(batchRequest, new JsonBatchCallback<Message>() {
                        @Override
                        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                            deleteLotusDoc(e, entry.getValue(), null);
                        }

                        @Override
                        public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
                            // With read-mark sync off, a successful check does nothing further, so
                            // the TRASH test below is skipped as well.
                            if (!_settings.getSyncReadMarkToLotus())
                                return;

                            List<String> labels = message.getLabelIds();
                            if (labels == null)
                                return;

                            if (_settings.getDeleteLotusEmails()) {
                                // A trashed Gmail copy counts as not found and returns before the
                                // unread comparison.
                                if (labels.contains("TRASH")) {
                                    // trashed in Google - mark the Lotus doc for deletion
                                    _synchronizer.appendNotFoundGoogleDocs(entry.getValue().getUnid());
                                    return;
                                }
                            }

                            boolean isUnread = labels.contains("UNREAD");
                            // Reports only differences. Unread in Gmail but read in Lotus passes
                            // read=false with the message's history id, and the reverse passes
                            // read=true.
                            if (isUnread != entry.getValue().getIsLotusUnread()) {
                                _synchronizer.addFoundGoogleReadMails(entry.getValue().getUnid(), !isUnread, message.getHistoryId());
                            }
                        }
                    });
        }

        batchOneRequest(batchRequest, "checkDocs");
    }
}
