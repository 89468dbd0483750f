/*
 * Routes per-contact actions (create, remove, sync) to two add/remove managers and one sync
 * manager, which Init picks from the contact sync mode. The constructor stores the shared
 * collaborators, registers itself on the batch processor and then calls Init, so the managers
 * exist before any public method runs. Actions on the Lotus side first check that the Notes
 * document is still valid and not deleted. In one-way modes with restore enabled, removing a
 * contact on the side that has the empty manager recreates it on the other side instead.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

// Этот класс использует BaseContAddRemMgr (обобщение и для Google, и для Lotus)
// и BaseContSyncManager для синхронизации контактов.
class ContactsSynchronizer
  {
    private static Logger _log = Logger.getLogger("mainlogger");

    /**
     * Shared with every manager built in Init. Its dotNetIndex is also edited directly here when a
     * one-way restore recreates a contact.
     */
    private ContactsIndex _index = new ContactsIndex();

    private Database _localPab;
    private LotusGroupsEngine _lotusGroupsEngine;
    private GoogleGroupsEngine _googleGroupsEngine;
    private Settings _settings;
    private BatchProcessor _batch;
    private HashMap<String, String> _allLotusLocalContacts;
    /**
     * Shared list: SyncLotusAndGoogle appends both ids of each synced pair, and the same list is
     * handed to LotusContAddRemMgr.
     */
    private ArrayList<String> _processedIds;
    private GoogleGroupsEngine _groups;
    private ContactsEngine _contactsEngine;

    public ContactsSynchronizer(ContactsIndex index, Settings settings, Database localPab,
                LotusGroupsEngine lotusGroupsEngine, GoogleGroupsEngine googleGroupsEngine,
                BatchProcessor batch, HashMap<String, String> allLotusLocalContacts,
                ArrayList<String> processedIds, GoogleGroupsEngine groups, ContactsEngine contactsEngine, Synchronizer sync) throws AweSyncException
      {
        _index = index;

        _localPab = localPab;
        _lotusGroupsEngine = lotusGroupsEngine;
        _googleGroupsEngine = googleGroupsEngine;
        _settings = settings;
        _batch = batch;
        // Gives the batch processor a back-reference to this synchronizer before any manager that
        // receives the batch is created.
        _batch.Sync = this;

        _allLotusLocalContacts = allLotusLocalContacts;
        _processedIds = processedIds;
        _groups = groups;

        _awesyncMain = sync;
        _contactsEngine = contactsEngine;

        // Must come last: Init passes the fields assigned above into the manager constructors, and
        // an earlier call would hand them nulls.
        Init();
      }

    public void CreateNewGoogleDoc(LotusContact lotusCont) throws AweSyncException
      {
        // An invalid or deleted Lotus document is logged and skipped, so nothing is added to
        // Google for it.
        if (!IsLotusDocValid("ContactsSynchronizer.CreateNewGoogleDoc", lotusCont.LotusDoc, lotusCont.Unid))
            return;
        _googleManager.Add(lotusCont);
      }

    void RemoveLotusDoc(LotusContact lotusCont) throws AweSyncException
      {
        if (!IsLotusDocValid("ContactsSynchronizer.RemoveLotusDoc", lotusCont.LotusDoc, lotusCont.Unid))
            return;

        // The empty Lotus manager exists only in the two Lotus-to-Google one-way modes. There,
        // with restore on, a Lotus contact due for removal is pushed to Google again instead of
        // being deleted.
        if (_oneWayRestore && _lotusManager instanceof EmptyContAddRemMgr)
          {
            // We need to delete unid if exsists in dotNetIndex
            if (_index.dotNetIndex.containsKey(lotusCont.Id))
                _index.dotNetIndex.remove(lotusCont.Id);

            CreateNewGoogleDoc(lotusCont);
          }
        else if (_settings.getContSyncRemoved())
            _lotusManager.Remove(lotusCont);
      }

    /**
     * Returns false both for an invalid or deleted document and when the Notes call throws; only
     * the first case is logged.
     */
    private boolean IsLotusDocValid(String context, Document doc, String unid)
      {
        try
          {
            //check if doc was previously deleted
            if (doc.isValid() && !doc.isDeleted())
                return true;

            _log.warn(String.format("%s. NotesDocument is invalid, unid: %s", context, unid));
            return false;
          }
        catch (NotesException ignore)
          {
            return false;
          }
      }

    /**
     * Which side overwrites which depends on the sync manager chosen in Init.
     */
    public void SyncLotusAndGoogle(LotusContact lotusCont, GoogleContact googleCont) throws AweSyncException, NotesException
      {
        if (!IsLotusDocValid("ContactsSynchronizer.SyncLotusAndGoogle", lotusCont.LotusDoc, lotusCont.Unid))
            return;

        _syncManager.Sync(lotusCont, googleCont);
        // Both ids are recorded only after Sync returns normally; if it throws, neither is added.
        _processedIds.add(lotusCont.Unid);
        _processedIds.add(googleCont.Id);
      }

    /**
     * Mirrors RemoveLotusDoc but without a document check, since a Google contact carries no Notes
     * document. Example: in OneWayGoogleToLotus with restore on, the Google manager is the empty
     * one, so this call recreates the contact in Lotus.
     */
    public void RemoveGoogleDoc(GoogleContact googleCont) throws AweSyncException
      {
        if (_oneWayRestore && _googleManager instanceof EmptyContAddRemMgr)
          {
            // We need to delete unid if exsists in dotNetIndex
            if (_index.dotNetIndex.containsKey(googleCont.Id))
                _index.dotNetIndex.remove(googleCont.Id);

            CreateNewLotusDoc(googleCont);
          }
        else if (_settings.getContSyncRemoved())
            _googleManager.Remove(googleCont);
      }

    /**
     * In the Lotus-to-Google one-way modes the Lotus manager is the empty one, so this call does
     * nothing there.
     */
    public final void CreateNewLotusDoc(GoogleContact googleCont) throws AweSyncException
      {
        _lotusManager.Add(googleCont);
      }

    /**
     * Set only in Init and never changed afterwards.
     */
    private BaseContAddRemMgr _lotusManager;
    private BaseContAddRemMgr _googleManager;
    private BaseContSyncManager _syncManager;

    /**
     * Set to true only by the one-way cases, then combined with the restore setting at the end of
     * Init.
     */
    private Boolean _oneWayRestore = false;

    private void Init() throws AweSyncException
      {
        // Выбираем менеджеры добавления/удаления и менеджер синхронизации по режиму синхронизации
        switch (_settings.getContSyncMode())
          {
            // The three two-way modes use real managers on both sides and differ only in the sync
            // manager.
            case TwoWaySelectNewer:
                _lotusManager = new LotusContAddRemMgr(_index, _settings, _localPab,
                          _allLotusLocalContacts, _processedIds, _awesyncMain, _contactsEngine);
                _googleManager = new GoogleContAddRemMgr(_index, _settings, _batch, _groups,
                                    _awesyncMain, _localPab, _lotusGroupsEngine);
                _syncManager = new UpdateNewerSyncManager(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            case TwoWayGoogleToLotus:
                _lotusManager = new LotusContAddRemMgr(_index, _settings, _localPab,
                              _allLotusLocalContacts, _processedIds, _awesyncMain, _contactsEngine);
                _googleManager = new GoogleContAddRemMgr(_index, _settings, _batch, _groups,
                                        _awesyncMain, _localPab, _lotusGroupsEngine);
                _syncManager = new Google2LotusSyncManagerTwoWay(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            case TwoWayLotusToGoogle:
                _lotusManager = new LotusContAddRemMgr(_index, _settings, _localPab,
                              _allLotusLocalContacts, _processedIds, _awesyncMain, _contactsEngine);
                _googleManager = new GoogleContAddRemMgr(_index, _settings, _batch, _groups,
                                                _awesyncMain, _localPab, _lotusGroupsEngine);
                _syncManager = new Lotus2GoogleSyncManagerTwoWay(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            // In the one-way modes, only the target side gets a real add/remove manager, and the
            // source side gets the empty one.
            case OneWayGoogleToLotus:
                _oneWayRestore = true;
                // Main add/remove manager is LotusContAddRemMgr
                _lotusManager = new LotusContAddRemMgr(_index, _settings, _localPab,
                                        _allLotusLocalContacts, _processedIds, _awesyncMain, _contactsEngine);
                // Create nothing, remove nothing in Google
                _googleManager = new EmptyContAddRemMgr(_index, _settings);
                _syncManager = new Google2LotusSyncManager(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            case OneWayLotusToGoogle:
                _oneWayRestore = true;
                // Main add/remove manager is GoogleContAddRemMgr
                // Create nothing, remove nothing in Lotus
                _lotusManager = new EmptyContAddRemMgr(_index, _settings);
                _googleManager = new GoogleContAddRemMgr(_index, _settings, _batch, _groups,
                                        _awesyncMain, _localPab, _lotusGroupsEngine);
                _syncManager = new Lotus2GoogleSyncManager(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            case OneWayGoogleToLotusIfOlder:
                _oneWayRestore = true;
                // Main add/remove manager is LotusContAddRemMgr
                _lotusManager = new LotusContAddRemMgr(_index, _settings, _localPab,
                              _allLotusLocalContacts, _processedIds, _awesyncMain, _contactsEngine);
                // Do nothing with Google
                _googleManager = new EmptyContAddRemMgr(_index, _settings);
                _syncManager = new Google2LotusIfOlderSyncManager(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            case OneWayLotusToGoogleIfOlder:
                _oneWayRestore = true;
                // Main add/remove manager is GoogleContAddRemMgr
                _lotusManager = new EmptyContAddRemMgr(_index, _settings);
                _googleManager = new GoogleContAddRemMgr(_index, _settings, _batch, _groups,
                                                _awesyncMain, _localPab, _lotusGroupsEngine);
                _syncManager = new Lotus2GoogleIfOlderSyncManager(_index, _settings, _awesyncMain, _lotusGroupsEngine, _googleGroupsEngine, _batch);
                break;

            // An unknown mode makes construction fail, because Init runs inside the constructor.
            default:
                throw new AweSyncException(String.format(Lang.Log_ContSyncrUnexpSyncType,
                  _settings.getContSyncMode(), "http://www.product.example/error/bad_syncmode"));
          }

        // Restore applies only to one-way modes and only if enabled in settings
        _oneWayRestore = _oneWayRestore && _settings.getContOneWayRestore();
      }

    /**
     * Assigned in the constructor before Init, which passes it to every manager except the empty
     * ones.
     */
    private Synchronizer _awesyncMain;
  } // ContactsSynchronizer
