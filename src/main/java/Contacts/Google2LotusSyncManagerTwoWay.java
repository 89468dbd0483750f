/*
 * Decides, for one matched pair of Notes and Google copies of a contact, which copy wins in
 * two-way sync and then hands both to the shared SyncMain routine. It reads each side's last
 * contact sync time from the settings and compares it with the modification time of each copy.
 * Read-only copies constrain the choice before any time comparison. When Notes data is about to
 * flow to Google, group changes are checked first.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import java.util.Date;

import lotus.domino.NotesException;

class Google2LotusSyncManagerTwoWay extends BaseContSyncManager {

	public Google2LotusSyncManagerTwoWay(ContactsIndex index, Settings settings, Synchronizer contInfo, LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine, BatchProcessor batch) {
		super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
	}

	@Override
	public void Sync(BaseContact lotusCont, BaseContact googleCont) throws NotesException, AweSyncException {
        // Nothing can be written when both sides are read-only, so the pair fails instead of being
        // silently skipped.
        if(lotusCont.IsReadOnly && googleCont.IsReadOnly)
        {
            throw new AweSyncException("Both IBM Notes and google docs are readonly");
        }
        // A side with no recorded sync time uses the epoch, so any real modification time counts
        // as newer.
        Date syncTimeLotus = _settings.ContSyncTimes.containsKey(DotNet.DocType.Lotus) ? _settings.ContSyncTimes.get(DotNet.DocType.Lotus).getValue() : new Date(0);
        Date syncTimeGoogle = _settings.ContSyncTimes.containsKey(DotNet.DocType.Google) ? _settings.ContSyncTimes.get(DotNet.DocType.Google).getValue() : new Date(0);

        Date destSyncTime = new Date(0);
        Date srcSyncTime;
        // The source time always belongs to the side of lotusCont's DocType, and the destination
        // time to the other side.
        if (lotusCont.DocType == DotNet.DocType.Lotus) {
            srcSyncTime = syncTimeLotus;
            destSyncTime = syncTimeGoogle;
        }
        else {
            srcSyncTime = syncTimeGoogle;
            destSyncTime = syncTimeLotus;
        }

        boolean needReverse = false;
        if(googleCont.IsReadOnly)
        {
           needReverse = true;
        }
        else
        if(lotusCont.IsReadOnly)
        {
        }
        else
        if(lotusCont.ModifiedTime.compareTo(srcSyncTime)>0 && googleCont.ModifiedTime.compareTo(destSyncTime)<0)
        {
        }
        else
        {
            needReverse = true;
        }

        BaseContact src;
        BaseContact dest;

        if(needReverse)
        {
            src = googleCont;
            dest = lotusCont;
        }
        else
        {
            src = lotusCont;
            dest = googleCont;
        }

		// Both casts succeed only when the direction is Notes to Google.
		LotusContact lotusSrc = src instanceof LotusContact ? (LotusContact)src : null;
		GoogleContact googleDest = dest instanceof GoogleContact ? (GoogleContact)dest : null;
		if(lotusSrc!=null && googleDest!=null)
			_googleGroupsEngine.NeedChangeLotusGroups(lotusSrc, googleDest);
		
		super.SyncMain(src, dest, true);
	}

}
