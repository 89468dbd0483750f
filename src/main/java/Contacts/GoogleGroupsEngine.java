package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactsIndex;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Caches the account's contact groups by name and by id, maps memberships to group names, and
 * queues groups for deletion once contacts leave them.
 */
public class GoogleGroupsEngine {

	private static Logger _log = Logger.getLogger("mainlogger");


	private Synchronizer _aweSyncMain;
	/**
	 * Group name to entry. When two groups share a name, the first one loaded wins.
	 */
	private final HashMap<String, ContactGroupEntry> _groups = new HashMap<String, ContactGroupEntry>();
	/**
	 * Group id to (name, updated time). Membership hrefs are resolved through this map.
	 */
	private final HashMap<String, AbstractMap.Entry<String, DateTime>> _groupsIds = new HashMap<String, AbstractMap.Entry<String, DateTime>>();
	/**
	 * Ids of the "Contacts" system group. These memberships are never dropped as unknown.
	 */
	private final ArrayList<String> _myContactsGroups = new ArrayList<String>();
	private ContactsIndex _index;
	private LotusGroupsEngine _lotusGroupsEngine;
	private URL feedUrl;
	private ContactsService gcService;
	private Settings _settings;
	/**
	 * Id to name of groups that a contact left. DeleteEmptyGroups deletes the ones no contact
	 * still uses.
	 */
	private HashMap<String, String> _groupsToDel = new HashMap<String, String>();



	public GoogleGroupsEngine(Synchronizer aweSyncMain, ContactsService gcService, Settings settings, ContactsIndex index, LotusGroupsEngine lotusGroupsEngine)
	{
		this._aweSyncMain = aweSyncMain;
		this._settings = settings;
		this._index = index;
		this._lotusGroupsEngine = lotusGroupsEngine;

		this.gcService = gcService;
		try
		{
			// Groups are loaded once. Afterwards only groups made by CreateGroupByName are added.
			// Any failure is rethrown unchecked.
			ContactGroupFeed groups = gcService.getFeed(_settings.getFeedURL("https://www.google.com/m8/feeds/groups/%s/full"),	ContactGroupFeed.class);
			this.feedUrl = new URL(groups.getLink("http://schemas.google.com/g/2005#feed", null).getHref());
			// The groups of every feed page are gathered into the first.
			GoogleHelperFromDotNet.AddNextPages(gcService, groups, ContactGroupFeed.class);

			for (ContactGroupEntry grp : groups.getEntries())
			{
				String grpName = "";
				if (!grp.hasSystemGroup())
					grpName = grp.getTitle().getPlainText();
				else
				{
					if (grp.getSystemGroup().getId().equals("Contacts"))
						_myContactsGroups.add(grp.getId());
					// A system group whose id has no name in Settings stays empty and is skipped.
					grpName = Settings.GetGoogleSystGroupNameById(grp.getId());
				}

				// A later group with a duplicate name is indexed neither by name nor by id.
				if (!DotNet.StringIsNullOrEmpty(grpName) && !_groups.containsKey(grpName))
				{
					_groups.put(grpName, grp);
					if (!_groupsIds.containsKey(grp.getId()))
						_groupsIds.put(grp.getId(), new AbstractMap.SimpleEntry<String, DateTime>(grpName, grp.getUpdated()));
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns group name to href for known, non-deleted memberships. Unknown or deleted
	 * memberships, except My Contacts, are removed from the passed list. A null list gives an
	 * empty map.
	 */
	public final HashMap<String, String> GetGroups(List<GroupMembershipInfo> memberships, DateTime lastModified)
	{
		HashMap<String, String> resGroups = new HashMap<String, String>();
		if (memberships == null)
			return resGroups;

		// Removals are applied after the loop, because removing while iterating would throw
		// ConcurrentModificationException.
		ArrayList<GroupMembershipInfo> remGroups = new ArrayList<GroupMembershipInfo>();
		for (GroupMembershipInfo group : memberships)
		{
			if (_groupsIds.containsKey(group.getHref()) && !group.getDeleted())
			{
				resGroups.put(_groupsIds.get(group.getHref()).getKey(), group.getHref());
				if (_groupsIds.get(group.getHref()).getValue().compareTo(lastModified) > 0)
				{
					// lastModified is updated in place, including its time zone shift, so the
					// caller sees it.
					lastModified.setValue(_groupsIds.get(group.getHref()).getValue().getValue());
					lastModified.setTzShift(_groupsIds.get(group.getHref()).getValue().getTzShift());
				}
			}
			else
			{
				if (!_myContactsGroups.contains(group.getHref()))
					remGroups.add(group);
			}
		}
		// Remove unknown groups from the parent groups list (memberships list)
		for (GroupMembershipInfo remGroup : remGroups)
			memberships.remove(remGroup);
		return resGroups;
	}

	/**
	 * Deletes queued groups that no contact uses any more. Errors are only logged.
	 */
	public final void DeleteEmptyGroups()
	{
		try
		{
			if ((_groupsToDel.size() <= 0))
				return;

			ArrayList<String> usedGroups = new ArrayList<String>();

			// Prepare list of needed ids
			ContactFeed f = gcService.getFeed(_settings.getFeedURL("https://www.google.com/m8/feeds/contacts/%s/full"), ContactFeed.class);
			// Group usage is taken from the entries of every feed page, gathered into the first.
			GoogleHelperFromDotNet.AddNextPages(gcService, f, ContactFeed.class);
			for (ContactEntry contact : f.getEntries())
			{
				for (GroupMembershipInfo group : contact.getGroupMembershipInfos())
				{
					if (!group.getDeleted())
					{
						if (!usedGroups.contains(group.getHref()))
							usedGroups.add(group.getHref());
					}
				}
			}

			for (Map.Entry<String, String> group : this._groupsToDel.entrySet())
			{
				// "*" as the ETag makes the delete run whatever the group's current version.
				if (!usedGroups.contains(group.getKey()))
					gcService.delete(new URL(group.getKey()), "*");
			}
		}
		catch(Exception ex)
		{
			_log.warn("Error in GoogleGroupsEngine.DeleteEmptyGroups: ", ex);
		}
	}

	/**
	 * Upper-cases keys for case-insensitive comparison. When keys differ only in case, the first
	 * in iteration order wins.
	 */
	private static HashMap<String, String> ListToUpper(AbstractMap<String, String> inList)
	{
		HashMap<String, String> res = new HashMap<String, String>();
		for (Map.Entry<String, String> pair : inList.entrySet())
		{
			String upper = pair.getKey().toUpperCase();
			if (!res.containsKey(upper))
				res.put(upper, pair.getValue());
		}
		return res;
	}

	/**
	 * Equal only when the sizes match and every entry is found in the other map, checked in both
	 * directions.
	 */
	private static boolean AreListsEqual(AbstractMap<String, String> list1, AbstractMap<String, String> list2, Settings settings)
	{
		if (list1.size() != list2.size())
			return false;

		for (Map.Entry<String, String> s : list1.entrySet())
		{
			if (!DictContainsGroup(s, list2, settings))
				return false;
		}

		// Check the other way too
		for (Map.Entry<String, String> s : list2.entrySet())
		{
			if (!DictContainsGroup(s, list1, settings))
				return false;
		}
		return true;
	}

	private static boolean DictContainsGroup(Map.Entry<String, String> group, AbstractMap<String, String> otherGroups, Settings settings)
	{
		// A system group (an id with a name in Settings) is matched by id. Any other group is
		// matched by its name key.
		if (DotNet.StringIsNullOrEmpty(group.getValue()) || DotNet.StringIsNullOrEmpty(Settings.GetGoogleSystGroupNameById(group.getValue())))
			return otherGroups.containsKey(group.getKey());
		else
			return otherGroups.containsValue(group.getValue());
	}

	/// <summary>
	/// Checks membership of Lotus contact in groups has been changed on the Lotus side or not.
	/// If yes, we should update Google Cont too and back.
	/// </summary>
	/// <param name="lotusCont">Lotus contact</param>
	/// <param name="googleCont">Google contact</param>
	public final boolean NeedChangeLotusGroups(LotusContact lotusCont, GoogleContact googleCont) throws NotesException
	{
		// If we do not allow to work with groups - just do nothing
		if ((_settings.getContGGroups() != Settings.ContactsGroupType.Groups) && (_settings.getContGGroups() != Settings.ContactsGroupType.Both))
			return false;

		// Only read-only Lotus contacts are checked here
		if (!lotusCont.IsReadOnly)
			return false;

		// We should update Google contact
		if (lotusCont.ModifiedTime.getValue() > googleCont.ModifiedTime.getValue())
			return false;

		// Get list of groups of Lotus contact from Index for compare it with real list
		// Also each stored group should be in a real list and for it count of them should be equal
		AbstractMap<String, String> indexGroups = _index.LotusGroups.containsKey(googleCont.Id) ? ListToUpper(_index.LotusGroups.get(googleCont.Id)): new TreeMap<String, String>();

		// List of REAL Lotus groups
		AbstractMap<String, String> lotusGroups = ListToUpper(_lotusGroupsEngine.GetLotusGroups(lotusCont.LotusFullName, true));

		// If anybody change Lotus groups - we should update Google Cont
		if (!AreListsEqual(lotusGroups, indexGroups, _settings))
			return false;


		DateTime dt = new DateTime(0L);
		// This call may also remove unknown memberships from the Google contact. dt is not used
		// afterwards.
		HashMap<String, String> googleGroups = this.GetGroups(googleCont.GoogleDoc.getGroupMembershipInfos(), dt);
		HashMap<String, String> googleGroupsUpper = ListToUpper(googleGroups);

		// If Google groups of a Contact are equal to previously synchronized groups Google -> Lotus
		if (AreListsEqual(lotusGroups, googleGroupsUpper, _settings))
			return false;

		// We should pass null to Categories as we do not change categories
		HashMap<String, String> categs = null;
		// Reached only when the Lotus groups still match the index but differ from Google's, so
		// Google's groups are written to Lotus.
		_lotusGroupsEngine.UpdateGroupMembers(lotusCont.LotusFullName, lotusCont.Unid, googleGroups, categs, true);

		// Now lotsuCont doc updated and we need receive the latest list of groups from it
		lotusCont.Others.Groups = _lotusGroupsEngine.GetLotusGroups(lotusCont.LotusFullName, false);

		return true;
	}

	public final void FindUnprocessedContacts(ContactsIndex index, ContactsEngine contactEngine)
	{
		// With no stored Google sync time, every group counts as updated.
		Date lastSyncTime = _settings.ContSyncTimes.containsKey(DotNet.DocType.Google) ? _settings.ContSyncTimes.get(DotNet.DocType.Google).getValue() : new Date(0L);
		for (Map.Entry<String, ContactGroupEntry> group : _groups.entrySet())
		{
			// Only groups updated more than one second after the last sync are scanned. E.g. with
			// a sync at 10:00:00.000, a group updated at 10:00:00.800 is skipped.
			if (group.getValue().getUpdated().compareTo(new Date(lastSyncTime.getTime() + 1000L)) > 0)
			{
				// Make filter by updated group
				ContactQuery query = new ContactQuery(contactEngine.feedUrl);
				query.setStringCustomParameter("group", group.getValue().getId());

				// List of contacts from Google
				ContactFeed f = null;
				// Three attempts, each reading every page. The third failure is rethrown, so f is set
				// after the loop.
				for(int n = 0; n<3; n++)
				{
					try
					{
						f = gcService.query(query, ContactFeed.class);
						// The members of every feed page are gathered into the first.
						GoogleHelperFromDotNet.AddNextPages(gcService, f, ContactFeed.class);
                        break;
					}
					catch (Exception ex)
					{
						_log.debug(String.format(Lang.Log_GroupsEngCantConnectGoogle, n + 1, ex.getMessage() +
								(ex.getCause() != null ? ", Cause: " + ex.getCause().getMessage() : "")), ex);
						if (n < 2)
							continue;
						else
							throw new RuntimeException(ex);
					}
				}

				for (ContactEntry contact : f.getEntries())
				{
					if (contact.getDeleted() == null)
					{
						// A contact older than its group takes the group's update time, so the
						// membership change is picked up as a change.
						if (group.getValue().getUpdated().compareTo(contact.getUpdated()) > 0)
						{
							contact.setUpdated(group.getValue().getUpdated());
						}
						contactEngine.AddUnprocessedContact(contact);
					}
				}
			}
		}
	}

	/**
	 * Aligns the contact's memberships with groups (name to id). System groups known by id are set
	 * directly, other groups go by name and are created when missing. Groups the contact leaves
	 * are queued for DeleteEmptyGroups.
	 */
	public final void SetGroups(ContactEntry contact, AbstractMap<String, String> groups) throws IOException, ServiceException
	{
		// Exit if this type of user does not have groups
		if (contact.getGroupMembershipInfos() == null)
			return;

		// We need to delete deleted groups explicitly
		ArrayList<GroupMembershipInfo> remGroups = new ArrayList<GroupMembershipInfo>();
		// Deleted memberships are removed first, so GetGroups and the final list see only live
		// ones.
		for (GroupMembershipInfo grp: contact.getGroupMembershipInfos())
		{
			if (grp.getDeleted())
				remGroups.add(grp);
		}
		for (GroupMembershipInfo grp: remGroups)
			contact.getGroupMembershipInfos().remove(grp);

		// Get list of previous groups
		DateTime lastModified = new DateTime(0L);
        HashMap<String, String> prevGroups = this.GetGroups(contact.getGroupMembershipInfos(), lastModified);

		// Check if we need to add groups
		ArrayList<String> newGroups = new ArrayList<String>();
		ArrayList<String> delGroups = new ArrayList<String>();

		for (Map.Entry<String, String> grp : groups.entrySet())
		{
			if (!DotNet.StringIsNullOrEmpty(grp.getValue()) && _groupsIds.containsKey(grp.getValue()) &&
					!DotNet.StringIsNullOrEmpty(Settings.GetGoogleSystGroupNameById(grp.getValue())))
			{
				// Skipped when the contact already holds this id, so no duplicate membership is
				// added.
				if (!prevGroups.containsValue(grp.getValue()))
				{
					GroupMembershipInfo membership = new GroupMembershipInfo();
					membership.setHref(grp.getValue());
					contact.addGroupMembershipInfo(membership);
				}
			}
			else
			{
				if(!DotNet.StringIsNullOrEmpty(grp.getKey()) && !prevGroups.containsKey(grp.getKey()))
					newGroups.add(grp.getKey());
			}
		}

		// Check if we need to delete any group
		for (Map.Entry<String, String> grp : prevGroups.entrySet())
		{
			// System groups are compared by id, other groups by name
			if (!DotNet.StringIsNullOrEmpty(grp.getValue()) && !DotNet.StringIsNullOrEmpty(Settings.GetGoogleSystGroupNameById(grp.getValue())))
			{
				if (!groups.containsValue(grp.getValue()))
					delGroups.add(grp.getValue());
			}
			else
				if (!groups.containsKey(grp.getKey()))
					delGroups.add(grp.getKey());
		}

		// Create new groups
		for (String grp: newGroups)
		{
			String groupId = null;
			if (_groups.containsKey(grp))
				groupId = _groups.get(grp).getId();
			else
				groupId = this.CreateGroupByName(grp);

			// If group does not created
			if (!DotNet.StringIsNullOrEmpty(groupId))
			{
				GroupMembershipInfo membership = new GroupMembershipInfo();
				membership.setHref(groupId);
				contact.addGroupMembershipInfo(membership);
			}
		}

		// To delete all empty groups in the End of a Process
		for (String grp: delGroups)
		{
			String groupId = null;
			if (_groups.containsKey(grp))
			{
				groupId = _groups.get(grp).getId();
				// Only groups found by name are queued. Ids passed for system groups are never
				// deleted.
				if (!_groupsToDel.containsKey(groupId))
					_groupsToDel.put(groupId, grp);
			}
			else
				groupId = grp;

			if (_groupsIds.containsKey(groupId))
			{
				GroupMembershipInfo delGroup = null;
				// If the id appears twice, only the last match is removed.
				for(GroupMembershipInfo memb: contact.getGroupMembershipInfos())
				{
					if(groupId.equals(memb.getHref()))
						delGroup = memb;
				}
				if(delGroup != null)
					contact.getGroupMembershipInfos().remove(delGroup);
			}
		}

		// Runs last, so a My Contacts membership removed above is added back when the setting is
		// on.
		AddMyContactsGroup(contact.getGroupMembershipInfos());
	}

	/**
	 * Returns the id of an existing group or a newly inserted one, and null for a blank name. A
	 * new group is tagged with an extended property and added to both caches.
	 */
	private String CreateGroupByName(String groupName) throws IOException, ServiceException
	{
		if (DotNet.StringIsNullOrEmpty(groupName) || DotNet.StringIsNullOrEmpty(groupName.trim()))
			return null;

		if (_groups.containsKey(groupName))
			return _groups.get(groupName).getId();


		ContactGroupEntry groupEntry = new ContactGroupEntry();
		groupEntry.setTitle(new PlainTextConstruct(groupName));
		GoogleHelperFromDotNet.SetExtendedProperty(groupEntry, "CreatedByAwesync", "Yes");

		ContactGroupEntry resGroup = gcService.insert(feedUrl, groupEntry);
		// Cached under the title the server returns, which later name lookups use.
		_groups.put(resGroup.getTitle().getPlainText(), resGroup);
		_groupsIds.put(resGroup.getId(), new AbstractMap.SimpleEntry<String, DateTime>(resGroup.getTitle().getPlainText(), resGroup.getUpdated()));
		return resGroup.getId();
	}

	/**
	 * When the setting is on, adds each My Contacts group that the list lacks.
	 */
	private void AddMyContactsGroup(List<GroupMembershipInfo> memberships)
	{
		if (!_settings.getContMoveToMyCont())
			return;

		ArrayList<String> existGroups = new ArrayList<String>();
		for (GroupMembershipInfo memb : memberships)
		{
			if (_myContactsGroups.contains(memb.getHref()))
				existGroups.add(memb.getHref());
		}
		for (String href : _myContactsGroups)
		{
			if (!existGroups.contains(href))
			{
				GroupMembershipInfo membership = new GroupMembershipInfo();
				membership.setHref(href);
				memberships.add(membership);
			}
		}
	}

}
