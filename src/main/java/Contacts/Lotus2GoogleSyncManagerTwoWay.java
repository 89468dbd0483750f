/*
 * Syncs one contact pair in the direction the last sync times and read-only flags call for. The
 * default is IBM Notes to Google, reversed when the Google contact is read-only or only the Google
 * side changed since its last sync. Both sides read-only is an error.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import java.util.Date;

import lotus.domino.NotesException;

class Lotus2GoogleSyncManagerTwoWay extends BaseContSyncManager
{
    public Lotus2GoogleSyncManagerTwoWay(ContactsIndex index,
                                         Settings settings,
                                         Synchronizer contInfo,
                                         LotusGroupsEngine lotusGroupsEngine,
                                         GoogleGroupsEngine googleGroupsEngine,
                                         BatchProcessor batch)
    {
        super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
    }

    @Override
    public void Sync(BaseContact lotusCont, BaseContact googleCont) throws AweSyncException, NotesException
    {
        Date destSyncTime = new Date(0);

        if (lotusCont.IsReadOnly && googleCont.IsReadOnly)
        {
            throw new AweSyncException("Both IBM Notes and google docs are readonly");
        }

        // A side with no recorded sync time falls back to the epoch, so any modification time is
        // later than it.
        Date syncTimeLotus = _settings.ContSyncTimes.containsKey(DotNet.DocType.Lotus)
                ? _settings.ContSyncTimes.get(DotNet.DocType.Lotus).getValue()
                : new Date(0);
        Date syncTimeGoogle = _settings.ContSyncTimes.containsKey(DotNet.DocType.Google)
                ? _settings.ContSyncTimes.get(DotNet.DocType.Google).getValue()
                : new Date(0);

        Date srcSyncTime;

        // The times are assigned by lotusCont's DocType, so when that isn't Lotus the Google sync
        // time becomes srcSyncTime.
        if (lotusCont.DocType == DotNet.DocType.Lotus)
        {
            srcSyncTime = syncTimeLotus;
            destSyncTime = syncTimeGoogle;
        }
        else
        {
            srcSyncTime = syncTimeGoogle;
            destSyncTime = syncTimeLotus;
        }

        // By default, sync from IBM Notes to Google
        boolean needReverse = false;

        if (googleCont.IsReadOnly)
        {
            // Sync from Google to IBM Notes, because Google contact is readonly
            needReverse = true;
        }
        else if (!lotusCont.IsReadOnly)
        {
            // Both IBM Notes and Google contacts are not readonly
            if (googleCont.ModifiedTime.compareTo(destSyncTime) > 0 &&
                lotusCont.ModifiedTime.compareTo(srcSyncTime) < 0)
            {
                // Google contact is modified in the period from destSyncTime,
                // so we need to update the source (IBM Notes) contact
                needReverse = true;
            }
        }

        BaseContact src, dest;
        if (needReverse)
        {
            src = googleCont;
            dest = lotusCont;
        }
        else
        {
            src = lotusCont;
            dest = googleCont;
        }

        // Group sync
        if (src instanceof LotusContact &&
            dest instanceof GoogleContact)
        {
            _googleGroupsEngine.NeedChangeLotusGroups((LotusContact) src,
                    (GoogleContact) dest);
        }


        // Unlike the one-way managers, this passes true as SyncMain's third argument.
        super.SyncMain(
                src, dest, true);

    }
}
