/*
 * Syncs one contact pair one way, from IBM Notes to Google, but only when the Google contact is
 * older than the Notes one or unchanged since its last sync. Read-only Google contacts are left
 * alone.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactsIndex;

import lotus.domino.NotesException;

class Lotus2GoogleIfOlderSyncManager extends BaseContSyncManager
{
    public Lotus2GoogleIfOlderSyncManager(ContactsIndex index,
                                          Settings settings,
                                          Synchronizer contInfo,
                                          LotusGroupsEngine lotusGroupsEngine,
                                          GoogleGroupsEngine googleGroupsEngine,
                                          BatchProcessor batch)
    {
        super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
    }

    @Override
    public void Sync(BaseContact lotusCont, BaseContact googleCont) throws  NotesException
    {
        if (googleCont.IsReadOnly)
        {
            return;
        }

        // Sync if the Google contact is older than the IBM Notes one
        // or hasn't changed since the last sync
        if (googleCont.ModifiedTime.compareTo(lotusCont.ModifiedTime) < 0 ||
            DotNet.DatesEqual(googleCont.ModifiedTime, googleCont.LastSyncTime))
        {
            // Group membership is checked first, then SyncMain runs with false as its third
            // argument, the same as in the plain one-way manager.
            _googleGroupsEngine.NeedChangeLotusGroups(
                    (LotusContact) lotusCont, (GoogleContact) googleCont);

            super.SyncMain(lotusCont, googleCont, false);
        }
    }
}
