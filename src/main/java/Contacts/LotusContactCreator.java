/*
 * Writes the parts of a synchronized contact into a Lotus Notes Person document, one Visit method
 * per part, each replacing or removing items on the single document given to the constructor.
 * Values that have no predefined Lotus item (extra dates, sites, custom fields, emails and phones)
 * go into multi-value items as "label~|~value" strings; LotusContactDates parses the dates ones
 * back. Visit(BaseContactOthers) reads the FullName item for group membership, so it sees the name
 * written by Visit(BaseContactNames) only when that visit ran first. NotesException from the Notes
 * API is rethrown wrapped in RuntimeException.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.LotusHelper;

import Xml.Index.ContactsIndex;

import com.google.gdata.data.DateTime;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Visitor whose every Visit writes into _lotusContact; the inherited _isNewDoc flag changes how
 * the email visit detects the R8 design.
 */
class LotusContactCreator extends BaseContactsCreator {

    private static Logger _log = Logger.getLogger("mainlogger");

    private Document _lotusContact;
    private ContactsEngine _contactsEngine;
    private LotusGroupsEngine _lotusGroupsEngine;
    private Settings _settings;
    private ContactsIndex _index;

    /**
     * The groups engine is taken from the contacts engine here, so contactsEngine must not be
     * null.
     */
    public LotusContactCreator(Document lotusContact, boolean isNewDoc, ContactsEngine contactsEngine, Settings settings, ContactsIndex index) {
        _lotusContact = lotusContact;
        _isNewDoc = isNewDoc;
        _contactsEngine = contactsEngine;
        _lotusGroupsEngine = contactsEngine.LotusGroupsEngine;
        _settings = settings;
        _index = index;
    }

    public void Visit(BaseContact acceptor) {
        try {
            // An invalid or deleted document is only logged; the item writes below still run
            // against it.
            if(!_lotusContact.isValid()||_lotusContact.isDeleted()){
                _log.warn("LotusContactCreator.Visit. NotesDocument is invalid");
            }

            // Both Form and Type are forced to Person on each visit, whatever the document held
            // before.
            _lotusContact.replaceItemValue("Form", "Person");
            _lotusContact.replaceItemValue("Type", "Person");
            try {
                // The canonical Notes user is appended to the existing author list only when
                // absent, so repeated syncs add no duplicates.
                Vector<String> authUsers = _lotusContact.getItemValue("DocumentAccessAuthor");
                if (!authUsers.contains(_contactsEngine._settings.getNotesUserCanon()))
                    authUsers.add(_contactsEngine._settings.getNotesUserCanon());
                _lotusContact.replaceItemValue("DocumentAccessAuthor", authUsers);
                // The item is fetched again after the write so it can be flagged as an Authors
                // item, which makes the listed names authors of the document.
                Item itm = _lotusContact.getFirstItem("DocumentAccessAuthor");
                try {
                    if (itm != null) itm.setAuthors(true);
                } finally {
                    itm.recycle();
                }
            } catch (RuntimeException ex){
                _log.warn("Error in Visit.BaseContact: ",ex);
            }
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes name parts; null parts become empty strings so every name item exists after the
     * visit.
     */
    public void Visit(BaseContactNames acceptor) {
        try {
            String firstName = acceptor.FirstName;
            // When both first and last name are empty, the whole full name is used as the first
            // name.
            if (DotNet.StringIsNullOrEmpty(firstName) && DotNet.StringIsNullOrEmpty(acceptor.LastName) && !DotNet.StringIsNullOrEmpty(acceptor.FullName)) {
                firstName = acceptor.FullName;
            }
            _lotusContact.replaceItemValue("Title", (acceptor.Prefix!=null?acceptor.Prefix:""));
            _lotusContact.replaceItemValue("Suffix", (acceptor.Suffix!=null?acceptor.Suffix:""));

            //Enter full name in Lotus canonical format (make sure it is there).
            String newFn = acceptor.FullName;
            Vector<String> prevFn = _lotusContact.getItemValue("FullName");
            // Keeps the hierarchical part of a previous name. Example: the stored value CN=John
            // Smith/O=Org abbreviates to John Smith/Org, and a new name J Smith becomes J
            // Smith/Org before canonicalization.
            if(!DotNet.StringIsNullOrEmpty(newFn) && !newFn.contains("/") && prevFn.size() > 0 && !DotNet.StringIsNullOrEmpty(prevFn.get(0)) && prevFn.get(0).contains("/")){
                //full name entered without organization, but it was something entered there before
                //copy to new insert field from before
                prevFn.set(0, LotusHelper.getSession("", null).createName(prevFn.get(0)).getAbbreviated());
                newFn += prevFn.get(0).substring(prevFn.get(0).indexOf("/"));
            }
            // The result is stored in canonical form (CN=.../O=...); an empty or null new name is
            // canonicalized from an empty string.
            newFn = LotusHelper.getSession("", null).createName((newFn!=null?newFn:"")).getCanonical();
            // Only the first FullName value is replaced; any further values already in the item
            // are kept in place.
            ArrayList<String> newFnArr = new ArrayList<String>(prevFn);
            if(newFnArr.size() <= 0)
                newFnArr.add(newFn);
            newFnArr.set(0, newFn);
            _lotusContact.replaceItemValue("FullName", new Vector<String>(newFnArr));
            String fullNameInput = (acceptor.FullName!=null?acceptor.FullName:"");
            _lotusContact.replaceItemValue("FullNameInput", fullNameInput);
            _lotusContact.replaceItemValue("NameHelperInput", fullNameInput);

            _lotusContact.replaceItemValue("FirstName", (firstName!=null?firstName:""));
            _lotusContact.replaceItemValue("LastName", (acceptor.LastName!=null?acceptor.LastName:""));
            _lotusContact.replaceItemValue("MiddleInitial", (acceptor.MiddleName!=null?acceptor.MiddleName:""));
            _lotusContact.replaceItemValue("ShortName", (acceptor.ShortName!=null?acceptor.ShortName:""));

            // NameDisplayPref is set only when there is no last name and is otherwise left as it
            // was.
            if(DotNet.StringIsNullOrEmpty(acceptor.LastName))
                _lotusContact.replaceItemValue("NameDisplayPref", "1");
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only an email of type Other is corrected: it takes the type of a previous email with the
     * same address, ignoring case. With no break, the last match wins; with none, Other stays.
     */
    private static EmailTypes.Types GetCorrectedEmailType(Map.Entry<EmailTypes.Types, String> email, ArrayList<Map.Entry<EmailTypes.Types, String>> prevEmails)
    {
        EmailTypes.Types resultType = email.getKey();
        if(resultType == EmailTypes.Types.Other) {
            for(Map.Entry<EmailTypes.Types, String> prevEmail : prevEmails) {
                if(email.getValue().compareToIgnoreCase(prevEmail.getValue()) == 0)
                    resultType = prevEmail.getKey();
            }
        }
        return resultType;
    }

    /**
     * Parses the text as an internet address and returns just the address part, dropping any
     * display name; text that fails to parse is returned unchanged.
     */
    private static String GetPureEmail(String fullEmail) {
        String resEmail = fullEmail;
        try {
            InternetAddress mail = new InternetAddress(fullEmail);
            resEmail = mail.getAddress();
        } catch (Exception e) {
        }

        return resEmail;
    }

    /**
     * Does nothing for a null document or empty field name; otherwise removes the item and writes
     * it back only for a non-empty value, so an empty value leaves no item.
     */
    private static void ReplaceLotusAddressField(Document lotusContact, String fldName, String fldValue) throws NotesException {
        if (lotusContact == null || DotNet.StringIsNullOrEmpty(fldName)) return;
        try {
            lotusContact.removeItem(fldName);
            if (!DotNet.StringIsNullOrEmpty(fldValue))
                lotusContact.replaceItemValue(fldName, fldValue);
        }catch (RuntimeException ex){
            // Runtime failures are logged and then rethrown to the caller.
            _log.warn("Error in ReplaceLotusAddressField: ",ex);
            throw(ex);
        }
    }

    /**
     * Birthday and the first "anniversary" date get their own Lotus items; every other date,
     * including a second anniversary, is stored in GoogleExtraDates.
     */
    public void Visit(BaseContactDates acceptor) {
        try {
            if (acceptor.Birthday != null)
                _lotusContact.replaceItemValue("Birthday", LotusDate(acceptor.Birthday.getValue()));
            else
                _lotusContact.removeItem("Birthday");
            ArrayList<String> extraDates = new ArrayList<String>();
            DateTime annivDate = null;
            // Extra entries are written as label~|~date text, the form LotusContactDates splits at
            // the first separator when reading back.
            for (Map.Entry<String, DateTime> date : acceptor.Dates) {
                if (date.getKey().equals("anniversary") && annivDate == null)
                    annivDate = date.getValue();
                else
                    extraDates.add(date.getKey() + "~|~" + date.getValue().toString());
            }
            if (annivDate != null)
                _lotusContact.replaceItemValue("Anniversary", LotusDate(annivDate.getValue()));
            else
                _lotusContact.removeItem("Anniversary");
            // Items with no values are removed instead of being written empty.
            if (extraDates.size() > 0)
                _lotusContact.replaceItemValue("GoogleExtraDates", new Vector<String>(extraDates));
            else
                _lotusContact.removeItem("GoogleExtraDates");
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }
    }


    /**
     * Manager, Assistant, Children and other persons are written as multi-value items; Spouse is
     * written as given.
     */
    public void Visit(BaseContactPersons acceptor) {
        try {
            _lotusContact.replaceItemValue("Manager", new Vector<String>(acceptor.Manager));
            _lotusContact.replaceItemValue("Assistant", new Vector<String>(acceptor.Assistant));
            _lotusContact.replaceItemValue("Spouse", acceptor.Spouse);
            _lotusContact.replaceItemValue("Children", new Vector<String>(acceptor.Children));
            _lotusContact.replaceItemValue("GoogleExtraPersons", new Vector<String>(acceptor.Others));
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }
    }

    /**
     * Updates groups and sites first, then the organization fields and the rich-text Comment, then
     * custom fields.
     */
    public void Visit(BaseContactOthers acceptor) {
        try {

            UpdateGroupsAndCategs(acceptor.Groups);
            SaveSites(acceptor.Sites);

            _lotusContact.replaceItemValue("JobTitle", (acceptor.JobTitle!=null?acceptor.JobTitle:""));
            _lotusContact.replaceItemValue("CompanyName", (acceptor.CompanyName!=null?acceptor.CompanyName:""));
            _lotusContact.replaceItemValue("Department", (acceptor.Department!=null?acceptor.Department:""));
            _lotusContact.replaceItemValue("Location", (acceptor.Location!=null?acceptor.Location:""));
            DotNet.ReplaceRtfField(_lotusContact, "Comment", acceptor.Comment!=null?acceptor.Comment:"");
            //Customs
            int cnt = 0;
            ArrayList<String> extraFields = new ArrayList<String>();
            for (Map.Entry<String, String> custom : acceptor.Customs) {
                // cnt grows for each custom; the first three fill the CLabel1..3 and Custom1..3
                // slots, the rest go to GoogleExtraCusts as label~|~value.
                if (++cnt <= 3) {
                    _lotusContact.replaceItemValue("CLabel" + cnt, custom.getKey());
                    // A custom value is split on commas and trimmed into a multi-value item, so
                    // "a, b" becomes the two values a and b.
                    String[] custArr = custom.getValue().split(",");
                    for (int n = 0; n < custArr.length; n++) custArr[n] = custArr[n].trim();
                    _lotusContact.replaceItemValue("Custom" + cnt, new Vector<String>(Arrays.asList(custArr)));
                } else {
                    extraFields.add(custom.getKey() + "~|~" + custom.getValue());
                }
            }
            _lotusContact.replaceItemValue("GoogleExtraCusts", new Vector<String>(extraFields));
            // Clears slots left unused this time: after one custom cnt is 1, so slots 2 and 3 are
            // removed; with three or more customs the loop does nothing.
            for (int n = ++cnt; n <= 3; n++) {
                _lotusContact.removeItem("CLabel" + n);
                _lotusContact.removeItem("Custom" + n);
            }
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }
    }

    /**
     * Group membership is keyed by the first FullName value, so this depends on the name visit
     * having stored one.
     */
    private void UpdateGroupsAndCategs(AbstractMap<String, String> groups) {
        try {
            Vector<String> fullName = _lotusContact.getItemValue("FullName");
            // The map starts empty and is read after UpdateGroupMembers; whatever entries it holds
            // then become the categories.
            HashMap<String, String> categs = new HashMap<String, String>();

            // With no stored full name the group update is skipped and the map stays empty, so
            // Categories is cleared when the setting uses it.
            if (fullName.size() >= 1 && !DotNet.StringIsNullOrEmpty(fullName.get(0)))
                _lotusGroupsEngine.UpdateGroupMembers(fullName.get(0), "", groups, categs, false);

            // Categories are written only when the group setting is Categories or Both.
            if (_contactsEngine._settings.getContGGroups() == Settings.ContactsGroupType.Categories ||
                    _contactsEngine._settings.getContGGroups() == Settings.ContactsGroupType.Both) {
                ArrayList<String> categsArr = new ArrayList<String>();
                ArrayList<String> categIds = new ArrayList<String>();
                for (Map.Entry<String, String> categ : categs.entrySet()) {
                    categsArr.add(categ.getKey());
                    // CategoriesIds pairs each category with its map value as name~value.
                    categIds.add(categ.getKey() + "~" + categ.getValue());
                }

                _lotusContact.replaceItemValue("Categories", new Vector<String>(categsArr));
                _lotusContact.replaceItemValue("CategoriesIds", new Vector<String>(categIds));
            }
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }
    }

    /**
     * The first "work" site goes to WebSite and the first "blog" site to blogSite; repeats and
     * other labels are kept in GoogleExtraSites as label~|~url.
     */
    private void SaveSites(Iterable<Map.Entry<String, String>> sites) throws NotesException {

        String webSite = "";
        String blogSite = "";
        ArrayList<String> extraSites = new ArrayList<String>();
        for (Map.Entry<String, String> site : sites) {
            if (site.getKey().equals("work") && DotNet.StringIsNullOrEmpty(webSite)) {
                webSite = site.getValue();
            } else if (site.getKey().equals("blog") && DotNet.StringIsNullOrEmpty(blogSite)) {
                blogSite = site.getValue();
            } else {
                extraSites.add(site.getKey() + "~|~" + site.getValue());
            }
        }
        _lotusContact.replaceItemValue("WebSite", webSite!=null?webSite:"");
        _lotusContact.replaceItemValue("blogSite", blogSite!=null?blogSite:"");
        _lotusContact.replaceItemValue("GoogleExtraSites", new Vector<String>(extraSites));
    }

    /**
     * Places emails in two passes over the design's email fields: first choose a field for each
     * email, then write every usable field, including empty ones to clear stale values.
     */
    public void Visit(BaseContactEmails acceptor) {
        boolean isR8 = false;
        try {
            // A new document follows the engine's design flag; an existing one counts as R8 when
            // its SavedUpdate item is non-empty.
            isR8 = _isNewDoc ? _contactsEngine._isLotusR8Design : !DotNet.StringIsNullOrEmpty(_lotusContact.getItemValueString("SavedUpdate"));
            // New R8 documents get SavedUpdate set, so later syncs of the same document detect R8
            // from the item.
            if (_isNewDoc && isR8)
                _lotusContact.replaceItemValue("SavedUpdate", "1");

            String primKey = "";
            //First - put each email into the first free predefined field of its type, remembering the primary one
            HashMap<String, ArrayList<String>> fldVals = new HashMap<String, ArrayList<String>>();
            ArrayList<String> extraEmails = new ArrayList<String>();
            for (Map.Entry<EmailTypes.Types, String> email : acceptor.Emails) {
                boolean isAdded = false;
                boolean isPrimary = (email.getValue() == acceptor.PrimaryEmail);
                EmailTypes.Types emailType = GetCorrectedEmailType(email, acceptor.EmailsPrev);
                // Each field key is a comma-separated list of item names; the email goes to the
                // first field of its corrected type that no earlier email has taken.
                for (Map.Entry<String, LotusContEmailFld> fld : LotusContactEmails.Fields(isR8).entrySet())
                    if (emailType == fld.getValue().FldType) {
                        if (!fldVals.containsKey(fld.getKey())) {
                            boolean isEmailFld;
                            // A field is usable when it has no type selector item, its selector is
                            // empty or "5", or its first item is still empty; a field whose
                            // selector holds another value and that already has content is skipped
                            // in both passes, so its content is kept.
                            if (DotNet.StringIsNullOrEmpty(fld.getValue().FldEmailType))
                                isEmailFld = true;
                            else {
                                Vector<String> tmp = _lotusContact.getItemValue(fld.getValue().FldEmailType);
                                isEmailFld = tmp.size() <= 0 || DotNet.StringIsNullOrEmpty(tmp.get(0)) || tmp.get(0).equals("5");
                            }
                            String[] fldNames = fld.getKey().split(",");
                            Vector<String> prevVal = _lotusContact.getItemValue(fldNames[0]);
                            if (isEmailFld || !(prevVal.size() > 0 && !DotNet.StringIsNullOrEmpty(prevVal.get(0)))) {
                                isAdded = true;
                                fldVals.put(fld.getKey(), new ArrayList<String>(Arrays.asList(email.getValue())));
                                if (isPrimary) primKey = fld.getKey();
                                break;
                            }
                        }
                    }
                // An email with no free field of its type is kept as rel~|~address in
                // GoogleExtraEmails.
                if (!isAdded)
                    extraEmails.add(EmailTypes.GetRelByType(emailType) + "~|~" + email.getValue());
            }
            //Second - write all fields and find where the primary email is
            String primEmail = "";
            String primEmailFull = "";
            // Second pass repeats the usability check, writes the chosen email (or an empty
            // string) to the first item name of the key, and sets the selector to "5".
            for (Map.Entry<String, LotusContEmailFld> fld : LotusContactEmails.Fields(isR8).entrySet()) {
                boolean isEmailFld;
                if (DotNet.StringIsNullOrEmpty(fld.getValue().FldEmailType))
                    isEmailFld = true;
                else {
                    Vector<String> tmp = _lotusContact.getItemValue(fld.getValue().FldEmailType);
                    isEmailFld = tmp.size() <= 0 || DotNet.StringIsNullOrEmpty(tmp.get(0)) || tmp.get(0).equals("5");
                }
                String[] fldNames = fld.getKey().split(",");
                Vector<String> prevVal = _lotusContact.getItemValue(fldNames[0]);
                if (isEmailFld || !(prevVal.size() > 0 && !DotNet.StringIsNullOrEmpty(prevVal.get(0)))) {
                    ArrayList<String> fldValArr = fldVals.containsKey(fld.getKey()) ? fldVals.get(fld.getKey()) : new ArrayList<String>();
                    String fldVal = DotNet.join("; ", fldValArr.toArray(new String[]{}));
                    _lotusContact.replaceItemValue(fldNames[0], fldVal);
                    if(!DotNet.StringIsNullOrEmpty(fld.getValue().FldEmailType)) {
                        _lotusContact.replaceItemValue(fld.getValue().FldEmailType, "5");
                    }

                    // For the field holding the primary email, the first non-empty label item
                    // among FldNames gives the display form "(label) address".
                    if (primKey.equals(fld.getKey())) {
                        primEmail = fldVal;
                        for (String fldNamePrim : fld.getValue().FldNames) {
                            if (!DotNet.StringIsNullOrEmpty(fldNamePrim)) {
                                Vector<String> primTitle = _lotusContact.getItemValue(fldNamePrim);
                                if (primTitle.size() > 0 && !DotNet.StringIsNullOrEmpty(primTitle.get(0))) {
                                    primEmailFull = String.format("(%1$s) %2$s", primTitle.get(0), primEmail);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            _lotusContact.replaceItemValue("GoogleExtraEmails", new Vector<String>(extraEmails));
            // The primary picks and address items are written only for the R8 design;
            // InternetAddress receives the address with any display name removed.
            if (isR8) {
                _lotusContact.replaceItemValue("PrimaryPick", primEmailFull);
                _lotusContact.replaceItemValue("MailAddress", primEmail!=null?primEmail:"");
                _lotusContact.replaceItemValue("InternetAddress", GetPureEmail(primEmail)!=null?GetPureEmail(primEmail):"");
            }
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles one address each for Work, Home and Other; later entries of an already handled type
     * are ignored.
     */
    public void Visit(BaseContactPostAddr acceptor) {

        ArrayList<DotNet.AddressType> addressTypes = new ArrayList<DotNet.AddressType>(Arrays.asList(new DotNet.AddressType[]{DotNet.AddressType.Work, DotNet.AddressType.Home, DotNet.AddressType.Other}));
        try {
            for (Map.Entry<DotNet.AddressType, Address> addr : acceptor.AddrList) {
                // The field array is ordered country, postcode, region, city, street; empty parts
                // remove their item.
                if (addressTypes.contains(addr.getKey()) && addr.getValue() != null) {
                    addressTypes.remove(addr.getKey());

                    ReplaceLotusAddressField(_lotusContact,Address.LotusFields().get(addr.getKey())[0], addr.getValue().Country);
                    ReplaceLotusAddressField(_lotusContact,Address.LotusFields().get(addr.getKey())[1], addr.getValue().Postcode);
                    ReplaceLotusAddressField(_lotusContact,Address.LotusFields().get(addr.getKey())[2], addr.getValue().Region);
                    ReplaceLotusAddressField(_lotusContact,Address.LotusFields().get(addr.getKey())[3], addr.getValue().City);
                    ReplaceLotusAddressField(_lotusContact,Address.LotusFields().get(addr.getKey())[4], addr.getValue().Street);
                }
            }
            // Types that got no address, including ones whose entry had a null address, have all
            // their address items removed.
            for (DotNet.AddressType addressType : addressTypes)
                for(String fldName:Address.LotusFields().get(addressType))
                    _lotusContact.removeItem(fldName);
        } catch (Exception ex) {
            _log.warn("Error in Visit.BaseContactPostAddr",ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Places phones in two passes like emails, but a phone whose type fields are all taken is
     * appended to the last matching field instead of being dropped to the extras.
     */
    public void Visit(BaseContactPhones acceptor) {
        try {
            HashMap<String, ArrayList<String>> fldVals = new HashMap<String, ArrayList<String>>();
            ArrayList<String> extraPhones = new ArrayList<String>();
            String primKey = "";
            for (Map.Entry<PhoneTypes.Types, String> phone : acceptor.Phones) {
                String lastField = "";
                boolean isAdded = false;
                boolean isPrimary = phone.getValue().equals(acceptor.PrimaryPhone);
                for (Map.Entry<String, Map.Entry<PhoneTypes.Types, String[]>> fld : LotusContactPhones.Fields().entrySet()) {
                    // lastField keeps the last field of this type seen; since the loop stops at
                    // the first free one, it ends on the last field of the type when none is free.
                    if (phone.getKey() == fld.getValue().getKey()) {
                        lastField = fld.getKey();
                        if (!fldVals.containsKey(fld.getKey())) {
                            isAdded = true;
                            fldVals.put(fld.getKey(), new ArrayList<String>(Arrays.asList(phone.getValue())));
                            if (isPrimary) primKey = fld.getKey();
                            break;
                        }
                    }
                }
                // Example: two mobile numbers and one mobile field give that field "first;
                // second". Only a type with no field at all goes to GoogleExtraPhones as
                // rel~|~number.
                if (!isAdded) {
                    if (lastField.length() > 0) {
                        if (isPrimary) primKey = lastField;
                        fldVals.get(lastField).add(phone.getValue());
                    } else {
                        extraPhones.add(PhoneTypes.GetRelByType(phone.getKey()) + "~|~" + phone.getValue());
                    }
                }
            }
            String primPhone = "";
            String primPhoneFull = "";
            for (Map.Entry<String, Map.Entry<PhoneTypes.Types, String[]>> fld : LotusContactPhones.Fields().entrySet()) {
                ArrayList<String> fldValArr = fldVals.containsKey(fld.getKey()) ? fldVals.get(fld.getKey()) : new ArrayList<String>();
                String fldVal = DotNet.join("; ", fldValArr.toArray(new String[]{}));
                String[] fldNames = fld.getKey().split(",");
                // Unlike emails, the joined value is written to every item name in the key, and
                // fields without phones are written empty.
                for (String fldName : fldNames) {
                    _lotusContact.replaceItemValue(fldName, fldVal);
                }
                // The primary display form uses the first non-empty label item, as "(label)
                // numbers"; if none is set, PrimaryPickP is empty.
                if (primKey.equals(fld.getKey())) {
                    primPhone = fldVal;

                    for (String fldNamePrim : fld.getValue().getValue()) {
                        Vector<String> primTitle = _lotusContact.getItemValue(fldNamePrim);
                        if (primTitle.size() > 0 && !DotNet.StringIsNullOrEmpty(primTitle.get(0))) {
                            primPhoneFull = String.format("(%1$s) %2$s", primTitle.get(0), primPhone);
                            break;
                        }
                    }
                }
            }
            _lotusContact.replaceItemValue("GoogleExtraPhones", new Vector<String>(extraPhones));
            _lotusContact.replaceItemValue("PrimaryPhoneNumber", primPhone);
            _lotusContact.replaceItemValue("PrimaryPickP", primPhoneFull);
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }
    }

}
