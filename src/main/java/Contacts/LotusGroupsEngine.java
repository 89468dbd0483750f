/*
 * Builds the Notes side of contact-group syncing on top of the local contacts database and the
 * wider address books. When the groups setting is Groups or Both, the constructor loads every
 * group document into _groups, and later lookups, membership updates and group creation all work
 * on that in-memory list. Extra address-book views and the replica-id map are built lazily and
 * cached. SyncLotusExtraContacts first walks indexed contacts that live outside the local
 * database, then group members found in no local contact. It fills _allLotusExtraContacts and
 * ContactIdsToDelete as it goes.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;
import Utils.Exceptions.CancelException;
import Utils.LotusHelper;

import Xml.Index.ContactsIndex;

import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

class LotusGroupsEngine {
  private static Logger _log = Logger.getLogger("mainlogger");
  public AbstractMap.SimpleEntry<Database, View> LocalContDb;
  private ArrayList<LotusGroupOne> _groups = new ArrayList<LotusGroupOne>();
  private HashMap<String, String> _allLotusLocalContacts;
  private ArrayList<String> _allLotusExtraContacts = new ArrayList<String>();
  private ContactsEngine _contactsEngine;
  private Synchronizer _aweSyncMain;
  private ContactsIndex _index;
  private Settings _settings;

  public LotusGroupsEngine(Database localContDb, HashMap<String, String> allLotusLocalContacts, Synchronizer aweSyncMain, ContactsEngine contactsEngine, ContactsIndex index, Settings settings) throws NotesException, CancelException {
    View peopleView = null;
    // Any failure opening the People view is rethrown unchecked.
    try {
      peopleView = localContDb.getView("People");
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    LocalContDb = new AbstractMap.SimpleEntry<Database, View>(localContDb, peopleView);
    _allLotusLocalContacts = allLotusLocalContacts;
    _contactsEngine = contactsEngine;
    _aweSyncMain = aweSyncMain;
    _index = index;
    _settings = settings;

    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {
      View groupsView = LocalContDb.getKey().getView("Groups");
      try {
        // Auto-update is off while the view is walked, so documents saved during the loop don't
        // shift the traversal. The cancellation check runs once per group.
        groupsView.setAutoUpdate(false);
        for (Document doc = groupsView.getFirstDocument(); doc != null; doc = groupsView.getNextDocument(doc)) {
          _aweSyncMain.CheckCancellation();
          _groups.add(new LotusGroupOne(doc));
        }
        groupsView.setAutoUpdate(true);
      }
      finally {
        // The view is recycled even when cancellation or a Notes error ends the loop.
        if (groupsView != null) {
          groupsView.recycle();
        }
      }
    }
  }

  private java.util.HashMap<String, AbstractMap.SimpleEntry<Database, View>> _allContactDbViews = null;

  /**
   * @return all contact databases with their views, keyed by replica id
   * @throws NotesException
   * @throws AweSyncException
   */
  public java.util.HashMap<String, AbstractMap.SimpleEntry<Database, View>> getAllContactDbViews() throws NotesException, AweSyncException {
    if (_allContactDbViews == null) {
      _allContactDbViews = new java.util.HashMap<String, AbstractMap.SimpleEntry<Database, View>>();
    }
    for (Map.Entry<Database, View> view : GetContactAllViews().entrySet()) {
      if (!_allContactDbViews.containsKey(view.getKey().getReplicaID())) {
        _allContactDbViews.put(view.getKey().getReplicaID(),
                               new AbstractMap.SimpleEntry<Database, View>(view.getKey(), view.getValue()));
      }
    }
    return _allContactDbViews;
  }

  /**
   * @returns all IBM Notes contact views HashMap
   */

  public final HashMap<Database, View> GetContactAllViews() throws AweSyncException {
    java.util.HashMap<Database, View> res = new java.util.HashMap<Database, View>();
    res.put(LocalContDb.getKey(), LocalContDb.getValue());

    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {
      //find from which DBs we must read contacts
      HashMap<Database, View> extraViews = GetContactExtraViews();
      for (Map.Entry<Database, View> extraView : extraViews.entrySet()) {
        res.put(extraView.getKey(), extraView.getValue());
      }
    }
    return res;
  }

  private HashMap<Database, View> _contactExtraViews = null;

  /**
   * @returns all IBM Notes extra contact views HashMap
   */
  public final HashMap<Database, View> GetContactExtraViews() throws AweSyncException {
    if (_contactExtraViews != null) {
      return _contactExtraViews;
    }
    _contactExtraViews = new HashMap<Database, View>();
    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {
      try {
        Vector<Database> dbArr = LotusHelper.getSession("", null).getAddressBooks();
        if (dbArr == null) {
          throw new AweSyncException(
              "Can't get list of IBM Notes address books. \nPlease choose \"Categories\" option for \"Synchronize Google groups with IBM Notes\" field to avoid this error.");
        }
        // Closed books are opened so their replica id and access level can be read. The local
        // database is skipped by replica id, and so is any book where the user has less than
        // reader access.
        for (Database db : dbArr) {
          if (!db.isOpen()) {
            db.open();
          }
          if (!db.getReplicaID().equals(LocalContDb.getKey().getReplicaID()) && db.getCurrentAccessLevel() >= ACL.LEVEL_READER) {
            View view = db.getView("($Users)");
            if (view != null) {
              // The view is refreshed once, when it is first cached.
              view.refresh();
              _contactExtraViews.put(db, view);
            }
          }
        }
      }
      catch (NotesException e) {
        _log.error("Can't get additional contact views", e);
      }
    }

    return _contactExtraViews;
  }

  /**
   * Google contact ids whose extra address book or Notes document can no longer be found. They are
   * collected here for the caller to act on.
   */
  public ArrayList<String> ContactIdsToDelete = new ArrayList<String>();

  public Database GetDbByGoogleContactId(String contactId) throws NotesException, AweSyncException {
    // Returns null when the contact has no stored replica id, or when that database is not among
    // the known contact databases.
    String replicaId = _index.LotusReplicaIds.get(contactId);
    if (replicaId != null && getAllContactDbViews().containsKey(replicaId)) {
      return getAllContactDbViews().get(replicaId).getKey();
    }
    return null;
  }

  /**
   * syncs IBM Notes extra contact entries and marks missing ones for deletion
   */
  public final void SyncLotusExtraContacts(Date prevStartTime, Date prevEndTime) throws NotesException, ServiceException,
      IOException, AweSyncException, CancelException {
    if (_settings.getContGGroups() != Settings.ContactsGroupType.Groups && _settings.getContGGroups() != Settings.ContactsGroupType
        .Both) {
      return;
    }
    //sync indexed contacts stored in extra address books
    java.util.HashMap<String, String> indCopy = new java.util.HashMap<String, String>(_index.dotNetIndex);
    for (Map.Entry<String, String> id : indCopy.entrySet()) {
      _aweSyncMain.CheckCancellation();

      String replicaId = null;
      if (_index.LotusReplicaIds.containsKey(id.getKey())) {
        replicaId = _index.LotusReplicaIds.get(id.getKey());
      }
      if (!DotNet.StringIsNullOrEmpty(replicaId) && !replicaId.equals(LocalContDb.getKey().getReplicaID())) {
        if (!getAllContactDbViews().containsKey(replicaId)) {
          ContactIdsToDelete.add(id.getKey());
          continue;
        }

        Document contDoc = getAllContactDbViews().get(replicaId).getKey().getDocumentByUNID(id.getValue());
        // A missing, invalid, deleted or item-less document marks the Google contact for deletion.
        if (contDoc == null || !contDoc.isValid() || contDoc.isDeleted() || contDoc.getItems() == null) {
          ContactIdsToDelete.add(id.getKey());
          continue;
        }
        Vector<String> fullNameLst = contDoc.getItemValue("FullName");
        String fullName = (fullNameLst != null && fullNameLst.size() > 0) ? fullNameLst.get(0) : "";
        // Recorded upper-cased so the second pass below doesn't handle this person again.
        if (!DotNet.StringIsNullOrEmpty(fullName)) {
          _allLotusExtraContacts.add(fullName.toUpperCase());
        }

        java.util.Date prevSyncTime = (_index.LotusSyncTimes.containsKey(id.getValue()) ? _index.LotusSyncTimes.get(id.getValue()) :
                                       new java.util.Date(0));
        // The effective change time is the later of the document's own modification and any group
        // change found by GetUserLastModified.
        java.util.Date lastModified = GetUserLastModified(fullName, id.getKey(), id.getValue());
        if (contDoc.getLastModified().toJavaDate().compareTo(lastModified) > 0) {
          lastModified = contDoc.getLastModified().toJavaDate();
        }

        // The contact is skipped when it changed no more than 1 s after the previous run ended and
        // either changed before that run started or matches the recorded sync time. Example: with
        // the previous run at 10:00:00 to 10:05:00, a change at 09:59 is skipped. A change at
        // 10:03 is skipped only if 10:03 is the stored sync time. A change at 10:05:02 is synced.
        if (lastModified.compareTo(new java.util.Date(prevEndTime.getTime() + 1000L)) <= 0 &&
            (lastModified.compareTo(prevStartTime) < 0 || DotNet.DatesEqual(lastModified, prevSyncTime))) {
          contDoc.recycle();
          continue;
        }

        // The document is recycled only when SyncLotusContact returns true; otherwise it is left
        // open.
        if (_contactsEngine.SyncLotusContact(contDoc, replicaId, true)) {
          contDoc.recycle();
        }
      }
    }

    //save missed extras
    for (LotusGroupOne group : _groups) {
      for (String fullName : group.Members) {
        _aweSyncMain.CheckCancellation();
        String unUpper = fullName.toUpperCase();
        // Handles group members that match no local contact and no extra contact seen so far.
        // Adding the name first means each name is looked up at most once.
        if (!_allLotusLocalContacts.containsValue(unUpper) && !_allLotusExtraContacts.contains(unUpper)) { //not found
          _allLotusExtraContacts.add(unUpper);
          Map.Entry<Document, String> docExtraContact = FindExtraContact(fullName);
          boolean needDispose = true;
          boolean needSync = false;
          Document docCont = docExtraContact.getKey();
          if (docCont != null) {
            // An indexed contact uses the same time window as above, written as the positive case.
            // A contact not yet in the index is always synced.
            if (_index.dotNetIndex.containsValue(docCont.getUniversalID())) {
              //check last modified
              java.util.Date syncTime = _index.LotusSyncTimes.containsKey(docCont.getUniversalID()) ? _index.LotusSyncTimes.get(docCont.getUniversalID()) :
                  new java.util.Date(0);
              if (docCont.getLastModified().toJavaDate().compareTo(new java.util.Date(prevEndTime.getTime() + 1000L)) > 0 ||
                  (docCont.getLastModified().toJavaDate().compareTo(prevStartTime) >= 0 && !DotNet.DatesEqual(docCont.getLastModified().toJavaDate(), syncTime))) {
                needSync = true;
              }
            }
            else {
              needSync = true;
            }
            if (needSync) {
              if (!_contactsEngine.SyncLotusContact(docExtraContact.getKey(), docExtraContact.getValue(), true)) {
                needDispose = false;
              }
            }
            if (needDispose) {
              docCont.recycle();
            }
          }
        }
      }
    }
  }

  /**
   * Finds extra contact by full name.
   * @param fullName contact full name
   * @return contact document and replica id of its database
   */
  private Map.Entry<Document, String> FindExtraContact(String fullName) throws NotesException, AweSyncException {
    // An empty name gives a pair of nulls, which the caller treats as not found.
    if (DotNet.StringIsNullOrEmpty(fullName)) {
      return new AbstractMap.SimpleEntry<Document, String>(null, null);
    }
    HashMap<Database, View> contactExtraViews = GetContactExtraViews();
    Document contDoc = null;
    String replicaId = null;
    // Looks for an exact key match in the ($Users) views and stops at the first hit. Because the
    // map is a HashMap, which book wins when several hold the name is not fixed.
    for (Map.Entry<Database, View> contactView : contactExtraViews.entrySet()) {
      contDoc = contactView.getValue().getDocumentByKey(fullName, true);
      if (contDoc != null) {
        replicaId = contactView.getKey().getReplicaID();
        break;
      }
    }
    return new AbstractMap.SimpleEntry<Document, String>(contDoc, replicaId);
  }

  /**
   * Finds IBM Notes groups the contact belongs to.
   * @param fullName contact full name
   * @param isUpper whether group names are returned in upper case
   */
  public final TreeMap<String, String> GetLotusGroups(String fullName, boolean isUpper) {
    // The TreeMap returns the groups sorted by name. The result is empty for a blank name or when
    // group mode is off.
    TreeMap<String, String> resGroups = new TreeMap<String, String>();
    if (DotNet.StringIsNullOrEmpty(fullName)) {
      return resGroups;
    }
    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {
      String fullNameUpper = fullName.toUpperCase();
      for (LotusGroupOne group : _groups) {
        String groupName = isUpper ? group.Name.toUpperCase() : group.Name;
        // If two groups share a name (after upper-casing, when isUpper is true), the first one's
        // GroupId is kept.
        if (group.MembersUpper.contains(fullNameUpper) && !resGroups.containsKey(groupName)) {
          resGroups.put(groupName, group.GroupId);
        }
      }
    }
    return resGroups;
  }

  /**
   * @return date then contact was updated in groups (for updating contact in Google)
   */
  public final java.util.Date GetUserLastModified(String fullName, String id, String unid) {
    // default time
    java.util.Date resTime = new java.util.Date(0);
    if (DotNet.StringIsNullOrEmpty(fullName)) {
      return resTime;
    }

    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {

      // Resolves the Google id from the UNID when only the UNID is given.
      if (DotNet.StringIsNullOrEmpty(id) && !DotNet.StringIsNullOrEmpty(unid) && _index.dotNetIndex.containsValue(unid)) {
        id = _index.GetIdByUnid(unid);
      }

      if (!DotNet.StringIsNullOrEmpty(id) && _index.LotusGroups.containsKey(id)) {
        TreeMap<String, String> currGroups = GetLotusGroups(fullName, true);
        AbstractMap<String, String> prevGroups = _index.LotusGroups.get(id);
        // Leaving a group leaves no group document carrying a time, so a previously indexed group
        // missing from the current set is dated to now.
        for (AbstractMap.Entry<String, String> prevGroup : prevGroups.entrySet()) {
          if (!DotNet.StringIsNullOrEmpty(prevGroup.getKey()) && !currGroups.containsKey(prevGroup.getKey())) {
            resTime = new java.util.Date(System.currentTimeMillis());
            break;
          }
        }
      }

      String fullNameUpper = fullName.toUpperCase();
      // The result is the latest LastModified among the groups that list the person, if that is
      // later than the time so far.
      for (LotusGroupOne group : _groups) {
        if (group.MembersUpper.contains(fullNameUpper) && group.LastModified.compareTo(resTime) > 0) {
          resTime = group.LastModified;
        }
      }
    }

    return resTime;
  }

  public final void UpdateGroupMembers(String fullName, String unid,
                                 AbstractMap<String, String> groupNames, HashMap<String, String> categs,
                                 boolean moveAllToGroups) throws NotesException {
    // Starts at the epoch. AddMembers pushes it forward to the latest group save, and it ends up
    // as the stored sync time.
    java.util.Date updateTime = new java.util.Date(0); //min time
    if (DotNet.StringIsNullOrEmpty(fullName)) {
      return;
    }

    //update membership of existing IBM Notes groups
    HashMap<String, String> usedGroups = new HashMap<String, String>();
    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || _settings.getContGGroups() == Settings.ContactsGroupType.Both) {
      // Requested group names are de-duplicated ignoring case. The first spelling and its id win.
      HashMap<String, Map.Entry<String, String>> groupNamesUpper = new HashMap<String, Map.Entry<String, String>>();
      for (Map.Entry<String, String> groupName : groupNames.entrySet()) {
        String groupUpper = groupName.getKey().toUpperCase();
        if (!groupNamesUpper.containsKey(groupUpper)) {
          groupNamesUpper.put(groupUpper, new AbstractMap.SimpleEntry<String, String>(groupName.getKey(), groupName.getValue()));
        }
      }

      String userNameUpper = fullName.toUpperCase();
      // For each existing group: if it is requested, the person is added unless already a member,
      // and it is recorded under the requested spelling. If it is not requested, the person is
      // removed. Removals don't move updateTime.
      for (LotusGroupOne lotusGroup : _groups) {
        String groupNameUpper = lotusGroup.Name.toUpperCase();
        if (groupNamesUpper.containsKey(groupNameUpper)) {
          if (!usedGroups.containsKey(groupNamesUpper.get(groupNameUpper).getKey())) {
            usedGroups.put(groupNamesUpper.get(groupNameUpper).getKey(), groupNamesUpper.get(groupNameUpper).getValue());
          }
          if (!lotusGroup.MembersUpper.contains(userNameUpper)) {
            ArrayList<String> ar = new ArrayList<String>();
            ar.add(fullName);
            lotusGroup.AddMembers(ar, updateTime);

          }
        }
        else {
          if (lotusGroup.MembersUpper.contains(userNameUpper)) {
            lotusGroup.RemoveMember(fullName);
          }
        }
      }
    }

    // check if some groups missed
    HashMap<String, String> missingGroups = new HashMap<String, String>(groupNames);
    for (Map.Entry<String, String> group : usedGroups.entrySet()) {
      if (missingGroups.containsKey(group.getKey())) {
        missingGroups.remove(group.getKey());
      }
    }

    //create missing groups with this contact as member
    if (_settings.getContGGroups() == Settings.ContactsGroupType.Groups || (_settings.getContGGroups() == Settings.ContactsGroupType.Both && moveAllToGroups)) {
      for (Map.Entry<String, String> missingGroup : missingGroups.entrySet()) {
        // Each creation gets its own copy, so save times of new groups do not move updateTime.
        java.util.Date updateTimeCopy = (java.util.Date)updateTime.clone();
        CreateLotusGroup(missingGroup.getKey(), missingGroup.getValue(), new ArrayList<String>(Arrays.asList(fullName)), updateTimeCopy);
      }
    }
    else {
      categs.putAll(missingGroups); //just add "missed" groups to categories
    }

    //replace sync time for item
    if (!DotNet.StringIsNullOrEmpty(unid) && _index.dotNetIndex.containsValue(unid)) {
      // The current upper-cased group set is stored with the sync time, and it already includes
      // any groups just created. GetUserLastModified later compares against this set to spot
      // groups the person left.
      _index.ReplaceLotusSyncTime(unid, updateTime, true, true, GetLotusGroups(fullName, true));
    }
  }

  private void CreateLotusGroup(String groupName, String groupId, ArrayList<String> userFullNames, java.util.Date updateTime) throws NotesException {
    // The new document is written to the database only by the save inside AddMembers below.
    Document groupDoc = LocalContDb.getKey().createDocument();
    groupDoc.replaceItemValue("Form", "Group");
    groupDoc.replaceItemValue("GroupTitle", "0");
    groupDoc.replaceItemValue("GroupType", "0");
    groupDoc.replaceItemValue("ListName", groupName);
    groupDoc.replaceItemValue("ListNameId", groupId);
    groupDoc.replaceItemValue("$ConflictAction", "1");
    groupDoc.replaceItemValue("ListDescription", Lang.Log_LotGrEngCreatedByAs);
    groupDoc.replaceItemValue("Type", "Group");

    //security
    Item it = groupDoc.replaceItemValue("DocumentAccess", "[GroupModifier]");
    it.setAuthors(true);
    it = groupDoc.replaceItemValue("ListOwner", LotusHelper.getSession("", null).getUserName());
    it.setAuthors(true);

    it = groupDoc.replaceItemValue("LocalAdmin", LotusHelper.getSession("", null).getUserName());
    it.setAuthors(true);

    LotusGroupOne lotusGroup = new LotusGroupOne(groupDoc);
    // Appended to _groups so later lookups in this run see the new group.
    _groups.add(lotusGroup);
    lotusGroup.AddMembers(userFullNames, updateTime);

  }

  public final boolean IsDbMain(String replicaId) throws NotesException {
    // A blank replica id is treated as the local database.
    if (DotNet.StringIsNullOrEmpty(replicaId)) {
      return true;
    }
    return replicaId.equals(LocalContDb.getKey().getReplicaID());
  }

  /**
   * Unlike GetLotusGroups, this ignores the groups setting, keeps the original letter case of
   * group names and returns them in no set order.
   */
  public final HashMap<String, String> FindTiedGroups(String fullName) {
    HashMap<String, String> resGroups = new HashMap<String, String>();
    if (DotNet.StringIsNullOrEmpty(fullName)) {
      return resGroups;
    }

    String fullNameUpper = fullName.toUpperCase();
    for (LotusGroupOne groupOne : _groups) {
      if (groupOne.MembersUpper.contains(fullNameUpper) && !resGroups.containsKey(groupOne.Name)) {
        resGroups.put(groupOne.Name, groupOne.GroupId);
      }
    }

    return resGroups;
  }

}
