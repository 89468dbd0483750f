/*
 * Syncs one contact pair from IBM Notes to Google on each call, with no check of modification
 * times here, and skips only Google contacts marked read-only.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactsIndex;

import lotus.domino.NotesException;

class Lotus2GoogleSyncManager extends BaseContSyncManager
{
    public Lotus2GoogleSyncManager(ContactsIndex index,
                                   Settings settings,
                                   Synchronizer contInfo,
                                   LotusGroupsEngine lotusGroupsEngine,
                                   GoogleGroupsEngine googleGroupsEngine,
                                   BatchProcessor batch)
    {
        super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
    }

    @Override
    public void Sync(BaseContact lotusCont, BaseContact googleCont) throws NotesException
    {
        if (googleCont.IsReadOnly)
        {
            return;
        }

        // Groups are checked before the contact data goes to SyncMain with false as its third
        // argument.
        _googleGroupsEngine.NeedChangeLotusGroups((LotusContact) lotusCont,
                                                  (GoogleContact) googleCont);

        super.SyncMain(lotusCont,
                       googleCont, false);
    }
}
