/*
 * Builds the inherited Phones list and PrimaryPhone from a Lotus contact. Fields are walked in map
 * order, and each key's comma-separated item names are tried in turn until one yields a non-blank
 * number. GoogleExtraPhones entries are appended next, then FixFaxes retypes surplus work faxes.
 * If no primary was matched, the first phone becomes the primary. Numbers are not de-duplicated
 * across fields.
 */
package Contacts;

import Contacts.PhoneTypes.Types;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/** Lotus Contact Phones
 */
class LotusContactPhones extends BaseContactPhones {
    private static Logger _log = Logger.getLogger("mainlogger");
    private final Document _lotusDoc;
    public final HashMap<String, String> PhonesByVal = new HashMap<>();

    /** Constructor
     * @param lotusDoc - Lotus doc
     * @param parent - parent
     * @throws NotesException 
     */
    public LotusContactPhones(Document lotusDoc, LotusContact parent) throws NotesException {
        super(parent);
        _lotusDoc = lotusDoc;
        Vector<String> primPhone = _lotusDoc.getItemValue("PrimaryPhoneNumber");
        // A missing PrimaryPhoneNumber is replaced by a single "" so that the get(0) below cannot
        // fail.
        if (primPhone.size() <= 0) {
            primPhone = new Vector<String>(Arrays.asList(new String[] { "" }));
        }
        for(Entry<String, Entry<PhoneTypes.Types, String[]>> fld : Fields().entrySet()) {
            String[] fldNames = fld.getKey().split(",");//CHECK
            for(String fldName : fldNames) {
                Vector<String> phones = _lotusDoc.getItemValue(fldName);//FIX if exists>empty string field
                if (phones.size() > 0) {
                    boolean isFound = false;
                    // The primary is decided by exact comparison of the item's first value with
                    // the first PrimaryPhoneNumber value. On a match, the first non-blank number
                    // added from that item becomes PrimaryPhone.
                    boolean isPrimary = primPhone.get(0).equals(phones.get(0));
                    for(String phone : phones) {
                        if (DotNet.StringIsNullOrEmpty(phone)) { continue; }
                        String phoneTmp = DotNet.FixStringBeforeGoogle(phone.trim(), "");
                        if (DotNet.StringIsNullOrEmpty(phoneTmp)) { continue; }
                        Phones.add(new SimpleEntry(fld.getValue().getKey(), phoneTmp));
                        isFound = true;
                        if (isPrimary) {
                            isPrimary = false;
                            PrimaryPhone = phoneTmp;
                        }
                    }
                    // The search stops at the first alternative item that added a number, and an
                    // empty item moves on to the next name. For example, an empty PhoneNumber_8
                    // with AssistantPhone "555" gives (Other, "555").
                    if (isFound) { break; }
                }
            }
        }

        // Extras are added before FixFaxes so their work faxes are counted, and before the
        // fallback so an extra can become primary when no field gave a number.
        AddExtraPhones();

        FixFaxes();
        if (DotNet.StringIsNullOrEmpty(PrimaryPhone) && Phones.size() > 0) {
            PrimaryPhone = Phones.get(0).getValue();
        }
    }

    /** Getting fields
     * @return fields
     */
    public static LinkedHashMap<String, Entry<PhoneTypes.Types, String[]>> Fields() {
        // Each key lists alternative item names, and each value pairs the phone type with label
        // item names. Insertion order sets the order of Phones, which decides the fallback primary
        // and which work fax keeps its type.
        LinkedHashMap<String, Entry<PhoneTypes.Types, String[]>> nh = new LinkedHashMap<String, Entry<PhoneTypes.Types, String[]>>();

        nh.put("OfficePhoneNumber", new SimpleEntry<Types, String[]>(Types.Work, new String[] { "phonelabel_1", "DefaultLabel1" }));
        nh.put("OfficeFAXPhoneNumber", new SimpleEntry<Types, String[]>(Types.WorkFax, new String[] { "phonelabel_3", "DefaultLabel2" }));
        nh.put("CellPhoneNumber", new SimpleEntry<Types, String[]>(Types.Cell, new String[] { "phonelabel_5", "DefaultLabel3" }));
        nh.put("PhoneNumber_6", new SimpleEntry<Types, String[]>(Types.Pager, new String[] { "phonelabel_6", "DefaultLabel4" }));
        nh.put("PhoneNumber", new SimpleEntry<Types, String[]>(Types.Home, new String[] { "phonelabel_2", "DefaultLabel5" }));
        nh.put("HomeFAXPhoneNumber", new SimpleEntry<Types, String[]>(Types.HomeFax, new String[] { "phonelabel_4", "DefaultLabel6a" }));
        nh.put("PersPager", new SimpleEntry<Types, String[]>(Types.Cell, new String[] { "PersPagerLabel", "DefaultLabel7" }));
        nh.put("PhoneNumber_8,AssistantPhone", new SimpleEntry<Types, String[]>(Types.Other, new String[] { "DefaultLabel8" }));
        nh.put("PhoneNumber_9", new SimpleEntry<Types, String[]>(Types.Work, new String[] { "DefaultLabel9" }));
        nh.put("PhoneNumber_10,Home2Phone", new SimpleEntry<Types, String[]>(Types.Home, new String[] { "DefaultLabel10" }));

        return nh;
    }

    /** Add extra phones
     * @throws NotesException 
     */
    private void AddExtraPhones() throws NotesException {//FIX order by id
        Vector<String> extraPhones = _lotusDoc.getItemValue("GoogleExtraPhones");
        if (extraPhones.size() <= 0) { return; }

        for(String extraPhone : extraPhones) {
            // Entries have the form "rel~|~number" with the delimiter past index 0. The rel is
            // mapped through GetTypeByRel and the number is trimmed but not cleaned.
            int ind = extraPhone.indexOf("~|~");//TODO change to Google delimiters
            if (ind > 0) {
                String nm = extraPhone.substring(0, ind);
                String vl = extraPhone.substring(ind + "~|~".length()).trim();

                Phones.add(new SimpleEntry(PhoneTypes.GetTypeByRel(nm), vl));
            }
        }
    }

    /** Fix faxes: every work fax after the first becomes a home fax
     */
    private void FixFaxes() {
        // Only the first WorkFax in list order keeps its type. For example, [WorkFax a, Cell b,
        // WorkFax c] becomes [WorkFax a, Cell b, HomeFax c], and non-fax entries are carried over
        // unchanged.
        boolean isWorkFaxFound = false;
        ArrayList<Entry<Types, String>> newPhones = new ArrayList<>();
        for(Entry<Types, String> phone : Phones) {
            Types newType = phone.getKey();
            if (phone.getKey() == Types.WorkFax) {
                if (!isWorkFaxFound) {
                    isWorkFaxFound = true;
                } else {
                    newType = Types.HomeFax;
                }

                newPhones.add(new SimpleEntry(newType, phone.getValue()));
            } else {
                newPhones.add(phone);
            }
        }

        Phones = newPhones;
    }
}// Contacts.LotusContactPhones
