package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactsIndex;

/// <summary>This class synchronizes Google to Lotus if the Lotus contact is older or unchanged since last sync</summary>
class Google2LotusIfOlderSyncManager extends BaseContSyncManager
  {
	public Google2LotusIfOlderSyncManager(ContactsIndex index, Settings settings, Synchronizer contInfo,
               LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine, BatchProcessor batch)
      {
        super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
      }

    /**
     * Read-only Lotus contacts are never touched. Google overwrites Lotus only when the Lotus
     * modified time is strictly earlier than Google's, or lies within five seconds of the last
     * sync time. Otherwise nothing changes.
     */
    @Override
    public void Sync(BaseContact lotusCont, BaseContact googleCont)
      {
        // Do nothing if Lotus contact is ReadOnly
	    if(lotusCont.IsReadOnly)
            return;
        
        // If Google contact is newer or
        // lotus contact was not modified since last sync, save google to lotus
        if(lotusCont.ModifiedTime.compareTo( googleCont.ModifiedTime ) < 0 || DotNet.DatesEqual(lotusCont.ModifiedTime, lotusCont.LastSyncTime))
            super.SyncMain(googleCont, lotusCont, false);
      }
  }
