package Contacts;

import Syncronization.Settings.Settings;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.UserDefinedField;

import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Wraps one Google ContactEntry as a BaseContact. The constructor repairs user-defined field keys,
 * looks up the matching Notes UNID and last sync time in the contacts index, and splits the entry
 * into name, e-mail, address, phone, date, person and other parts. Update writes the parts back
 * through a GoogleContactCreator and queues an UPDATE. Remove queues a DELETE. Both go through the
 * shared batch processor.
 */
public class GoogleContact extends BaseContact{

	private static Logger _log = Logger.getLogger("mainlogger");

	public ContactEntry GoogleDoc;
	private ContactsIndex _index;
	private BatchProcessor _batch;
	private GoogleGroupsEngine _groups;
	private Database _localNamesDb;
	private Settings _settings;
	
	public GoogleContact(ContactEntry googleDoc, ContactsIndex index, BatchProcessor batch, GoogleGroupsEngine groups, Database localNamesDb, Settings settings)
	{
		GoogleDoc = googleDoc;
		_index = index;
		_batch = batch;
		_groups = groups;
		DocType = DotNet.DocType.Google;
		_localNamesDb = localNamesDb;
		_settings = settings;

		// Keys must be non-empty and unique before the parts below read the fields.
		FixUserDefinedFields(googleDoc); //Some imported contacts may not include user defined filds
		
	    Id = googleDoc.getId();
	    // The UNID is known only for entries already recorded in the index; new Google entries
	    // keep the base default.
	    if(_index.dotNetIndex.containsKey(Id))
	    {
	        Unid = _index.dotNetIndex.get(Id);
	    }
	    SelfUri = googleDoc.getSelfLink().getHref();
	    // ModifiedTime only moves forward; an update time older than the current value leaves it
	    // unchanged.
	    if(googleDoc.getUpdated().compareTo(ModifiedTime)>0)
	    {
	    	ModifiedTime = googleDoc.getUpdated();
	    }
	    if(_index.GoogleSyncTimes.containsKey(Id))
	    {
	        LastSyncTime = _index.GoogleSyncTimes.get(Id);
	    }
	    
        this.Names = new GoogleContactNames(googleDoc, this, _settings);
        this.Emails = new GoogleContactEmails(googleDoc, this);
        this.PostAddress = new GoogleContactPostAddr(googleDoc, this);
        this.Phones = new GoogleContactPhones(googleDoc, this);
        this.Dates = new GoogleContactDates(googleDoc, this);
        this.Persons = new GoogleContactPersons(googleDoc, this);
        this.Others = new GoogleContactOthers(googleDoc, _batch, _groups, ModifiedTime, this);
        // Runs after every part is built, since the empty check uses them.
        MarkEmptyContact(_settings);
	}

	/**
	 * Gives every user-defined field with a null or empty key, or a key already seen, a generated
	 * key "UserField_N", and skips null fields. The first pass collects all valid keys, so
	 * generated keys avoid later ones too. Example: keys "a", "", "a", "UserField_1" keep "a" and
	 * "UserField_1"; the empty key becomes "UserField_2" and the second "a" becomes "UserField_3".
	 */
	private static void FixUserDefinedFields(ContactEntry googleDoc)//Some imported contacts may not include user defined filds (or there can be null entries and empty keys!!)
	{
		if(googleDoc==null || googleDoc.getUserDefinedFields()==null)
			return;

		HashMap<String, UserDefinedField> existing = new HashMap<String, UserDefinedField>();
		ArrayList<UserDefinedField> toFix = new ArrayList<UserDefinedField>();

		for (UserDefinedField field : googleDoc.getUserDefinedFields()) {
			if(field!=null && !DotNet.StringIsNullOrEmpty(field.getKey()) && !existing.containsKey(field.getKey()))
				existing.put(field.getKey(), field);
			else if(field!=null)
				toFix.add(field);
		}

		long fldNum = 0;
		for (UserDefinedField field : toFix) {
			String key;
			do{
				fldNum++;
				key = "UserField_" + fldNum;
			}while(existing.containsKey(key));
			field.setKey(key);
			existing.put(field.getKey(), field);
		}
	}

	@Override
	protected void Accept(BaseVisitorContacts visitor)
	{
		// The visitor sees the whole contact first; the base call then visits each part.
		visitor.Visit(this);
		super.Accept(visitor);
	}

	/**
	 * Remove the document. This method doesn't update remove document entry in index (caller should do)
	 */
	@Override
	public boolean Remove() throws AweSyncException {
		// A copy of the entry is written out as XML before the delete is queued.
		GoogleHelperFromDotNet.SaveContactToXml(GoogleDoc);
		_batch.Add(null, GoogleDoc, BatchOperationType.DELETE, Unid);
		return true;
	}

	@Override
	public void Update()
	{
		try {
			// The Notes link is written before the visitor so the queued update carries it.
			GoogleHelperFromDotNet.SetLotusUnid(GoogleDoc, "LotusContactUnid", _localNamesDb.getReplicaID(), Unid);
		} catch (NotesException ne) {
			throw new RuntimeException(ne);
		}
		// Passing false marks the entry as existing, so the visitor edits it in place.
		GoogleContactCreator creator = new GoogleContactCreator(GoogleDoc, false, _batch, Unid, _groups, _settings);
		Accept(creator);
		_batch.Add(null, GoogleDoc, BatchOperationType.UPDATE, Unid);
    }

    public int compareTo(Object o) {
        return 0;
    }
}
