/*
 * Adds a Google contact to the local Lotus address book, or removes a contact, and keeps the sync
 * bookkeeping in step. Add skips contacts marked as having an empty name or a category not chosen
 * for sync. Otherwise it creates a Domino document, fills it through a LotusContactCreator visitor
 * and saves it. It then records the new document in the contacts index, in the caller's contact
 * map and in the processed-id list. Remove lets the base class delete the contact unless its
 * category is excluded, and both methods bump the synchronizer's counters only on success.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.Exceptions.AweSyncException;

import Xml.Index.ContactsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;

import org.apache.log4j.Logger;

public class LotusContAddRemMgr extends BaseContAddRemMgr
    {

        private static Logger _log = Logger.getLogger("mainlogger");
        private Database _localAb;
        /**
         * Map from Lotus universal id to upper-cased full name; it belongs to the caller and Add
         * puts each new document into it.
         */
        private HashMap<String, String> _allLotusLocalContacts;
        /**
         * Universal ids handled in this run; it is shared with the caller and Add appends each
         * created document.
         */
        private ArrayList<String> _processedIds;
        private Synchronizer _contInfo;
        private ContactsEngine _contactsEngine;

        public LotusContAddRemMgr(ContactsIndex index,
                Settings settings,
                Database localAb,
                HashMap<String, String> allLotusLocalContacts,
                ArrayList<String> processedIds,
                Synchronizer contInfo,
                ContactsEngine contactsEngine)
            {
                super(index, settings);
                _localAb = localAb;
                _allLotusLocalContacts = allLotusLocalContacts;
                _processedIds = processedIds;
                _contactsEngine = contactsEngine;
                _contInfo = contInfo;
            }

        @Override
        public void Add(BaseContact googleDoc)
            {
                if (googleDoc.SkipContactByEmptyName)
                    {
                        // The log line puts the first email in parentheses before the Google id
                        // when the contact has any emails, and omits it otherwise.
                        _log.debug(String.format(Lang.Log_GoogleContAddRemEmptySkipped, (googleDoc.Emails.Emails.size() > 0 ? "(" + googleDoc.Emails.Emails.get(0).getValue() + ") " : "") + googleDoc.Id));
                        return;
                    } //if (googleDoc.SkipContactByEmptyName)
                if (!BaseContSyncManager.IsCategValidForSync(googleDoc, _settings))
                    {
                        _log.debug(String.format(Lang.Log_GoogleContAddRemSkippedByCat, googleDoc, googleDoc.Id));
                        return;
                    } //if (!BaseContSyncManager.IsCategValidForSync(googleDoc, _settings))
                Document lDoc = null;
                try
                    {
                        lDoc = _localAb.createDocument();
                        LotusContactCreator creator;
                        try
                            {

                                // The true flag marks the document as newly created, unlike the
                                // false used when LotusContact updates an existing one.
                                creator = new LotusContactCreator(lDoc, true, _contactsEngine, _settings, _index);

                                googleDoc.Accept(creator);
                                // Runs the form's field formulas before the Google id is stored
                                // and the document is saved, so computed items such as FullName
                                // exist when read back below.
                                lDoc.computeWithForm(false, false);

                                DotNet.SaveGoogleIdToLotus(_settings, lDoc, googleDoc.Id, googleDoc.SelfUri);

                                lDoc.save(true, false, true);

                                Vector<String> fullNameLst = lDoc.getItemValue("FullName");

                                // A document with no FullName value gets an empty name, which is
                                // then used for the map, the group lookup and the index pair.
                                String fullName = fullNameLst.size() <= 0 ? "" : fullNameLst.get(0);

                                _index.ReplaceLotusSyncTime(lDoc.getUniversalID(), lDoc.getLastModified().toJavaDate(), true, true, _contactsEngine.LotusGroupsEngine.GetLotusGroups(fullName, true));

                                _allLotusLocalContacts.put(lDoc.getUniversalID(), fullName.toUpperCase());
                                _processedIds.add(lDoc.getUniversalID());

                                // If the Google id is already indexed, its old pairing is dropped
                                // first so AddPair links it only to the new universal id.
                                if (_index.dotNetIndex.containsKey(googleDoc.Id))
                                    {
                                        _index.RemoveId(googleDoc.Id);
                                    }

                                _index.AddPair(googleDoc.Id, lDoc.getUniversalID(), googleDoc.SelfUri, fullName, _localAb.getReplicaID(), _contactsEngine.LotusGroupsEngine.GetLotusGroups(fullName, true));
                            }
                        catch (Exception e)
                            {
                                // Any failure, including the Lotus exceptions, is wrapped
                                // unchecked here and wrapped once more by the outer catch.
                                throw new RuntimeException(e);
                            }

                        finally
                            {
                                // Releases the Domino document's native handle whether or not the
                                // save succeeded.
                                lDoc.recycle();
                            }
                    }
                catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                // Reached only when no exception escaped, so the counter tracks successful adds.
                _contInfo.oneContAddedToLotus();
            }

        @Override
        public void Remove(BaseContact doc) throws AweSyncException
            {
                if (!BaseContSyncManager.IsCategValidForSync(doc, _settings))
                    {
                        // For an excluded category the local document stays in place; only its
                        // universal id is dropped from the index and the delete counter is left
                        // unchanged.
                        _index.RemoveUnid(doc.Unid);
                        _log.debug(String.format(Lang.Log_GooglContAddRemNotRemByCat, doc, doc.Unid));
                        return;
                    } //if (!BaseContSyncManager.IsCategValidForSync(doc, _settings))
                super.Remove(doc);
                _contInfo.oneContDeletedToLotus();
            }
    }
