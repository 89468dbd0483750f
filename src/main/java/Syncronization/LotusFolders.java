/*
 * Reads the folders of a Lotus mail database whose names do not start with a parenthesis, plus
 * ($Inbox) if it is listed and the ($Sent) view, and records the universal IDs of the documents in
 * each, so getFolderReferences can tell which folders hold a document. The constructor walks the
 * folder note collection and builds a LotusFolder per view, moving the progress bar from 0 to 15;
 * each LotusFolder walks its navigator and reports every document through oneDocumentAdded,
 * filling 15 to 100. Folders are then sorted with Inbox first, Sent second and the rest by name.
 * With a synchronizer, cancellation surfaces as CancelException.
 */
package Syncronization;

import Syncronization.Settings.Settings;

import Utils.Exceptions.CancelException;
import Utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.apache.log4j.Logger;

/**
 * Contains all folder from mail server
 */
public class LotusFolders {

    private static Logger _logger = Logger.getLogger("mainlogger");

    private Synchronizer _synchronizer;
    private List<LotusFolder> _folders = new ArrayList<LotusFolder>();
    /**
     * Starts at 1 to keep the divisor in oneDocumentAdded above zero; each folder's entry count is
     * added just before that folder is read.
     */
    private int _cntDocsAll = 1;
    private int _cntDocs = 0;
    public final static String SentFolderName = "Sent";


    public class LotusFolder {
        private String _name;
        ArrayList<String> _unids = new ArrayList<String>();
        /**
         * Lower values sort first; 1000 places ordinary folders after Inbox (1) and Sent (2).
         */
        private int _priority = 1000;

        public LotusFolder(View folder, LotusFolders parent, Synchronizer synchronizer) throws NotesException, CancelException {

            _name = folder.getName();

            if (_name.equalsIgnoreCase("($Inbox)"))
                _priority = 1;
            else if (_name.equalsIgnoreCase("($Sent)")) {
                _name = SentFolderName;
                _priority = 2;
            }

            // Without a synchronizer only the name and priority are kept and no documents are
            // read, so such folders report no references.
            if (synchronizer == null)
                return;


            ViewNavigator nav = null;
            try {
                int i;
                // up to 3 attempts, waiting longer after each failure
                for(i=1; i<=3; i++) {
                    try {
                        nav = folder.createViewNav();
                        break;
                    } catch (NotesException ex) {
                        // The third failure is thrown.
                        if (i == 3)
                            throw ex;
                        try {
                            // Waits 10, then 20 seconds. An interrupt during the wait becomes a
                            // cancel.
                            Thread.sleep(10000 * i);
                        } catch (InterruptedException e) {
                            throw new CancelException();
                        }
                    }
                }

                ViewEntry entry = nav.getFirst();
                while (entry != null) {
                    if (synchronizer.isCancelling())
                        throw new CancelException();

                    _unids.add(entry.getUniversalID());
                    parent.oneDocumentAdded();


                    // getNext needs the current entry, so it is recycled only after the next one
                    // is fetched; recycling frees the Notes back-end object per entry.
                    ViewEntry entryToRelease = entry;
                    entry = nav.getNext(entry);

                    entryToRelease.recycle();
                }

            } finally {
                if (nav != null)
                    nav.recycle();
            }
        }

        int getPriority() {
            return _priority;
        }
    }


    public LotusFolders(Database mailDb, Synchronizer synchronizer)
            throws NotesException, CancelException {

        // Must be set before any LotusFolder is built, since oneDocumentAdded uses it while
        // folders are read.
        _synchronizer = synchronizer;

        int cntViewsAll = 0;
        int cntViews = 0;

        // Sent view is added separately, folders are collected below
        View sentView = mailDb.getView("($Sent)");
        if (sentView != null) {
            // The sent view counts toward the folder total, and its documents toward the progress
            // denominator before they are read.
            _cntDocsAll += sentView.getEntryCount();
            LotusFolder fld = new LotusFolder(sentView, this, synchronizer);
            _folders.add(fld);
            sentView.recycle();
            cntViews++;
            cntViewsAll++;
        }

        NoteCollection nc = mailDb.createNoteCollection(false);
        nc.setSelectFolders(true);
        nc.buildCollection();

        // The total includes the Sent view counted above; with Sent and 19 folders it is 20, and
        // the first folder pass shows round(2/20*15)=2.
        cntViewsAll += nc.getCount();


        FoldersTimer timer = new FoldersTimer();
        timer.writeTimer(true, true, "Found folders: " + cntViewsAll);


        String id = nc.getFirstNoteID();
        // The collection returns an empty note ID once no notes remain, which ends the loop.
        while (id.length() > 0) {

            cntViews++;
            if (synchronizer != null) {
                synchronizer.updateProcessBar((int) Math.round(cntViews / (double) cntViewsAll * 15));

                if (synchronizer.isCancelling())
                    throw new CancelException();
            }

            timer.writeTimer(true, false, "Processed folders: " + cntViews + " / " + cntViewsAll);


            Document viewDoc = mailDb.getDocumentByID(id);
            if (viewDoc != null) {

                String viewName = getViewName(viewDoc.getItemValueString("$TITLE"));


                // skip hidden folders (names in parentheses), except the inbox
                if (!StringUtils.isNullOrEmpty(viewName) && (!viewName.startsWith("(") || viewName.equalsIgnoreCase("($Inbox)"))) {
                    // ($Sent) starts with a parenthesis, so it is skipped here and not added
                    // twice.
                    try {
                        View folder = mailDb.getView(viewName);
                        if (folder != null) {
                            int entryCount = folder.getEntryCount();
                            _cntDocsAll += entryCount;

                            LotusFolder fld = new LotusFolder(folder, this, synchronizer);
                            _folders.add(fld);
                            folder.recycle();
                        }
                    } catch (CancelException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        _logger.warn(String.format("Can't open folder (%s): %s", viewName, StringUtils.getErrorMessage(ex)));
                    }
                }

                viewDoc.recycle();
            }

            id = nc.getNextNoteID(id);
        }

        nc.recycle();


        LotusFolder[] foldersArr = new LotusFolder[_folders.size()];
        // toArray fills foldersArr because it has the list's size, and that array is sorted in
        // place: priority first, then case-insensitive name.
        Arrays.sort(_folders.toArray(foldersArr), new Comparator<LotusFolder>() {
            @Override
            public int compare(LotusFolder f1, LotusFolder f2) {
                if (f1.getPriority() != f2.getPriority())
                    return f1.getPriority() < f2.getPriority() ? -1 : 1;
                return f1._name.compareToIgnoreCase(f2._name);
            }
        });

        // The result is a fixed-size list view of the array, so adding to or removing from
        // _folders afterwards would throw.
        _folders = Arrays.asList(foldersArr);

        timer.writeTimer(true, true, "All folders processed: " + cntViewsAll);
    }


    /**
     * Если имя вьюшки содержит вертикальный палочник, то в этом случае имя вьюшки - до палочника, все, что после - комментарий и его не нужно учитывать
     */
    private static String getViewName(String viewFullName) {

        int ind = viewFullName.indexOf("|");
        // A bar at index 0, or no bar, keeps the full title; e.g. "Projects | old" becomes
        // "Projects".
        return ind <= 0 ? viewFullName : viewFullName.substring(0, ind).trim();
    }


    private void oneDocumentAdded() {
        _cntDocs++;
        // Example: 199 documents give a divisor of 200, and after 100 of them the bar shows
        // 15+round(42.5)=58.
        _synchronizer.updateProcessBar(15 + ((int) Math.round(_cntDocs / (double) _cntDocsAll * 85)));
    }

    ArrayList<String> getFolderReferences(String unid, Settings settings) {

        ArrayList<String> res = new ArrayList<String>();

        boolean settingsAll = settings.getLotusFoldersSyncAll();
        ArrayList<String> settingFolders = settings.getLotusFoldersSyncList();

        for (LotusFolder folder : _folders) {
            // Linear scans over each folder's ID list; Sent is matched under its display name, so
            // a settings list must contain Sent rather than ($Sent) to include it.
            if (folder._unids.contains(unid))
                if (settingsAll || settingFolders == null || settingFolders.contains(folder._name))
                    res.add(folder._name);
        }

        return res;
    }

    public ArrayList<String> getFolders() {
        ArrayList<String> folders = new ArrayList<String>();
        for (LotusFolder folder : _folders)
            folders.add(folder._name);
        return folders;
    }


    class FoldersTimer {
        public Calendar Time;
        final int Limit = 10000;

        public FoldersTimer() {
            Time = Calendar.getInstance();
        }

        /**
         * Unless writeAnyway is set, the message is dropped until Limit milliseconds have passed
         * since the last reset; resetTimer restarts that interval on each write.
         */
        void writeTimer(boolean resetTimer, boolean writeAnyway, String message) {
            if (!writeAnyway) {
                long elapsed = Calendar.getInstance().getTime().getTime() - Time.getTime().getTime();  // milliseconds to elapse Limit milliseconds, then write to log file.
                if (elapsed < Limit)
                    return;
            }

            if (resetTimer)
                Time = Calendar.getInstance();

            _logger.debug(message);
        }

    }

}
