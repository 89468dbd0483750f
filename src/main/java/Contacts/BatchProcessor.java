/*
 * Sends Google Contacts changes and lookups in batches and keeps the contacts index in step with
 * the results. Add queues an insert, update or delete under its Lotus unid, which also serves as
 * the batch id. ProcessBatch posts that queue to the feed's batch link once BatchDocsCount entries
 * are waiting, or when called directly. Entries that fail, or a whole batch whose call fails, are
 * resent one at a time through ReprocessContact. AddInfoToRetrieve queues QUERY entries keyed by
 * Google id, and ProcessRetrieve fetches them, hands each found pair to Sync and removes Lotus
 * documents left unmatched. Each pair of queues is cleared only after its batch has been handled
 * without an exception.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;
import Utils.Exceptions.CancelException;
import Utils.StringUtils;

import Xml.Index.ContactsIndex;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.batch.BatchId;
import com.google.gdata.data.batch.BatchOperation;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public class BatchProcessor {
    //#region Fields
    private static Logger _log = Logger.getLogger("mainlogger");
    //region Aliases
    public Settings _settings;
    /**
     * Shared index linking Google ids, Lotus unids, self links and full names; batch results add,
     * remove and re-time its records.
     */
    private ContactsIndex _index;
    /**
     * List owned by the caller; each non-delete entry that comes back with status 200 or 201
     * appends its Google id here, while individually resent changes do not.
     */
    private ArrayList<String> _processedIds;
    private Object _contReq;
    /**
     * Assigned from outside; ProcessRetrieve calls it for every contact it compares or removes, so
     * it must be set before any retrieve batch returns entries.
     */
    public ContactsSynchronizer Sync;
    /**
     * Only passed on to each GoogleContact built in ProcessRetrieve, together with the Lotus
     * database below.
     */
    private GoogleGroupsEngine _groups;
    private Database _lotusDb;
    /**
     * Supplies the Lotus groups of a contact's full name when a change is queued in Add.
     */
    private LotusGroupsEngine _lotusGroupsEngine;
    /**
     * Polled through CheckCancellation once per result entry in both processing loops.
     */
    private Synchronizer _aweSyncMain;
    //#endregion
    //region BatchAdd
    private ContactFeed _batchFeed;
    /**
     * Queued change entries in the order added; their batch id is the Lotus unid, so results can
     * be matched back through the map below.
     */
    private ArrayList<ContactEntry> _batchContacts = new ArrayList<ContactEntry>();
    /**
     * Per unid, what is needed to resend a change or to write its index record; the last Add for a
     * unid wins.
     */
    private HashMap<String, ContactBatchType> _batchContactsType = new HashMap<String, ContactBatchType>();
    /**
     * Taken from the feed's batch link; both change batches and query batches are posted to it.
     */
    private String _batchUri;
    //#endregion
    //region BatchRetrieve
    private ArrayList<ContactEntry> _retrieveGDocs = new ArrayList<ContactEntry>();
    /**
     * Per Google id, a pair of the self URI from the index and the Lotus contact, which is null
     * when the Lotus side is missing, invalid or deleted.
     */
    private HashMap<String, Map.Entry<String, LotusContact>> _retrieveLDocs = new HashMap<String, Map.Entry<String, LotusContact>>();
    private ContactsService gcService;
    //#endregion
    //#endregion

    /**
     * Initializes new instance of BatchProcessor
     * @param aweSyncMain Main synchronizer
     * @param origFeed Original feed. Request maker works with its URL
     * @param settings Settings
     * @param index Indexer
     * @param processedIds Processed IDs
     * @param gcService Google Contacts service for API calls
     * @param groups Google groups engine
     * @param lotusDb Lotus database
     * @param lotusGroupsEngine Lotus groups engine
     */
    public BatchProcessor(Synchronizer aweSyncMain, ContactFeed origFeed, Settings settings, ContactsIndex index,
    							ArrayList<String> processedIds, ContactsService gcService,
    							GoogleGroupsEngine groups, Database lotusDb, LotusGroupsEngine lotusGroupsEngine) {
        _aweSyncMain = aweSyncMain;
        _batchFeed = new ContactFeed(origFeed); //copy
        _settings = settings;
        _index = index;
        _processedIds = processedIds;
        _groups = groups;
        _lotusDb = lotusDb;
        _lotusGroupsEngine = lotusGroupsEngine;
        this.gcService = gcService;
        // Find the batch link in the Atom feed of contacts.
        Link batchLink = origFeed.getLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM);
        // Without a batch link the constructor throws, so every instance has a batch URI.
        if (batchLink != null) {
            _batchUri = batchLink.getHref();
        }
        else
        {
            throw new RuntimeException(" batching is not supported for this feed");
        }
    }

    //#region Add
    /**
     * Process the queued batch once it has reached the configured size
     * @throws IOException
     * @throws ServiceException
     * @throws AweSyncException
     * @throws CancelException 
     */
    private void ProcessBatchIfNeeded() throws IOException, ServiceException, AweSyncException, CancelException {
        // With BatchDocsCount 100, the 100th queued entry triggers a send; with 0 or less, every
        // Add sends at once.
        if (_batchContacts.size() < _settings.BatchDocsCount) {
            return;
        }
        ProcessBatch();
    }

    /**
     * Process all queued batch changes
     * @throws IOException
     * @throws ServiceException
     * @throws AweSyncException
     * @throws CancelException 
     */
    public final void ProcessBatch() throws IOException, ServiceException, AweSyncException, CancelException {
        // An empty queue sends nothing.
        if(_batchContacts.size() <= 0) return;

        // The copied feed carries only the queued entries as its request body.
        _batchFeed.setEntries(_batchContacts);

        ContactFeed newContacts = null;
        // Any failure of the batch call is only logged; newContacts stays null and every queued
        // change is then resent one by one.
        try{
            newContacts = gcService.batch(new URL(_batchUri), _batchFeed);
        } catch(Exception ex) {
            _log.warn(Lang.Log_ContBatchProcErrorWhileBatchRun + " " + ex.getMessage() +
            		(ex.getCause() != null ? ", Cause: " + ex.getCause().getMessage() : ""));
        }
        if (newContacts == null)
        {
            // The fallback walks the per-unid map, so only the last change per unid is resent, in
            // HashMap order; ReprocessContact gets a null id and for a delete looks it up by unid.
            for (Map.Entry<String, ContactBatchType> cont : _batchContactsType.entrySet()) {
                _aweSyncMain.CheckCancellation();
                // An exception thrown while resending leaves both queues filled, since they are
                // cleared only at the end.
                ReprocessContact(null, cont.getValue().Unid,
                		cont.getValue().ReplicaId, cont.getValue().LotusFullName,
                		cont.getValue().Contact, cont.getValue().BatchType);
            }
        }
        else
        {
            // 1-based position of the result entry, used only to log the matching queued entry
            // when the batch id cannot be used.
            int entryCnt = 0;
            for (ContactEntry contact : newContacts.getEntries()) {
                _aweSyncMain.CheckCancellation();
                String id = "";
                String batchIdUnid = "";
                boolean needReprocess = false;
                entryCnt++;
                id = contact.getId();
                String reason = "";
                String statusReason = "";

                // Kept apart from the log text so the quota check below can test the raw reason.
                if (contact.getBatchStatus() != null && !DotNet.StringIsNullOrEmpty(contact.getBatchStatus().getReason())) {
                    statusReason = contact.getBatchStatus().getReason();
                }

                try{
                	// An entry without a batch id throws here; the exception is swallowed and
                	// batchIdUnid stays empty.
                	batchIdUnid = contact.getBatchId().getId();
                }catch(Exception e){}

                // Built only for log messages; it joins the interrupted reason and the status
                // reason when present.
                reason = contact.getBatchInterrupted() != null ?
                	" " + Lang.Log_ContBatchProcInterrReason + " " + contact.getBatchInterrupted().getReason(): "";
                reason += (contact.getBatchStatus() != null ?
                	" " + Lang.Log_ContBatchProcStatReason + " " + contact.getBatchStatus().getReason() : "");

                //No id and no batch ID
                if (DotNet.StringIsNullOrEmpty(id) && DotNet.StringIsNullOrEmpty(batchIdUnid))
                {
                    // Such an entry cannot be matched to a queued change; it is logged and, below,
                    // reported as not reprocessable.
                    _log.warn(String.format(Lang.Log_ContBatchProcNoIdNorBatchId, reason));
                    needReprocess = true;
                }                
                else
                {
                    //No id or no batch id
                    if (DotNet.StringIsNullOrEmpty(id)) {
                        _log.warn(String.format(Lang.Log_ContBatchProcNoId, batchIdUnid, reason)); 
                    } else if (DotNet.StringIsNullOrEmpty(batchIdUnid)) {
                        _log.warn(String.format(Lang.Log_ContBatchProcNoBatchId, id, reason));
                    }

                    //Check for batch and status
                    if (contact.getBatchOperation() == null)
                    {
                    	// A result with no batch operation or no status cannot be judged, so it is
                    	// resent.
                    	_log.warn(String.format(Lang.Log_ContBatchProcNoBatch, id, batchIdUnid));
                    	needReprocess = true;
                    }
                    else if(contact.getBatchStatus() == null) {
                        _log.warn(String.format(Lang.Log_ContBatchProcStatusIsNull, contact.getBatchId(), reason));
                        needReprocess = true;
                    }
                    else
                    if (!(contact.getBatchStatus().getCode() == 200 || contact.getBatchStatus().getCode() == 201))
                    {
                        _log.warn(String.format(Lang.Log_ContBatchProcUnxpCode, contact.getBatchStatus().getCode(), reason));
                        needReprocess = true;
                        // The sent contact is logged from the per-unid map when the batch id
                        // matches, otherwise by passing the queued list and this entry's position.
                        if (!DotNet.StringIsNullOrEmpty(batchIdUnid) && _batchContactsType.containsKey(batchIdUnid)) {
                            GoogleHelperFromDotNet.SaveXmlToLog("Source contact", _log, _batchContactsType.get(batchIdUnid).Contact);
                        } else {
                            GoogleHelperFromDotNet.SaveXmlToLog("Source contact", _log, _batchContacts, entryCnt);
                        }
                        GoogleHelperFromDotNet.SaveXmlToLog("Received contact", _log, contact);
                        // A 503 whose reason says the user is over quota aborts the whole batch;
                        // the remaining results are skipped and the queues stay filled.
                        if (contact.getBatchStatus().getCode() == 503 &&
                        	statusReason.contains("The user is over quota"))
                        {
                            throw new AweSyncException(statusReason);
                        }
                    }
                }
                                
                if (needReprocess)
                {       
                    //If an entry wasn't processed in the batch, reprocess it for real.
                    if (!DotNet.StringIsNullOrEmpty(batchIdUnid) && _batchContactsType.containsKey(batchIdUnid)) {
                        // Only results whose batch id matches a queued unid can be resent;
                        // otherwise the change is just logged and dropped.
                        ContactBatchType thisContBatch = _batchContactsType.get(batchIdUnid);
                        String newEtag = null;
                        try {
                            // Any exception here, such as a missing self link, leaves newEtag
                            // null.
                            newEtag = contact.getSelf().getEtag();
                        } catch(Exception e){}

                        // On 412 the queued contact takes the etag from the response, so the
                        // single retry is sent with it; without a non-empty etag the old one is
                        // kept.
                        if(!DotNet.StringIsNullOrEmpty(newEtag) &&
                        		thisContBatch.Contact != null && contact.getBatchStatus() != null &&
                        		contact.getBatchStatus().getCode() == 412)//Precondition failed
                        {
                            thisContBatch.Contact.setEtag(newEtag);
                        }
                        // id comes from the response and may be empty; for a delete
                        // ReprocessContact then resolves it from the unid.
                        ReprocessContact(id, batchIdUnid, thisContBatch.ReplicaId, thisContBatch.LotusFullName,
                                thisContBatch.Contact, thisContBatch.BatchType);
                    } else {
                        _log.warn(String.format(Lang.Log_ContBatchProcCantRepr, batchIdUnid));
                    }
                }
                else {
                    // A successful delete removes the record from the index.
                    if (contact.getBatchOperation().getType() == BatchOperationType.DELETE) {
                        // The index record goes only if it exists, so deleting an unindexed
                        // contact is harmless.
                        if (_index.dotNetIndex.containsKey(id)) {
                            _index.RemoveId(id);
                        }
                    } else {
                        // A new id that the index lacks means an insert just created the contact,
                        // so its pair is written with the self link, full name, replica id and
                        // groups queued in Add.
                        if (!DotNet.StringIsNullOrEmpty(id) && !_index.dotNetIndex.containsKey(id) &&
                                !DotNet.StringIsNullOrEmpty(batchIdUnid) && _batchContactsType.containsKey(batchIdUnid)) {
                            //We only have this new record in index if something was created
                            ContactBatchType contBatch = _batchContactsType.get(batchIdUnid);
                            _index.AddPair(id, batchIdUnid, contact.getSelfLink().getHref(),
                                    contBatch.LotusFullName, contBatch.ReplicaId, contBatch.LotusGroups);
                        }

                        // The id is appended even when empty; only the index steps above guard
                        // against that.
                        _processedIds.add(id);
                        // The sync time comes from the server's updated value, and the groups from
                        // the queued record or null when the batch id is unmatched.
                        _index.ReplaceGoogleSyncTime(id, new Date(contact.getUpdated().getValue()), true,
                                    (!DotNet.StringIsNullOrEmpty(batchIdUnid) && _batchContactsType.containsKey(batchIdUnid) ?
                                    _batchContactsType.get(batchIdUnid).LotusGroups : null));
                    }
                }
            }
        }

        //#region Finish Add
        _batchContacts.clear();
        _batchContactsType.clear();
        //#endregion
    }

    private String GetNewEtag(ContactEntry contact, ContactEntry selfUriSrc) {
        String newEtag = null;
        ContactEntry realCont;
        try{
            realCont = gcService.getEntry(new URL(selfUriSrc.getSelfLink().getHref()), ContactEntry.class, (String) null);
			if (realCont == null) return null;
			newEtag = realCont.getEtag();
            return newEtag;
        }catch(Exception ex){
            _log.warn("Can't find contact by URI: " + contact.getSelfLink().getHref());
            return null;
        }
    }

    /**
     * Sends one queued change on its own and updates the index from the server's answer; service
     * errors propagate to the caller.
     */
    private void ReprocessContact(String id, String unid, String replicaId, String lotusFullName, ContactEntry contact, BatchOperationType operType) throws IOException, ServiceException, AweSyncException{
        //#region Reprocess contact
        GoogleHelperFromDotNet.SaveXmlToLog("ContactEntry Xml", _log, contact);
        ContactEntry newContact;
        // A delete uses the contact's own self link, and when no Google id was given the id is
        // looked up through the unid so the index record can be dropped.
        if(operType == BatchOperationType.DELETE) {
            if(DotNet.StringIsNullOrEmpty(id) && _index.dotNetIndex.containsValue(unid)) {
                id = _index.GetIdByUnid(unid);
            }
            GoogleHelperFromDotNet.SaveContactToXml(contact);
            gcService.delete(new URL(contact.getSelfLink().getHref()));
            if(!DotNet.StringIsNullOrEmpty(id) && _index.dotNetIndex.containsKey(id)) {
                _index.RemoveId(id);
            }
        } else {
            // An insert is posted to the batch feed's self link, an update to the contact's self
            // link.
            if(operType == BatchOperationType.INSERT) {
                newContact = gcService.insert(new URL(_batchFeed.getSelfLink().getHref()), contact);
            } else if(operType == BatchOperationType.UPDATE){
                newContact = gcService.update(new URL(contact.getSelfLink().getHref()), contact);
            } else {
            	// Any other operation type, such as QUERY, is rejected with an AweSyncException.
            	throw new AweSyncException(String.format(String.format(
            			Lang.Log_ContBatchProcUnexpOperType, operType,
            			"http://errors.example/error/bad_oper_type")));
            }

            // A new id gets an index pair without groups; the groups are passed to the sync-time
            // update below instead.
            if(!_index.dotNetIndex.containsKey(newContact.getId())) {
                _index.AddPair(newContact.getId(), unid, newContact.getSelfLink().getHref(), lotusFullName, replicaId, null);
            }
            // The groups are read from the per-unid map, which is still filled during ProcessBatch
            // since it is cleared only at its end.
            _index.ReplaceGoogleSyncTime(newContact.getId(), new Date(newContact.getUpdated().getValue()), true,
                        ((!DotNet.StringIsNullOrEmpty(unid) && _batchContactsType.containsKey(unid))?
                        _batchContactsType.get(unid).LotusGroups : null));
        }
        //#endregion
    }
    
    /**
     * Adds a contact to the batch
     * @param lotusContact Lotus contact, may be null
     * @param googleContact Any context: updated or created contact
     * @param operType not null
     * @param unid Lotus Notes Unid
     */
    public final void Add(LotusContact lotusContact, ContactEntry googleContact, BatchOperationType operType, String unid)
    {
        //Checks
        if(DotNet.StringIsNullOrEmpty(unid)){
        	// The unid is both batch id and map key, so a change without one is logged with the
        	// current stack trace and not queued.
        	_log.warn(String.format(Lang.Log_ContBatchProcUnidNotDefined,
        			StringUtils.getStackTrace(Thread.currentThread())));
        	return;
        }
        //Fill the batch data. 
        googleContact.setBatchOperation(new BatchOperation(operType));
        // Setting operation and batch id changes the caller's entry object itself.
        googleContact.setBatchId(new BatchId(unid));

        // Queuing an entry that equals one already queued moves it to the end with the new
        // operation; two unequal entries with one unid both stay in the list.
        if (_batchContacts.contains(googleContact)) {
            _batchContacts.remove(googleContact);
        }
        _batchContacts.add(googleContact);

        //#region Find groups
        if (_batchContactsType.containsKey(unid)){
            // The map keeps only the latest data per unid.
            _batchContactsType.remove(unid);
        }

        // The full name comes from the Lotus contact, else from the index by Google id, else is
        // empty; for example a delete with no Lotus contact still finds the indexed name.
        String lotusFullName = lotusContact != null ?
        					lotusContact.LotusFullName :
        					(_index.LotusFullNames.containsKey(googleContact.getId()) ?
                            _index.LotusFullNames.get(googleContact.getId()) : "");
        //If not null or empty
        TreeMap<String,String> lotusGroups = new TreeMap<>();
        // Groups are looked up only for a non-empty full name; otherwise an empty map is stored.
        if(!DotNet.StringIsNullOrEmpty(lotusFullName))
        {
            lotusGroups = _lotusGroupsEngine.GetLotusGroups(lotusFullName, true);
        }
        // With no Lotus contact the replica id is stored as an empty string.
        _batchContactsType.put(unid,
        		new ContactBatchType(unid, googleContact, operType, lotusFullName,
                    		lotusContact != null ? lotusContact.ReplicaId : "",
                    		lotusGroups));
        try {
			// Checked exceptions from sending are wrapped in RuntimeException, so callers of Add
			// see them unchecked and the queue stays filled.
			ProcessBatchIfNeeded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

    //#endregion

    //#region Retrieve
    /**
     * Get contact from Google by its self URI
     * @param selfUri Self URI of the contact
     * @return ContactEntry found
     */
    public final ContactEntry GetContact(String selfUri) {
        //#region get contact from Google
        ContactEntry contact = null;
        try {
            // Any failure, including a malformed URI or a missing contact, is logged and yields
            // null.
            contact = gcService.getEntry(new URL(selfUri), ContactEntry.class, (String) null);
        } catch (Exception ex) {
            _log.warn(String.format(Lang.Log_ContBatchProcCantRetrOne, ex.getMessage(), selfUri));
        }
        //#endregion
        return contact;        
    }

    /**
     * Add entry for check
     * @param lotusContact Contact from Lotus
     * @param googleId Full ID
     * @throws NotesException
     * @throws ServiceException
     * @throws IOException
     * @throws AweSyncException
     * @throws CancelException 
     */
    public final void AddInfoToRetrieve(LotusContact lotusContact, String googleId)
    		throws NotesException, ServiceException, IOException, AweSyncException, CancelException {
        // A newer request for the same Google id replaces the Lotus side kept in the map.
        if (_retrieveLDocs.containsKey(googleId)) {
            _retrieveLDocs.remove(googleId);
        }
        // An invalid or deleted Lotus document is treated as absent, which later makes
        // ProcessRetrieve remove the Google contact.
        if(lotusContact != null && (!lotusContact.LotusDoc.isValid() || lotusContact.LotusDoc.isDeleted())) {
            _log.warn("AddInfoToRetrieve. Document is invalid: " + " " + lotusContact.Unid);
            lotusContact = null;
        }

        // The query is addressed by the self URI from the index, while the Google id becomes the
        // batch id.
        String selfId = _index.GetSelfUri(googleId);
        _retrieveLDocs.put(googleId, new AbstractMap.SimpleEntry<String, LotusContact>(selfId, lotusContact));
        ContactEntry queryContact = new ContactEntry();
        queryContact.setId(selfId);
        queryContact.setBatchOperation(new BatchOperation(BatchOperationType.QUERY));
        queryContact.setBatchId(new BatchId(googleId));
        _retrieveGDocs.add(queryContact);
        // Same threshold rule as for changes: reaching BatchDocsCount sends the queries at once.
        if (_retrieveGDocs.size() >= _settings.BatchDocsCount)
        {
            //process what was in the batch
            ProcessRetrieve();           
        }
    }

    /**
     * Process all queued retrieve requests in a batch
     * @throws ServiceException
     * @throws IOException
     * @throws AweSyncException
     * @throws NotesException
     * @throws CancelException 
     */
    public final void ProcessRetrieve() throws ServiceException, IOException, AweSyncException,
    		NotesException, CancelException
    {
        // With nothing queued, only the clearing below runs.
        if (_retrieveGDocs.size() > 0) {
            ContactFeed src = new ContactFeed();
            src.getEntries().addAll(_retrieveGDocs);
            // Unlike ProcessBatch, a failed batch call here propagates and leaves both queues
            // filled.
            ContactFeed gContacts = gcService.batch(new URL(_batchUri), src);

            ArrayList<String> foundIds = new ArrayList<String>();

            for (ContactEntry contact : gContacts.getEntries()) {
            	_aweSyncMain.CheckCancellation();
                ContactEntry contReal = contact;
                boolean isDeleted = false;
                // Any result with a batch status other than 200 is checked again before comparing.
                if (contReal.getBatchOperation() != null &&
                		contReal.getBatchStatus() != null && contReal.getBatchStatus().getCode() != 200) {
                    // For a not-found result, queued ids are matched by their last path segment;
                    // for example ".../base/abc" and ".../full/abc" both give "abc".
                    if (contReal.getBatchStatus().getCode() == 404 &&
                    		contReal.getBatchStatus().getReason().contains("Contact not found")) {
                        for (Map.Entry<String,Map.Entry<String,LotusContact>> lDoc : _retrieveLDocs.entrySet()) {
                            String contRealId = contReal.getId().substring(contReal.getId().lastIndexOf("/")+1);
                            String lDocId = lDoc.getKey().substring(lDoc.getKey().lastIndexOf("/")+1);
                            String lDocSelfId = lDoc.getValue().getKey().substring(lDoc.getValue().getKey().lastIndexOf("/")+1);
                            if (contRealId.equals(lDocId) || contRealId.equals(lDocSelfId)) {                            	
                                // A contact missing on Google whose Lotus side is also absent
                                // counts as deleted on both sides, so only its index record is
                                // dropped.
                                if(lDoc.getValue().getValue() == null) {                                	
                                    isDeleted = true;
                                    if(_index.dotNetIndex.containsKey(lDoc.getKey())) {
                                        _index.RemoveId(lDoc.getKey());
                                    }
                                }
                            }
                        }
                    }
                    if(!isDeleted)
                    try {
                        // Otherwise the contact is fetched directly through the self URI the index
                        // keeps for the result id.
                        String selfUri = _index.GetSelfUri(contact.getId());
                        if(DotNet.StringIsNullOrEmpty(selfUri)) {
                            //If this happens the index is inconsistent.
                            throw new RuntimeException(String.format(Lang.Log_ContBatchProcCantFindSelfuri, contact.getId()));
                        }
                        contReal = gcService.getEntry(new URL(selfUri), ContactEntry.class, (String) null);
                    } catch(Exception ex) {
                        // A not-found fetch also means deleted; the first link whose value is the
                        // result id and that has an index record is removed.
                        if (ex instanceof ResourceNotFoundException)
                        { //Not Found
                            isDeleted = true;
                            if (_index.GoogleLinks.containsValue(contact.getId())) {
                                for (Map.Entry<String,String> link : _index.GoogleLinks.entrySet()) {
                                    if (Objects.equals(link.getValue(), contact.getId())
                                            && _index.dotNetIndex.containsKey(link.getKey())) {
                                        _index.RemoveId(link.getKey());
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Other failures are logged with the inner cause when there is one.
                            _log.warn(String.format(Lang.Log_ContBatchProcCantRetrOneCont,
                            		contact.getId(), ex.getMessage(),
                            		(ex.getCause() == null) ? "" : "\n Inner: " + ex.getCause().getMessage()));
                            // The contact may still exist, so the final loop keeps its Lotus document.
                            if (contact.getBatchId() != null) {
                                foundIds.add(contact.getBatchId().getId());
                            }
                        }
                    }
                }
                //#region Compare
                if(!isDeleted)
                if (contReal != null && (contReal.getBatchOperation() == null
                			|| contReal.getBatchStatus() == null
                			|| contReal.getBatchStatus().getCode() != 404)) {
                    //contact is found
                    if(_retrieveLDocs.containsKey(contReal.getId())) {
                        foundIds.add(contReal.getId());
                        GoogleContact googleContact = new GoogleContact(contReal, _index, this, _groups, _lotusDb, _settings);

                        //lotus contact found
                        if(_retrieveLDocs.get(contReal.getId()).getValue() != null) {
                            // Both sides present leads to a sync; a Lotus side that is absent
                            // leads to removing the Google contact.
                            Sync.SyncLotusAndGoogle(_retrieveLDocs.get(contReal.getId()).getValue(), googleContact);

                        } else {
                            Sync.RemoveGoogleDoc(googleContact);                            
                        }
                    } else {
                        _log.warn(String.format(Lang.Log_ContBatchProcLotusContNotReqrId, contact.getId()));
                    }
                } else {
                    // Reached for a not-found result that did not match a queued id with an absent
                    // Lotus side.
                    _log.warn(String.format(Lang.Log_ContBatchProcCantRetrCont, contact.getId()));
                }
                //#endregion
            }
            // Every queued id with a Lotus document but not in foundIds (found, or its lookup failed
            // for another reason than not found) has that Lotus document removed.
            for (Map.Entry<String,Map.Entry<String,LotusContact>> lDoc : _retrieveLDocs.entrySet()) {
                _aweSyncMain.CheckCancellation();
                // An id kept in foundIds or queued without a Lotus document is left alone.
                if (!foundIds.contains(lDoc.getKey()) && lDoc.getValue().getValue() != null) {
                    Sync.RemoveLotusDoc(lDoc.getValue().getValue());
                }
            }
        }
        // Both queues are emptied only when processing finishes without an exception.
        _retrieveGDocs.clear();
        _retrieveLDocs.clear();
    }
    
    //#endregion
}
