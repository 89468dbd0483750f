/*
 * Wraps one Lotus address-book document as a BaseContact so the sync code can compare it with
 * Google contacts, visit it, update it or remove it. The constructor takes the Google id, self URI
 * and last sync time from the index when the document's universal id is mapped. It then builds the
 * name, email, address, phone, date, person and other parts from the document. Update writes the
 * contact back through a LotusContactCreator. Remove clears group membership and, in the main
 * database only, saves the contact to XML before deleting the document.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Xml.Index.ContactsIndex;

import com.google.gdata.data.DateTime;

import java.util.HashMap;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public class LotusContact extends BaseContact {

    private static Logger _log = Logger.getLogger("mainlogger");
    public final Document LotusDoc;
    public final String LotusFullName;
    public final String ReplicaId;
    private final ContactsIndex _index;
    private final GoogleGroupsEngine _groups;
    private final Settings _settings;
    private final LotusGroupsEngine _lotusGroups;
    private final ContactsEngine _contactsEngine;

    public LotusContact(Document lotusDoc, String replicaId, boolean isReadOnly, ContactsIndex index, GoogleGroupsEngine groups, Settings settings, LotusGroupsEngine lotusGroups, ContactsEngine contactsEngine) throws NotesException {
        LotusDoc = lotusDoc;
        ReplicaId = replicaId;
        IsReadOnly = isReadOnly;
        _index = index;
        _groups = groups;
        _settings = settings;
        _lotusGroups = lotusGroups;
        DocType = DotNet.DocType.Lotus;
        _contactsEngine = contactsEngine;

        Unid = lotusDoc.getUniversalID();
        // Id and SelfUri stay unset for documents the index has never paired with a Google
        // contact.
        if (_index != null && _index.dotNetIndex.containsValue(Unid)) {
            Id = _index.GetIdByUnid(Unid);
            SelfUri = _index.GetSelfUri(Id);
        } //if (_index != null && _index.dotNetIndex.containsValue(Unid))
        Vector<String> fullNameLst = lotusDoc.getItemValue("FullName");
        LotusFullName = fullNameLst.size() <= 0 ? "" : fullNameLst.get(0);
        // The modified time is the later of the group engine's last-modified value and the
        // document's own; for example 10:00 from the engine and 10:05 on the document gives 10:05.
        ModifiedTime = new DateTime(_lotusGroups.GetUserLastModified(LotusFullName, Id, Unid));
        if (ModifiedTime.compareTo(lotusDoc.getLastModified().toJavaDate()) < 0) {
            ModifiedTime = new DateTime(lotusDoc.getLastModified().toJavaDate());
        } //if (ModifiedTime.compareTo(lotusDoc.getLastModified().toJavaDate()) < 0)

        if (_index != null && _index.LotusSyncTimes.containsKey(Unid))
            LastSyncTime = _index.LotusSyncTimes.get(Unid);

        Names = new LotusContactNames(lotusDoc, this, settings);
        Emails = new LotusContactEmails(lotusDoc, _contactsEngine, this);
        PostAddress = new LotusContactPostAddr(lotusDoc, this);
        Phones = new LotusContactPhones(lotusDoc, this);
        Dates = new LotusContactDates(lotusDoc, this);
        Persons = new LotusContactPersons(lotusDoc, this);
        Others = new LotusContactOthers(lotusDoc, _settings, _lotusGroups, this);

        // Runs after all parts are built, because marking the contact as empty depends on their
        // contents.
        MarkEmptyContact(_settings);
    }

    @Override
    protected void Accept(BaseVisitorContacts visitor) {
        // The visitor sees the Lotus-specific object first, and then the base class passes it on
        // for the shared parts.
        visitor.Visit(this);
        super.Accept(visitor);
    }

    @Override
    public boolean Remove() {
        String nm = "";
        try {
            nm = Names.FullName;
            // The fallback name of first plus last name is only used in the error message below.
            if (DotNet.StringIsNullOrEmpty(nm))
                nm = Names.FirstName + " " + Names.LastName;
            boolean isMainDb = _lotusGroups.IsDbMain(ReplicaId);
            HashMap<String, String> categsNull = new HashMap<String, String>();
            // Group membership is updated for every removal, even in a non-main database, where
            // the document itself is kept.
            _lotusGroups.UpdateGroupMembers(LotusFullName, "", new HashMap<String, String>(), categsNull, false);

            if (isMainDb) {
                // In the main database the contact is saved to XML before the document is deleted;
                // the delete is skipped if the handle is already invalid or deleted.
                GoogleHelperFromDotNet.SaveContactToXml(LotusDoc, ReplicaId, _index, _groups, _settings, _lotusGroups, _contactsEngine);
                if (LotusDoc != null && LotusDoc.isValid() && !LotusDoc.isDeleted())
                    LotusDoc.remove(true);
            } //if (isMainDb)
            // Success is signalled by returning true; every failure is logged and rethrown
            // unchecked rather than returned as false.
            return true;
        } //try
        catch (Exception ex) {
            _log.error(String.format(Lang.Err_CantRemoveContact, this.Unid, nm));
            throw new RuntimeException(ex);
        } //catch (Exception ex)
    }

    @Override
    public void Update() {
        String nm = "";
        try {
            nm = Names.FullName;
            if (DotNet.StringIsNullOrEmpty(nm))
                nm = Names.FirstName + " " + Names.LastName;
            // The false flag tells the creator to fill the existing document rather than treat it
            // as new.
            LotusContactCreator creator = new LotusContactCreator(LotusDoc, false, _contactsEngine, _settings, _index);
            this.Accept(creator);
            DotNet.SaveGoogleIdToLotus(_settings, LotusDoc, Id, SelfUri);
            try {
                LotusDoc.save(true, false, true);
            } //try
            catch (lotus.domino.NotesException ex) {
                // A save refused for lack of Author access is only logged, so control still
                // reaches the sync-time update below; any other Notes error is rethrown.
                if (ex.text.contains("since you are not listed as an allowable Author"))
                    _log.error(String.format(Lang.Err_CantSaveContact, nm, ex.getMessage(), ReplicaId));
                else //if (ex.text.contains("since you are not listed as an allowable Author"))
                    throw ex;
            } //catch (lotus.domino.NotesException ex)
            _index.ReplaceLotusSyncTime(Unid, LotusDoc.getLastModified().toJavaDate(), true, true, _lotusGroups.GetLotusGroups(LotusFullName, true));
        } //try
        catch (lotus.domino.NotesException ne) {
            // Notes errors, including the one rethrown from the save, are wrapped without the
            // warning log, which only other exceptions get.
            throw new RuntimeException(ne);
        } //catch (lotus.domino.NotesException ne)
        catch (Exception ex) {
            _log.warn(String.format(Lang.Log_LotusContCantUpdate, this.Unid, nm));
            throw new RuntimeException(ex);
        } //catch (Exception ex)
    }
}
