/*
 * Decides the direction of a contact sync so that the side changed more recently wins, then hands
 * the pair to the base class's SyncMain with the winning side first. Read-only flags override the
 * timestamp rules.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

class UpdateNewerSyncManager extends BaseContSyncManager {
  private static Logger _log = Logger.getLogger("mainlogger");

  public UpdateNewerSyncManager(ContactsIndex index, Settings settings, Synchronizer contInfo, LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine, BatchProcessor batch) {
    super(index, settings, contInfo, lotusGroupsEngine, googleGroupsEngine, batch);
  }

  @Override
  public void Sync(BaseContact lotusCont, BaseContact googleCont) throws AweSyncException, NotesException
  {
    boolean toGoogle = false;
    // With both sides read-only neither can be written, so the pair is rejected.
    if (lotusCont.IsReadOnly && googleCont.IsReadOnly) throw new AweSyncException("Both Notes and Google docs are readonly");
    if (lotusCont.IsReadOnly) {
      toGoogle = true;
    } else {
      if (googleCont.IsReadOnly) {
        toGoogle = false;
      } else {
        // When neither side changed since the last sync, the later modification time decides.
        if (DotNet.DatesEqual(lotusCont.ModifiedTime, lotusCont.LastSyncTime)
            && DotNet.DatesEqual(googleCont.ModifiedTime, googleCont.LastSyncTime))
        {
          toGoogle = (lotusCont.ModifiedTime.compareTo(googleCont.ModifiedTime) > 0);
        } else {
          // Example: Lotus modified at 10:00 with last sync at 9:00, and Google modified at 9:30,
          // which equals its last sync. Lotus is newer and changed, so it goes to Google. Anything
          // not matched here falls through to Lotus.
          if ((lotusCont.ModifiedTime.compareTo(googleCont.ModifiedTime) > 0) && !DotNet.DatesEqual(lotusCont.ModifiedTime, lotusCont.LastSyncTime)) {
            toGoogle = true;
          } else if ((lotusCont.ModifiedTime.compareTo(googleCont.ModifiedTime) < 0) && (DotNet.DatesEqual(googleCont.ModifiedTime, googleCont.LastSyncTime))
                     && !DotNet.DatesEqual(lotusCont.ModifiedTime, lotusCont.LastSyncTime))
          {
            toGoogle = true;
          }
        }
      }
    }

    if (toGoogle) {
      // Group membership is reconciled before the main copy. The casts require the concrete Lotus
      // and Google contact types.
      _googleGroupsEngine.NeedChangeLotusGroups((LotusContact) lotusCont, (GoogleContact) googleCont);
      super.SyncMain(lotusCont, googleCont, true);
    } else {
      super.SyncMain(googleCont, lotusCont, true);
    }
  }
}
