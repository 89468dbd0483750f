/*
 * Fills the inherited groups, sites, organisation fields and custom fields from a Lotus contact
 * document. Groups are read first and depend on the settings. Sites follow, then the job, company,
 * department, location and comment texts. The three Custom slots come next, followed by
 * GoogleExtraCusts entries, and the constructor ends with the photo hook. Multi-valued items are
 * joined with ", " before cleaning.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Settings.Settings.ContactsGroupType;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/** Lotus Other Contact projection.
 */
class LotusContactOthers extends BaseContactOthers {
    /** Logger
     */
    private static Logger _log = Logger.getLogger("mainlogger");

    /** Lotus document
     */
    private final Document _lotusDoc;

    /** Constructor
     * @param lotusDoc - Lotus doc
     * @param settings - settings
     * @param lotusGroups - Lotus Groups
     * @param parent - Parent
     * @throws NotesException 
     */
    public LotusContactOthers(Document lotusDoc, Settings settings, LotusGroupsEngine lotusGroups, LotusContact parent) throws NotesException {
        super(parent);

        _lotusDoc = lotusDoc;

        // Which group sources are read depends on getContGGroups: Categories, tied groups, or
        // both.
        GetLotusGroups(settings, lotusGroups);

        GetSites();

        // Every value of these multi-valued items is kept, joined with ", " and then cleaned;
        // CompanyName and Comment use only the text form of their item.
        JobTitle = DotNet.FixStringBeforeGoogle(DotNet.join(", ", (String[]) _lotusDoc.getItemValue("JobTitle").toArray(new String[0])), "");
        CompanyName = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString("CompanyName").trim(), "");
        Department = DotNet.FixStringBeforeGoogle(DotNet.join(", ", (String[]) _lotusDoc.getItemValue("Department").toArray(new String[0])), "");
        Location = DotNet.FixStringBeforeGoogle(DotNet.join(", ", (String[]) _lotusDoc.getItemValue("Location").toArray(new String[0])), "");
        Comment = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString("Comment").trim(), "");

        // There are three fixed custom slots. The label comes from CLabelN, defaulting to "Custom
        // N", and slots with an empty value are skipped. For example, a blank CLabel2 with Custom2
        // = ["a","b"] adds ("Custom 2", "a, b").
        for(int n = 1; n <= 3; n++) {
            String key = _lotusDoc.getItemValueString("CLabel" + n).trim();
            if (DotNet.StringIsNullOrEmpty(key)) {
                key = "Custom " + n;
            }
            String vl = DotNet.join(", ", (String[]) _lotusDoc.getItemValue("Custom" + n).toArray(new String[0]));

            if (!DotNet.StringIsNullOrEmpty(vl)) {
                Customs.add(new SimpleEntry(key, vl));
            }
        }
        AddExtraCusts();
        GetLotusPhoto();
    }

    /** Get sites
     * @throws NotesException 
     */
    private void GetSites() throws NotesException {
        // WebSite is stored with the relation "work" and blogSite with "blog", and each is added
        // only when not blank.
        String webSite = _lotusDoc.getItemValueString("WebSite").trim();
        if (!DotNet.StringIsNullOrEmpty(webSite)) {
            Sites.add(new SimpleEntry("work", webSite));
        }

        String blogSite = _lotusDoc.getItemValueString("blogSite").trim();
        if (!DotNet.StringIsNullOrEmpty(blogSite)) {
            Sites.add(new SimpleEntry("blog", blogSite));
        }

        //Additional sites
        Vector<String> extraSites = _lotusDoc.getItemValue("GoogleExtraSites");// ~|~
        for(String extraSite : extraSites) {
            // Extra sites have the form "rel~|~url". The delimiter must sit past index 0, so an
            // empty rel or a missing delimiter drops the entry. Both parts are cleaned and the URL
            // is trimmed.
            int ind = extraSite.indexOf("~|~");
            if (ind > 0) {
                String rel = DotNet.FixStringBeforeGoogle(extraSite.substring(0, ind), "");
                String vl = DotNet.FixStringBeforeGoogle(extraSite.substring(ind + "~|~".length()).trim(), "");

                Sites.add(new SimpleEntry(rel, vl));
            }
        }
    }

    /** Get Lotus Photo; currently does nothing
     */
    private void GetLotusPhoto() {
    }

    /** Add extra customs
     * @throws NotesException 
     */
    private void AddExtraCusts() throws NotesException {//FIX order by id
        // Extra customs use the same "name~|~value" form as extra sites. Only the value is
        // trimmed, and neither part goes through FixStringBeforeGoogle.
        Vector<String> extraCusts = _lotusDoc.getItemValue("GoogleExtraCusts");
        if (extraCusts.size() <= 0) { return; }

        for(String extraCust : extraCusts) {
            int ind = extraCust.indexOf("~|~");
            if (ind > 0) {
                String nm = extraCust.substring(0, ind);
                String vl = extraCust.substring(ind + "~|~".length()).trim();

                Customs.add(new SimpleEntry(nm, vl));
            }
        }
    }

    /** Get Lotus Groups
     * @param settings - settings
     * @param lotusGroups - Lotus Groups
     * @throws NotesException 
     */
    private void GetLotusGroups(Settings settings, LotusGroupsEngine lotusGroups) throws NotesException {
        if (settings.getContGGroups() == ContactsGroupType.Categories || settings.getContGGroups() == ContactsGroupType.Both) {
            // CategoriesIds entries have the form "name~id" and are keyed by the upper-case name,
            // so lookups ignore case and the first id for a name wins. Because split drops
            // trailing empty strings, "Work~" yields one element and is skipped.
            Vector<String> groupsIdsList = _lotusDoc.getItemValue("CategoriesIds");// ~
            HashMap<String, String> groupsIds = new HashMap<String, String>();
            for(String grp : groupsIdsList) {
                if (!grp.contains("~")) { continue; }
                String[] arr = grp.split("~");
                if (arr.length < 2) { continue; }
                if (DotNet.StringIsNullOrEmpty(arr[0])) { continue; }
                if (groupsIds.containsKey(arr[0].toUpperCase())) { continue; }
                groupsIds.put(arr[0].toUpperCase(), arr[1]);
            }

            Vector<String> groups = _lotusDoc.getItemValue("Categories");
            // Each category is trimmed, and blanks or exact-case repeats are skipped. Its id comes
            // from the map above, or is "" when none is found.
            for(String group : groups) {
                String groupTmp = DotNet.StringIsNullOrEmpty(group) ? "" : group.trim();
                if (DotNet.StringIsNullOrEmpty(groupTmp) || Groups.containsKey(groupTmp)) { continue; }
                Groups.put(groupTmp, groupsIds.containsKey(groupTmp.toUpperCase()) ? groupsIds.get(groupTmp.toUpperCase()) : "");
            }
        }

        // Tied groups are read only for the Groups and Both settings.
        if (settings.getContGGroups() != ContactsGroupType.Groups && settings.getContGGroups() != ContactsGroupType.Both) { return; }//Groups only; Both

        String fullName = _lotusDoc.getItemValueString("FullName");
        // Tied groups are looked up by the contact's FullName text. A tied group never replaces a
        // category entry that has the same key.
        HashMap<String, String> foundGroups = lotusGroups.FindTiedGroups(fullName);
        for(Entry<String, String> foundGroup : foundGroups.entrySet())//TODO Both think about
        {
            if (!Groups.containsKey(foundGroup.getKey())) {
                Groups.put(foundGroup.getKey(), foundGroup.getValue());
            }
        }
    }
}
