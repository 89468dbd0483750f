package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import java.util.ArrayList;
import java.util.Map;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Copies one contact onto its counterpart and counts the update by destination.
 */
class BaseContSyncManager
{
    private static Logger _log = Logger.getLogger("mainlogger");

    protected ContactsIndex _index;
    protected Settings _settings;
    protected Synchronizer _contInfo;
    protected LotusGroupsEngine _lotusGroupsEngine;
    protected GoogleGroupsEngine _googleGroupsEngine;
    protected BatchProcessor _batch;

    public BaseContSyncManager(ContactsIndex index, Settings settings, Synchronizer contInfo, LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine, BatchProcessor batch)
    {
        _index = index;
        _settings = settings;
        _contInfo = contInfo;
        _lotusGroupsEngine = lotusGroupsEngine;
        _googleGroupsEngine = googleGroupsEngine;
        _batch = batch;
    }

    /**
     * Always throws here, so it is usable only where a subclass overrides it.
     */
    public void Sync(BaseContact src, BaseContact dest) throws AweSyncException, NotesException
    {
        throw new RuntimeException("Not available");
    }

    public final void SyncMain(BaseContact src, BaseContact dest, boolean isTwoWayMode)
    {
        // The log shows the first email, or "-no email-" when the contact has none.
        if (src.SkipContactByEmptyName)
        {
            _log.debug(String.format(Lang.Log_BaseContSyncManEmptySkip, src.Emails.Emails.size() > 0 ? src.Emails.Emails.get(0).getValue() : "-no email-", src.Unid, src.Id));
            return;
        }

        // Checking whether the categories of contact correspond to selected for sync in settings
        if (!BaseContSyncManager.IsCategValidForSync(src, _settings) && !BaseContSyncManager.IsCategValidForSync(dest, _settings))
        {
            // Reached only when neither side passes the category check; one matching side is
            // enough to sync.
            _log.debug(String.format(Lang.Log_BaseContSyncManSkipByCat, src, src.Unid != null ? src.Unid : src.Id));
            return;
        }

        // Copies the source contact's fields into the destination contact
        ContactsUpdater updater = new ContactsUpdater(dest);
        // Update
        src.Accept(updater);
        // save to cloud / Lotus
        dest.Update();
        // The update has already been saved, so a NotSet type only logs a warning and is not
        // counted.
        if (dest.DocType == DotNet.DocType.Google)
            _contInfo.oneContUpdatedToGoogle();
        else if (dest.DocType == DotNet.DocType.Lotus)
            _contInfo.oneContUpdatedToLotus();
        else
            _log.warn(String.format(Lang.Log_BaseContSyncManUndefDocType, src.Unid));
    }

    /**
     * Returns true at once when all categories are synced. Otherwise it may add the contact's
     * unseen group names to the settings' category list, and also to the selected list when new
     * categories are synced automatically.
     */
    public static boolean IsCategValidForSync(BaseContact contact, Settings settings)
    {
        if (!settings.getContCategSyncAll())
        {
            boolean canSync = false;

            // A contact with no groups syncs only when syncing uncategorised contacts is enabled.
            if (contact.Others.Groups.size() <= 0)
            {
                if (settings.getContCategsSyncEmpty())
                    canSync = true;
            }
            else
            {
                // Lower-cased copies make every group-name comparison case-insensitive.
                ArrayList<String> allGroups = new ArrayList<>();
                for (String categ : settings.getContCategs())
                    allGroups.add(categ.toLowerCase());

                ArrayList<String> selGroups = new ArrayList<>();
                for (String categ : settings.getContCategsSelected())
                    selGroups.add(categ.toLowerCase());

                // The contact is synced if at least one of its groups is selected in the settings
                for (Map.Entry<String, String> group : contact.Others.Groups.entrySet())
                {
                    // Values that map to a Google system group are matched by that group's name
                    // against the selected system groups; all other groups are matched by name.
                    if (!DotNet.StringIsNullOrEmpty(group.getValue()) && !DotNet.StringIsNullOrEmpty(Settings.GetGoogleSystGroupNameById(group.getValue())))
                    {
                        for (String sel : settings.getContCategsSystSelected())
                            if (sel.equals(Settings.GetGoogleSystGroupNameById(group.getValue())))
                                canSync = true;
                    }
                    else
                    {
                        // Adding all the contact's categories to the common category list in Settings
                        if (!allGroups.contains(group.getKey().toLowerCase()))
                        {
                            ArrayList<String> categs = settings.getContCategs();
                            categs.add(group.getKey());
                            settings.setContCategs(categs);
                            allGroups.add(group.getKey().toLowerCase());

                            // The new category will be selected immediately
                            if (settings.getContCategsSyncNew())
                            {
                                categs = settings.getContCategsSelected();
                                categs.add(group.getKey());
                                settings.setContCategsSelected(categs);
                                selGroups.add(group.getKey().toLowerCase());
                            }
                        }

                        if (selGroups.contains(group.getKey().toLowerCase()))
                            canSync = true;
                    }
                }
            }

            // An unmatched Lotus contact still syncs when move-to-my-contacts is on and the
            // "My Contacts" system group ("/base/6") is selected.
            if (!canSync && contact.DocType == DotNet.DocType.Lotus)
            {
                if (settings.getContMoveToMyCont())
                    for (String contSel : settings.getContCategsSystSelected())
                        if (contSel.equals(Settings.GetGoogleSystGroupNameById("/base/6")))
                            canSync = true;
            }

            if (!canSync)
                return false;
        }
        return true;
    }
}
