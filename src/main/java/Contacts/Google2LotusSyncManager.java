/*
 * The sync manager chosen for the OneWayGoogleToLotus mode. Read-only Lotus contacts are skipped.
 * Otherwise the Google contact always goes to SyncMain as the source and the Lotus contact as the
 * target, with no check of modification times.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.ContactsIndex;

class Google2LotusSyncManager extends BaseContSyncManager
  {
    public Google2LotusSyncManager(ContactsIndex index, Settings settings, Synchronizer contInfo,
               LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine, BatchProcessor batch)
      {
        super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
      }

    @Override
    public void Sync(BaseContact lotusCont, BaseContact googleCont)
      {
        // Do nothing if Lotus contact is ReadOnly
        if(lotusCont.IsReadOnly)
            return;

        // Google always overwrites Lotus
        super.SyncMain(googleCont, lotusCont, false);
      }
  }
