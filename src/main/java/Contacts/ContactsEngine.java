/*
 * Runs one two-way contacts sync between a Lotus Notes names database and Google Contacts.
 * Syncronize drives every step: it opens the database and the index, may do a first-time wipe, and
 * collects the Google contacts changed since the last run. It then scans the Lotus contacts view,
 * syncs the remaining Google contacts, removes indexed Lotus contacts that have gone, flushes the
 * batch and saves the new sync window. The steps share per-run collections: changed and deleted
 * Google IDs, the Lotus UNIDs seen, and the processed IDs. The Google step must come first because
 * it creates the groups engine, batch processor and synchronizer that the later steps use.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Settings.Settings.ContactsFirstTimeMode;
import Syncronization.Synchronizer;

import Utils.Encryptor;
import Utils.Exceptions.AweSyncException;
import Utils.Exceptions.CancelException;
import Utils.Google.Services.EmailChangedException;

import Xml.Index.ContactsIndex;

import Contacts.DotNet.DocType;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener.SyncStatus;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesError;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

/**
 * Each instance holds the collections for a single run, and nothing here clears them, so each sync
 * needs a fresh engine.
 */
public class ContactsEngine {

	private static Logger _log = Logger.getLogger("mainlogger");

	public Settings _settings;
	public final Synchronizer _aweSyncMain;
	private Database _localNamesDb;
	private ContactsService _googleContactsService;
	public ContactsIndex _index;	
	private boolean _isWholeSync;
	/**
	 * Contacts feed of the configured account, built by Settings from a template with a %s
	 * placeholder; it is used both for the first-time wipe and for the change query.
	 */
	URL feedUrl;
	private ContactsSynchronizer _sync;
	private BatchProcessor _batch;
	private GoogleGroupsEngine _googleGroupsEngine;
	LotusGroupsEngine LotusGroupsEngine;
	/**
	 * Google contacts reported as changed in this run, keyed by Google ID; the first entry stored
	 * for an ID is kept.
	 */
	private HashMap<String, ContactEntry> _unprGoogleContacts = new HashMap<String, ContactEntry>();	
	/**
	 * Handed to BatchProcessor and ContactsSynchronizer; this class only reads it, testing both
	 * Google IDs and Lotus UNIDs against it to skip contacts already handled.
	 */
	private ArrayList<String> _processedIds = new ArrayList<String>();
	/**
	 * Lotus UNID to upper-cased full name (null when empty) for every document met in the local
	 * contacts view; a UNID missing here means the Lotus document no longer shows in that view.
	 */
	HashMap<String, String> _allLotusLocalContacts = new HashMap<String, String>();
	/**
	 * IDs of tombstone entries the Google feed returned, each stored once; a Lotus counterpart of
	 * such an ID is deleted rather than synced.
	 */
	private List<String> _deletedGoogleIds = new ArrayList<String>();
	public boolean _isLotusR8Design;

	/**
	 * The Google service is obtained before any other field is set, so a failure there leaves no
	 * engine at all.
	 */
	public ContactsEngine(Settings settings, Synchronizer s, boolean isWholeSync) throws IOException, 
	GeneralSecurityException, ServiceException, EmailChangedException {			
		_aweSyncMain = s;
		this._googleContactsService = GoogleHelperFromDotNet.getGoogleContService(settings);
		_settings = settings;
		_isWholeSync = isWholeSync;
		feedUrl = settings.getFeedURL("https://www.google.com/m8/feeds/contacts/%s/full");
	}

	/**
	 * Detects the address-book design by filling an unsaved Person document through its form and
	 * checking whether the form produced an email_1 item. The probe document is never saved, and
	 * it is recycled even if computing fails.
	 */
	private static boolean IsLotusR8Design(Database db) throws NotesException {
		Document doc = db.createDocument();
		try {
			doc.replaceItemValue("Form", "Person");
			doc.computeWithForm(false, false);
			return doc.hasItem("email_1");
		} finally {
			doc.recycle();
		}
	}

	/**
	 * Builds a per-database, per-user index file: the replica ID and lower-cased IMAP user are
	 * joined with an underscore, UTF-8 encoded and base64 encoded. The result is prefixed with
	 * "contacts_", which is 9 characters, and cut to 40, so at most 31 base64 characters are kept.
	 */
	public ContactsIndex getContactsIndex(String DbReplicaID, Settings settings) throws NotesException, IOException, AweSyncException {		
		String fileName = "contacts_" + 
				Encryptor.base64Encode(
						(DbReplicaID + "_" + 
								settings.getImapUser().toLowerCase()).getBytes("UTF-8"));
		if (fileName.length() > 40) {
			fileName = fileName.substring(0, 40);
		}
		return new ContactsIndex(Settings.getDataDirectoryPath() + fileName);
	}

	/**
	 * Progress moves through 10, 30, 60 and 90, and the method always returns COMPLETED; failures
	 * leave as exceptions.
	 */
	public final SyncStatus Syncronize() throws NotesException, AweSyncException, 
														IOException, ServiceException, CancelException {		
		SyncStatus resStatus = SyncStatus.COMPLETED;
		_log.info(Lang.Log_ContEngStarted);
		this._aweSyncMain.updateProcessBar(10);
		this._localNamesDb = LotusHelperFromDotNet.GetContactDatabase(this._settings);
		_log.debug(String.format(Lang.Log_ContEngLnDb + ", replicaID: " + this._localNamesDb.getReplicaID(), 
				this._localNamesDb.getServer(), this._localNamesDb.getFilePath()));
		_log.debug("replicaID: " + this._localNamesDb.getReplicaID() +
				", srv:" + this._localNamesDb.getServer() + ", path:" + this._localNamesDb.getFilePath());
		this._isLotusR8Design = IsLotusR8Design(this._localNamesDb);
		StringBuffer errorMessage = new StringBuffer();
		LotusHelperFromDotNet.CheckDbAccess(this._localNamesDb, 
				this._settings.getContSyncMode(), true, errorMessage); 
		this._index = getContactsIndex(this._localNamesDb.getReplicaID(), this._settings);
		// Both start times are taken before any change is made. The Lotus time comes from the
		// Notes clock, and the Google date object is later overwritten in place with the feed's
		// own updated time.
		final Date thisLotusStartTime = getDBRelatedTime(this._localNamesDb);
		final Date thisGoogleStartTime = new Date(System.currentTimeMillis());

		this._aweSyncMain.updateProcessBar(30);
		this.LotusGroupsEngine = new LotusGroupsEngine(this._localNamesDb, this._allLotusLocalContacts,
				this._aweSyncMain, this, this._index, this._settings);
		// The first-time wipe needs the index and the groups engine; the saved sync times are
		// loaded only when no wipe ran.
		if (!FirstProcessing()) {
			this._settings.loadContSyncTimes(_isWholeSync);
		}
		
		this._aweSyncMain.updateCurrentStatus(SyncStatus.SEARCHING_UNPR_CONTACTS);			
	
		// Must run before the Lotus scan: it fills the deleted-ID list and the changed-contact
		// map, and creates _batch and _sync, which the scan dereferences.
		this.FindGoogleUnprContacts(thisGoogleStartTime);
		this.ProcessLotusUnprContacts();				
		
		this._aweSyncMain.updateProcessBar(60);
		this._aweSyncMain.updateCurrentStatus(SyncStatus.PROCESSING_CONTACTS);		
	
		// Contacts already handled during the Lotus scan are skipped through _processedIds, and
		// Google contacts deleted during removal were already taken out of the map.
		this.SyncUnprocessedGoogleContacts();
		this.RemoveLotusLocalContactsByIndex();			
		// Flushes the Google writes queued by the earlier steps before empty groups are removed
		// and the new window is saved.
		this._batch.ProcessBatch();		

		this._googleGroupsEngine.DeleteEmptyGroups(); 

		this._aweSyncMain.updateProcessBar(90);		
		// The window is saved only after every step succeeded; if any step throws, the previous
		// window stays and the next run rescans it.
		this.SetSyncTime(thisLotusStartTime, thisGoogleStartTime, this._localNamesDb);				

		if (this._batch != null) {

		}		
		return resStatus;
	}	
	
	/**
	 * Returns true only when a wipe ran, which tells the caller to skip loading the old sync
	 * times. The initialized flag is set before the wipe, so a failure partway through is not
	 * retried on the next run. Merge does nothing, and an unknown mode throws.
	 */
	private boolean FirstProcessing() throws IOException, ServiceException, AweSyncException, NotesException {
		if (this._settings.getContInitialized()) {
			return false;
		}
		this._settings.setContInitialized(true);
		if (this._settings.getContFirstTimeMode() == ContactsFirstTimeMode.Merge) {
			// We don't need anything here...
			return false;
		} 
		else if (this._settings.getContFirstTimeMode() == ContactsFirstTimeMode.LotusOverwrites) {
			// Google contacts must be removed;
			ContactQuery query = new ContactQuery(feedUrl);
			// Deletes every Google contact of the account. Each one is first written to XML, then
			// deleted with the "*" ETag so the delete goes ahead whatever version the server
			// holds, and its ID is dropped from the index.
			ContactFeed f = this._googleContactsService.query(query, ContactFeed.class);
			_log.debug(String.format(Lang.Log_ContEngInitRemGoogleCont, f.getTotalResults()));			
			// Every page is gathered into the first before the first delete, which would shift the
			// later pages.
			GoogleHelperFromDotNet.AddNextPages(this._googleContactsService, f, ContactFeed.class);
			// The deletes run over a separate list of the gathered entries, not over the feed
			// object itself.
			ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
			for (ContactEntry contact : f.getEntries()) {
				contacts.add(contact);
			}
			int docsCount = 0;
			for (ContactEntry contact : contacts) {
				docsCount++;
				GoogleHelperFromDotNet.SaveContactToXml(contact);
				URL deleteUrl = new URL(contact.getEditLink().getHref());				
				this._googleContactsService.delete(deleteUrl, "*");
				this._index.RemoveId(contact.getId());
			}
			_log.debug(String.format(Lang.Log_ContEngInitRemovedGoogleCont, docsCount));			
			return true;
		}
		else if (this._settings.getContFirstTimeMode() == ContactsFirstTimeMode.GoogleOverwrites) {
			// Lotus Notes contacts must be removed;
			View viewCont = this.LotusGroupsEngine.LocalContDb.getValue();
			viewCont.refresh();
			_log.debug(String.format(Lang.Log_ContEngInitRemLotusCont, viewCont.getAllEntries().getCount()));
			// Delete all contacts
			Document doc = viewCont.getFirstDocument();
			int docsCount = 0;
			while (doc != null) {
				GoogleHelperFromDotNet.SaveContactToXml(
						doc, 
						this.LotusGroupsEngine.LocalContDb.getKey().getReplicaID(), 
						this._index,
						this._googleGroupsEngine,
						this._settings,
						this.LotusGroupsEngine,
						this
						);
				Document deldoc = doc;
				// The next document is fetched before the current one is removed, because a
				// removed document can no longer be used to step through the view.
				doc = viewCont.getNextDocument(doc);
				this._index.RemoveUnid(deldoc.getUniversalID());
				deldoc.remove(true);
				docsCount++;
			}
			_log.debug(String.format(Lang.Log_ContEngInitRemovedLotusCont, docsCount));
			return true;
		}
		else {
			throw new AweSyncException(String.format(Lang.Log_ContEngUnexpFirstSyncMode,
					this._settings.getContFirstTimeMode()));
		}
	}			

	/**
	 * Loads the Google change window. A saved window is used only if its start lies within
	 * 2160000000 ms, which is 25 days, of now; otherwise start and end stay at the epoch and every
	 * live contact counts as changed. Pages come in ascending last-modified order and include
	 * deleted entries.
	 */
	private void FindGoogleUnprContacts(Date thisGoogleStartTime) throws AweSyncException {
		Date startSyncTime = new Date(0);
		Date endSyncTime = new Date(0);
		if (this._settings.ContSyncTimes.containsKey(DocType.Google) && 
				(System.currentTimeMillis() - this._settings.ContSyncTimes.get(DocType.Google).getKey().getTime() <= 2160000000L)) {
			startSyncTime = this._settings.ContSyncTimes.get(DocType.Google).getKey();
			endSyncTime = this._settings.ContSyncTimes.get(DocType.Google).getValue();
		}
		ContactQuery query = new ContactQuery(feedUrl);
		query.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
		query.setSortOrder(ContactQuery.SortOrder.ASCENDING);
		query.setShowDeleted(true);
		query.setUpdatedMin(new DateTime(startSyncTime));
		ContactFeed f = null;		
		// The groups engine is created here, so FindUnprocessedContacts can add contacts through
		// AddUnprocessedContact before the main feed is read.
		this._googleGroupsEngine = new GoogleGroupsEngine(this._aweSyncMain, 
				this._googleContactsService, this._settings, this._index, this.LotusGroupsEngine);
		this._googleGroupsEngine.FindUnprocessedContacts(this._index, this);
		try {
			do
			{										
				if (f == null) {
					// Only the first page is retried, up to three attempts; the third failure is
					// wrapped and thrown. Later pages follow the next link without retry.
					int n = 0;
					while (n < 3) {
						try {							
							f = this._googleContactsService.getFeed(query, ContactFeed.class);					
							// The run's Google start time becomes the server's feed timestamp, so
							// the next window is measured on Google's clock.
							thisGoogleStartTime.setTime(f.getUpdated().getValue());
							break;
						} catch(Exception ex) {
							_log.debug(String.format(Lang.Log_ContEngCantConnGoogle,
									(n + 1), ex.getMessage() + ((ex.getCause() != null) ? ", Cause: " + ex.getCause().getMessage() : ""), ex));							
							if (n >= 2)
							{					
								throw new RuntimeException(ex);
							}
							n++;
						}
					}
				} else {					
					f = this._googleContactsService.getFeed(new URL(f.getNextLink().getHref()), ContactFeed.class);
				}
				for (ContactEntry contact : f.getEntries()) {
					this._aweSyncMain.CheckCancellation();
					if (contact.getDeleted() != null) {
						if (!this._deletedGoogleIds.contains(contact.getId())) {
							this._deletedGoogleIds.add(contact.getId());
						}
					} else {
						String id = contact.getId();
						Date syncTime = this._index.GoogleSyncTimes.containsKey(id) ? 
								this._index.GoogleSyncTimes.get(id) : new Date(0);
						// A contact counts as changed if it was updated more than one second after
						// the previous end. For example, with end 10:00:00.000, an update at
						// 10:00:01.500 qualifies outright. An update at 10:00:00.500 qualifies
						// only if it is at or after the previous start and differs from the time
						// the index recorded for that ID, so entries written by the previous run
						// itself are skipped.
						if ((contact.getUpdated().getValue() - endSyncTime.getTime() > 1000)
							 || ((contact.getUpdated().compareTo(startSyncTime) >= 0) && 
							 		!DotNet.DatesEqual(contact.getUpdated(), syncTime)))																		
						{
							AddUnprocessedContact(contact);
						}
					}
				}
			} 
			while (f.getNextLink() != null);
		} 
		catch (Exception ex)
		{
			// Any exception raised while reading pages, cancellation included, leaves as a
			// RuntimeException.
			_log.debug(String.format(Lang.Log_ContEngCantRetrUnpCont, ex));			
			throw new RuntimeException(ex);
		}
		// The batch processor receives the last page read; both helpers share this engine's index
		// and the _processedIds list.
		this._batch = new BatchProcessor(this._aweSyncMain, f, this._settings, 
				this._index, this._processedIds, this._googleContactsService,
				this._googleGroupsEngine, this._localNamesDb, this.LotusGroupsEngine);
		this._sync = new ContactsSynchronizer(this._index, this._settings, this._localNamesDb, 
				this.LotusGroupsEngine, this._googleGroupsEngine, this._batch, _allLotusLocalContacts,
				this._processedIds, this._googleGroupsEngine, this, this._aweSyncMain);
	}	

	/**
	 * Records a changed Google contact and, when its ID is not yet indexed, tries to relink it.
	 * The Lotus UNIDs stored on the contact are keyed by replica ID. For each one, the matching
	 * contact database is chosen, or the local names database when none matches. The first UNID
	 * that opens a valid document with items adds an index pair and ends the method.
	 */
	public void AddUnprocessedContact(ContactEntry contact) {
		try
		{
			if (!this._unprGoogleContacts.containsKey(contact.getId())) {
				this._unprGoogleContacts.put(contact.getId(), contact);
			}
			if (!this._index.dotNetIndex.containsKey(contact.getId())) {
				HashMap<Database, View> dbs = this.LotusGroupsEngine.GetContactAllViews();
				HashMap<String, String> unids  = GoogleHelperFromDotNet.GetLotusUnids(contact, "LotusContactUnid", dbs);
				for (Entry<String, String> unid : unids.entrySet()) {
					Database db = this._localNamesDb;
					for (Entry<Database, View> oneDb : dbs.entrySet()) {
						if (oneDb.getKey().getReplicaID().equals(unid.getKey())) {
							db = oneDb.getKey();
							break;
						}
					}
					Document doc = null;
					try {
						doc = db.getDocumentByUNID(unid.getValue());
					} catch (NotesException ne) {
						// a missing document is handled like an invalid one
					} finally {							
						if (doc != null && !doc.isDeleted() && doc.isValid() && (doc.getItems() != null)) {
							@SuppressWarnings("unchecked")
							List<String> tmpFullName = (List<String>) doc.getItemValue("FullName");
							String fullName = (tmpFullName != null && tmpFullName.size() > 0) ? tmpFullName.get(0) : "";
							this._index.AddPair(contact.getId(), unid.getValue(), 
									contact.getSelfLink().getHref(),
									fullName, db.getReplicaID(),
									this.LotusGroupsEngine.GetLotusGroups(fullName, true));
							return;
						}
					}
					// Reached only for a document that failed the checks above; it is recycled
					// before the next UNID is tried.
					if (doc != null) {
						doc.recycle();
					}
				}			
			}
		} 
		catch (Exception ex)
		{
			_log.warn("Error in ContactsEngine.AddUnprocessedContact:", ex);			
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Loads the Lotus window from the saved times, falling back to the epoch when none exist;
	 * unlike the Google side, it has no age limit. The local scan fills remLotusDocs, which the
	 * removal step then uses, so the order of the three calls matters.
	 */
	private void ProcessLotusUnprContacts() {
			HashMap<Document, String> remLotusDocs = new HashMap<Document, String>();
			Date prevStartTime = new Date(0);
			Date prevEndTime = new Date(0);
			if (this._settings.ContSyncTimes.containsKey(DotNet.DocType.Lotus)) {
				prevStartTime = this._settings.ContSyncTimes.get(DocType.Lotus).getKey();
				prevEndTime = this._settings.ContSyncTimes.get(DocType.Lotus).getValue();
			}
			try {
				SyncLotusLocalContacts(remLotusDocs, prevStartTime, prevEndTime);			
				this.LotusGroupsEngine.SyncLotusExtraContacts(prevStartTime, prevEndTime);
				RemoveLotusAndGoogleContacts(remLotusDocs);
			} 
			catch (Exception ex) {
				_log.warn(String.format(Lang.Log_ContEngErrInFindLotusUnprContacts, ex.getMessage(), "debug"));				
				throw new RuntimeException(ex);
			}
	}

	private void SyncUnprocessedGoogleContacts() throws CancelException, AweSyncException, NotesException {
		for (Entry<String, ContactEntry> gContact : this._unprGoogleContacts.entrySet()) {
			this._aweSyncMain.CheckCancellation();
			SyncGoogleContact(gContact.getValue());
		}
	}

	/**
	 * Iterates a snapshot of the index so the index may change under the loop. A contact is
	 * removed only when its document lives in the main local database, was not met in the view
	 * scan, was not processed in this run, and still opens as a valid document.
	 */
	private void RemoveLotusLocalContactsByIndex() throws AweSyncException, CancelException {
		HashMap<String, String> indCopy = new HashMap<String, String>(this._index.dotNetIndex);
		for (Entry<String, String> contInd : indCopy.entrySet()) {
			Document docCont;
			try {
				this._aweSyncMain.CheckCancellation();
				String unid = contInd.getValue();
				Database db = this.LotusGroupsEngine.GetDbByGoogleContactId(contInd.getKey());
				db = (db == null) ?  this._localNamesDb : db;
				if (!this._allLotusLocalContacts.containsKey(unid) 
					&& !this._processedIds.contains(unid) 
					&& (db.getReplicaID().equals(this._localNamesDb.getReplicaID()))) {
					docCont = getDocumentByUNID_NoException(db, unid);
					if (docCont != null && docCont.isValid() && !docCont.isDeleted() && (docCont.getItems() != null)) {
						final LotusContact lotusCont = new LotusContact(docCont, db.getReplicaID(), false, this._index,
								this._googleGroupsEngine, this._settings, this.LotusGroupsEngine, this);
						this._sync.RemoveLotusDoc(lotusCont);
					}
				}
			} catch (NotesException e) {
				_log.error("Error during Notes contacts remove", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Indexed contacts are paired with their Lotus document. The document is opened from its
	 * mapped database if the view scan met its UNID; otherwise it is opened read-only from another
	 * known contact database. If no usable document is found, the Google contact is removed.
	 * Unindexed contacts become new Lotus documents.
	 */
	private void SyncGoogleContact(ContactEntry gContact) throws AweSyncException, NotesException {				
		if (this._processedIds.contains(gContact.getId())) {
			return;
		}
		final GoogleContact googleCont = new GoogleContact(gContact, this._index, this._batch, this._googleGroupsEngine, this._localNamesDb, this._settings);
		if (this._index.dotNetIndex.containsKey(gContact.getId())) {
			String unid = this._index.dotNetIndex.get(gContact.getId());
			String replicaId = this._index.LotusReplicaIds.containsKey(gContact.getId()) ? 
								this._index.LotusReplicaIds.get(gContact.getId()) : null;
			Document lotusContDoc = null;
			boolean isReadOnly = false;			
			if (this._allLotusLocalContacts.containsKey(unid)) {
				Database db = this._localNamesDb;				
				if (this._index.LotusReplicaIds.containsKey(gContact.getId())) {
					db = (this.LotusGroupsEngine.GetDbByGoogleContactId(gContact.getId()) != null) ? 
							this.LotusGroupsEngine.GetDbByGoogleContactId(gContact.getId()) : this._localNamesDb;					
				} 
				lotusContDoc = db.getDocumentByUNID(unid);
			} else {
				if ((!DotNet.StringIsNullOrEmpty(replicaId)) && this.LotusGroupsEngine.getAllContactDbViews().containsKey(replicaId)) {
					lotusContDoc = getDocumentByUNID_NoException(this.LotusGroupsEngine.getAllContactDbViews().
								get(replicaId).getKey(), unid);
					isReadOnly = true;
				}
			}
			// A document that is invalid, deleted or has no items counts as missing, so its Google
			// counterpart is removed.
			if (lotusContDoc != null && (!lotusContDoc.isValid() || lotusContDoc.isDeleted() ||
					(lotusContDoc.getItems() == null))) {
				lotusContDoc = null;
			}
			if (lotusContDoc != null) {
				final LotusContact lotusCont = new LotusContact(lotusContDoc, replicaId, isReadOnly, this._index,
						this._googleGroupsEngine, this._settings, this.LotusGroupsEngine, this);
				this._sync.SyncLotusAndGoogle(lotusCont, googleCont);
			} else {
				this._sync.RemoveGoogleDoc(googleCont);
			}						
		} else {
			this._sync.CreateNewLotusDoc(googleCont);
		}
	}
	
	/**
	 * Replaces all saved windows with one start-to-end pair per side. The Lotus end comes from the
	 * Notes clock and the Google end from the local clock; the next run uses these pairs in
	 * FindGoogleUnprContacts and ProcessLotusUnprContacts.
	 */
	private void SetSyncTime(Date dtStartLotus,
			Date dtStartGoogle,
			Database localNamesDb) {
		Date dtEndLotus = getDBRelatedTime(localNamesDb);

		Date dtEndGoogle = new Date(System.currentTimeMillis());

		this._settings.ContSyncTimes.clear();

		this._settings.ContSyncTimes.put(DotNet.DocType.Lotus,
										new SimpleEntry<Date, Date>(dtStartLotus, dtEndLotus));

		this._settings.ContSyncTimes.put(DocType.Google, new SimpleEntry<Date, Date>(dtStartGoogle, dtEndGoogle));
	}	

	private void SyncLotusLocalContacts(HashMap<Document, String> remLotusDocs, Date prevStartTime, 
			Date prevEndTime) {
			// Lotus documents to sync after the view walk, each paired with the local database's
			// replica ID.
			ArrayList<Entry<Document, String>> syncLotusDocs = new ArrayList<Entry<Document, String>>();						
			try {
				View viewCont = this.LotusGroupsEngine.LocalContDb.getValue();
				if (viewCont == null) {
					throw new AweSyncException(Lang.Log_ContEngWrongDbView);
				}
				viewCont.refresh();
				// Auto-update is switched off while the view is walked and restored afterwards, so
				// changes made by the sync do not reshuffle the walk.
				boolean prevAutoUpdate = viewCont.isAutoUpdate();
				viewCont.setAutoUpdate(false);
				ArrayList<String> processedUnids = new ArrayList<String>();
				this._aweSyncMain.CheckCancellation();
				_log.debug(String.format(Lang.Log_ContEngLotusDocCntBefore,
						viewCont.getAllEntries().getCount()));
				Document docCont = viewCont.getFirstDocument();

				while (docCont != null) {
					this._aweSyncMain.CheckCancellation();
					boolean isUsed = false;				
					Document docToRelease = docCont;
					String unid = docCont.getUniversalID();
					// A UNID can come up more than once in the view; only its first occurrence is
					// recorded and tested.
					final boolean isSeen = processedUnids.contains(unid);
					@SuppressWarnings("unchecked")
					ArrayList<String> fullNameLst = new ArrayList<String>(docCont.getItemValue("FullName"));
					String fullName = (fullNameLst.size() <= 0) ? "" : fullNameLst.get(0);

					if (!DotNet.StringIsNullOrEmpty(unid) && !processedUnids.contains(unid)) {
						this._allLotusLocalContacts.put(unid, 
								DotNet.StringIsNullOrEmpty(fullName) ? null : fullName.toUpperCase());
						processedUnids.add(unid);
						boolean needDelLotusDoc = false;
						if (this._index.dotNetIndex.containsValue(unid)) {
							String id = this._index.GetIdByUnid(unid);
							if (!DotNet.StringIsNullOrEmpty(id) && this._deletedGoogleIds.contains(id)) {
								needDelLotusDoc = true;
							}
						}
						// The Google counterpart was deleted in Google, so the Lotus document is
						// queued for removal instead of being synced.
						if (needDelLotusDoc) {
							remLotusDocs.put(docCont, this.LotusGroupsEngine.LocalContDb.getKey().getReplicaID());
							isUsed = true;
						} else {						
							Date syncTime = this._index.LotusSyncTimes.containsKey(unid) ? 
									this._index.LotusSyncTimes.get(unid) : new Date(0);
							// The later of the user modification time from the groups engine and
							// the document's own modification time is used.
							Date lastModified = this.LotusGroupsEngine.GetUserLastModified(
									fullName,
									null, 
									unid);

							if (docCont.getLastModified().toJavaDate().compareTo(lastModified) > 0) {
								lastModified = docCont.getLastModified().toJavaDate();
							}
							// Same one-second rule as on the Google side. For example, with a
							// previous end of 12:00:00.000, a change at 12:00:00.800 is not past
							// 12:00:01.000. It qualifies only if it is at or after the previous
							// start and differs from the sync time stored in the index for that
							// UNID.
							final Date prevPlus = new Date(prevEndTime.getTime() + 1000);
							if (lastModified.compareTo(prevPlus) > 0 || 
									((lastModified.compareTo(prevStartTime) >= 0) && 
											!DotNet.DatesEqual(lastModified, syncTime)))													
							{
								syncLotusDocs.add(
										new SimpleEntry<Document, String>
										(docCont, this.LotusGroupsEngine.LocalContDb.getKey().getReplicaID())
										);
								isUsed = true;
							}
						}
					}
					docCont = viewCont.getNextDocument(docCont);
					// A document seen earlier in the view may be the one kept, so only unused
					// documents seen for the first time are recycled; kept documents stay alive
					// for the lists that hold them.
					if (!isUsed && !isSeen) {
						docToRelease.recycle();
					}
				}

				viewCont.setAutoUpdate(prevAutoUpdate);
				// Collected documents are synced in reverse order. Those that SyncLotusContact
				// handled at once are recycled; those queued for batch retrieval return false and
				// stay alive for the batch.
				for (int n = syncLotusDocs.size() - 1; n >= 0; n--) {
					this._aweSyncMain.CheckCancellation();
					if ((syncLotusDocs.get(n).getKey() != null) && syncLotusDocs.get(n).getKey().isValid() && !syncLotusDocs.get(n).getKey().isDeleted()) {
						if (SyncLotusContact(syncLotusDocs.get(n).getKey(), syncLotusDocs.get(n).getValue(), false)) {
							if (syncLotusDocs.get(n).getKey() != null) {
								syncLotusDocs.get(n).getKey().recycle();
							}
						}					
					}
				}
			} catch (Exception ex) {				
				_log.warn("Error in SyncLotusLocalContacts: ", ex);
				throw new RuntimeException(ex);
			}
	}

	/**
	 * Returns true when the document was handled now or earlier in this run. It returns false when
	 * the document is invalid or deleted, or when its Google counterpart was queued for later
	 * retrieval, in which case the caller must keep the document alive. Every failure is rethrown
	 * with the UNID and replica ID in the message.
	 */
	public final boolean SyncLotusContact(Document docNotes, String replicaId, boolean isReadOnly)
			throws NotesException, AweSyncException, IOException, 
											ServiceException {
		try { 
			String unid = docNotes.getUniversalID();
			if (this._processedIds.contains(unid)) {
				return true;
			}
			if (!docNotes.isValid() || docNotes.isDeleted()) {
				_log.warn("ContactsEngine.SyncLotusContact. NotesDocument is invalid, unid: " + unid);
				return false;
			}
			// The document is not indexed, but it may carry links written by an earlier sync. They
			// are trusted only if the stored GoogleContactUnid equals the document's own UNID, and
			// the Google entry is relinked only if it can still be fetched and is not deleted.
			if (!this._index.dotNetIndex.containsValue(unid)) {
				@SuppressWarnings("unchecked")
				ArrayList<String> prevUnid = new ArrayList<String>(docNotes.getItemValue("GoogleContactUnid"));
				if ((prevUnid.size() > 0) && prevUnid.get(0).equals(docNotes.getUniversalID())) {
					final String id = LotusHelperFromDotNet.GetIdFromLotusContact(
													this._settings, docNotes, "GoogleContactId");
					final String selfUri = LotusHelperFromDotNet.GetIdFromLotusContact(
														this._settings, docNotes, "GoogleContactUri");
					if (!DotNet.StringIsNullOrEmpty(id) && !DotNet.StringIsNullOrEmpty(selfUri)) {
						ContactEntry contact = this._batch.GetContact(selfUri);
						if (contact != null && (contact.getDeleted() == null)) {
							String fullName = docNotes.getItemValueString("FullName");
							this._index.AddPair(contact.getId(), unid, contact.getSelfLink().getHref(),
									fullName, replicaId, this.LotusGroupsEngine.GetLotusGroups(fullName, true));
						}
					}
				}
			}
			final LotusContact lotusCont = new LotusContact(docNotes, replicaId, isReadOnly, this._index,
														this._googleGroupsEngine, this._settings, this.LotusGroupsEngine,
														this);
			// Still unindexed after the relink attempt, so the document is created in Google.
			if (!this._index.dotNetIndex.containsValue(docNotes.getUniversalID())) {
				this._sync.CreateNewGoogleDoc(lotusCont);
				return true;
			}
			final String googleId = this._index.GetIdByUnid(docNotes.getUniversalID());
			if (this._unprGoogleContacts.containsKey(googleId)) {
				final GoogleContact googleCont = new GoogleContact(this._unprGoogleContacts.get(googleId), 
										this._index, this._batch, this._googleGroupsEngine, this._localNamesDb, this._settings);
				this._sync.SyncLotusAndGoogle(lotusCont, googleCont);
				return true;
			} else {
				// The counterpart is not in this run's changed set, so the batch fetches it later
				// and syncs it then.
				this._batch.AddInfoToRetrieve(lotusCont, googleId);
				return false;
			}
		} catch (Exception e) {
			 throw new RuntimeException("Doc:" + docNotes.getUniversalID() + " replica:" + replicaId, e);
		}
	}
	
	/**
	 * Works through every index entry. When a main-database document has gone, the index entry is
	 * dropped if the Google contact was deleted. Otherwise the Google contact is removed if it
	 * changed in this run, or queued for retrieval and deletion if it did not. For other
	 * databases, only contacts deleted in Google are handled, by removing the Lotus document or
	 * dropping the entry if that document has gone.
	 */
	private void RemoveLotusAndGoogleContacts(HashMap<Document, String> remLotusDocs) 
			throws NotesException, IOException, ServiceException, AweSyncException, CancelException {
		ArrayList<String> remIds = new ArrayList<String>();
		ArrayList<ContactEntry> remGDocs = new ArrayList<ContactEntry>();
		// Starts from the Google IDs the groups engine already marked for deletion, copied so the
		// engine's list is not changed.
		final ArrayList<String> retrGContactsToDelete = new ArrayList<String>(this.LotusGroupsEngine.ContactIdsToDelete);
		for (Entry<String, String> ind : this._index.dotNetIndex.entrySet()) {
			this._aweSyncMain.CheckCancellation();
			final String replicaId = this._index.LotusReplicaIds.containsKey(ind.getKey()) ? 
										this._index.LotusReplicaIds.get(ind.getKey()) : null;
			if (this.LotusGroupsEngine.IsDbMain(replicaId)) {
				if (!this._allLotusLocalContacts.containsKey(ind.getValue())) {
					if (this._deletedGoogleIds.contains(ind.getKey())) {
						remIds.add(ind.getKey());
					} else {
						if (this._unprGoogleContacts.containsKey(ind.getKey())) {
							if (!remGDocs.contains(this._unprGoogleContacts.get(ind.getKey()))) {
								remGDocs.add(this._unprGoogleContacts.get(ind.getKey()));
							}
						} else {
							if (!retrGContactsToDelete.contains(ind.getKey())) {
								retrGContactsToDelete.add(ind.getKey());
							}
						}
					}
				}
			} else {
				if ((!DotNet.StringIsNullOrEmpty(replicaId)) && 
					this.LotusGroupsEngine.getAllContactDbViews().containsKey(replicaId) &&
					this._deletedGoogleIds.contains(ind.getKey())) {
					Document lotusDoc = this.LotusGroupsEngine.getAllContactDbViews().
									get(replicaId).getKey().getDocumentByUNID(ind.getValue());
					if (lotusDoc != null && (!lotusDoc.isValid() || lotusDoc.isDeleted() || (lotusDoc.getItems() == null))) {
						lotusDoc.recycle();
						lotusDoc = null;
					}
					if (lotusDoc == null) {
						remIds.add(ind.getKey());
					} else {
						remLotusDocs.put(lotusDoc, replicaId);
					}
				}
			}
			
			// The main-database checks above run again here, so remIds can hold an ID twice;
			// remGDocs and retrGContactsToDelete are deduplicated.
			if (!this._allLotusLocalContacts.containsKey(ind.getValue()) 
					&& this.LotusGroupsEngine.IsDbMain(replicaId)) {
				if (this._deletedGoogleIds.contains(ind.getKey())) {
					remIds.add(ind.getKey());
				} else {
					if (this._unprGoogleContacts.containsKey(ind.getKey())) {
						if (!remGDocs.contains(this._unprGoogleContacts.get(ind.getKey()))) {
							remGDocs.add(this._unprGoogleContacts.get(ind.getKey()));
						}
					} else {
						if (!retrGContactsToDelete.contains(ind.getKey())) {
							retrGContactsToDelete.add(ind.getKey());
						}
					}
				}
			}
		}
		// All removals wait until the loop has ended, so the index is not changed while its
		// entries are iterated. Removed Google contacts also leave the changed map, so
		// SyncUnprocessedGoogleContacts does not sync them again.
		for (int n = remGDocs.size() - 1; n >= 0; n--) {
			this._aweSyncMain.CheckCancellation();
			GoogleContact googleContact = new GoogleContact(remGDocs.get(n),
					this._index, this._batch, this._googleGroupsEngine, this._localNamesDb, this._settings);
			if (this._unprGoogleContacts.containsKey(googleContact.Id)) {
				this._unprGoogleContacts.remove(googleContact.Id);
			}
			this._sync.RemoveGoogleDoc(googleContact);
		}		
		for (String id : remIds) {
			// The presence check also skips IDs that appear twice in remIds.
			if (this._index.dotNetIndex.containsKey(id)) {
				this._index.RemoveId(id);
			}
		}

		// Includes the local documents queued by the view scan as well as the ones added above for
		// other databases.
		for (Entry<Document, String> lotusDoc : remLotusDocs.entrySet()) {
			this._aweSyncMain.CheckCancellation();
			final LotusContact remCont = new LotusContact(lotusDoc.getKey(), lotusDoc.getValue(), false, this._index,
					this._googleGroupsEngine, this._settings, this.LotusGroupsEngine, this);					 
			this._sync.RemoveLotusDoc(remCont);
		}
		// A null Lotus contact marks these retrievals as delete-only, and ProcessRetrieve then
		// runs them all together.
		for (String id : retrGContactsToDelete) {
			this._batch.AddInfoToRetrieve(null, id);
		}
		this._batch.ProcessRetrieve();
	}
	
	/**
	 * Callers must still test the result for null and validity, since a bad UNID returns null.
	 */
	public static Document getDocumentByUNID_NoException(Database db, String unid) throws NotesException {
		Document doc = null;

		try {
			doc = db.getDocumentByUNID(unid);
		} catch (NotesException e) {
			// A bad UNID is logged and yields null; any other Notes error is rethrown.
			if (e.id != NotesError.NOTES_ERR_BAD_UNID) {
				throw e;
			} else {
				_log.warn("Bad UNID:  \"" + unid + "\"");
			}
		}

		return doc;
	}
	
	/**
	 * Takes the creation time of a new, never-saved document, so Lotus sync times come from the
	 * Notes clock that also stamps modification times. If Notes fails, the local clock's current
	 * time is returned instead.
	 */
	public Date getDBRelatedTime(Database db) {
		Date ret = new Date();

		try {
			Document tmpDoc = null;
			try {
			    tmpDoc = db.createDocument();
			    ret = tmpDoc.getCreated().toJavaDate();
			} finally {
				if (tmpDoc != null) {
					tmpDoc.recycle();
				}
			}
		} catch (NotesException ne) {
		}

		return ret;
	}
}
