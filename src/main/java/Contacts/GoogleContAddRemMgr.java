/*
 * Applies contact additions and removals on the Google side. Add turns a Notes contact into a new
 * Google entry by running a GoogleContactCreator visitor over it, tags the entry with the Notes
 * database replica ID and the contact's UNID, and queues an INSERT on the shared batch processor
 * rather than sending it. Remove applies the category filter before delegating to the base
 * removal. Each completed add or delete is counted on the synchronizer.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

class GoogleContAddRemMgr extends BaseContAddRemMgr {

	private static Logger _log = Logger.getLogger("mainlogger");

	private BatchProcessor _batch;
	private GoogleGroupsEngine _groups;
	private Synchronizer _contInfo;
	private Database _lotusDb;
	private LotusGroupsEngine _lotusGroupsEngine;

	public GoogleContAddRemMgr(ContactsIndex index, Settings settings, BatchProcessor batch, GoogleGroupsEngine groups, Synchronizer contInfo, Database lotusDb, LotusGroupsEngine lotusGroupsEngine) {
		super(index, settings);
		_batch = batch;
		_groups = groups;
        _contInfo = contInfo;
		_lotusDb = lotusDb;
		_lotusGroupsEngine = lotusGroupsEngine;
	}

	@Override
	public void Add(BaseContact parLotusContact) throws AweSyncException {
		if(parLotusContact.SkipContactByEmptyName)
		{
			// The log line shows the first e-mail address, if any, followed by the UNID in
			// parentheses.
			_log.debug(String.format(Lang.Log_GoogleContAddRemEmptySkipped, (parLotusContact.Emails.Emails.size()>0 ? (parLotusContact.Emails.Emails.get(0).getValue() + " ") : "") + "(" + parLotusContact.Unid+")"));
			return;
		}
		
		// Only Notes contacts can be added here; any other type is an error.
		LotusContact lotusContact = parLotusContact instanceof LotusContact ? (LotusContact)parLotusContact : null;
		if(lotusContact==null)
			throw new AweSyncException("parLotusContact is not LotusContact");
		if(!BaseContSyncManager.IsCategValidForSync(lotusContact, _settings))
		{
			_log.debug(String.format(Lang.Log_GoogleContAddRemSkippedByCat, lotusContact, lotusContact.Unid));
			return;
		}

		ContactEntry googleContact = new ContactEntry();
	    GoogleContactCreator creator = new GoogleContactCreator(googleContact, true, _batch, lotusContact.Unid, _groups, _settings);
		lotusContact.Accept(creator);
		try {
			// NotesException is checked and Add declares only AweSyncException, so it is rethrown
			// unchecked.
			GoogleHelperFromDotNet.SetLotusUnid(googleContact, "LotusContactUnid", _lotusDb.getReplicaID(), lotusContact.Unid);
		} catch (NotesException ne) {
			throw new RuntimeException(ne);
		}
        _batch.Add(lotusContact, googleContact, BatchOperationType.INSERT, lotusContact.Unid);
		_contInfo.oneContAddedToGoogle();
	}

	@Override
	public void Remove(BaseContact doc) throws AweSyncException {
		// A contact outside the synced categories loses only its index entry; its Google entry is
		// left alone and not counted as deleted.
		if(!BaseContSyncManager.IsCategValidForSync(doc, _settings))
		{
			_index.RemoveId(doc.Id);
			_log.debug(String.format(Lang.Log_GooglContAddRemNotRemByCat, doc, doc.Id));
			return;
		}
		super.Remove(doc);
		_contInfo.oneContDeletedToGoogle();
	}

}
