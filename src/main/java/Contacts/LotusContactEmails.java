/*
 * Reads a Lotus contact document and fills the inherited Emails list with (type, address) pairs
 * and sets PrimaryEmail. The constructor first checks the SavedUpdate item to choose between the
 * R8 and R5 field maps. It then reads those fields in passes: pass n reads the n-th
 * comma-separated item name of every key. Next it picks the primary address and appends
 * GoogleExtraEmails entries. Last, FixEmails rewrites every value through InternetAddress. The
 * fields feed the list in map order, so that order decides which type a duplicate address keeps.
 */
package Contacts;

import Contacts.EmailTypes.Types;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/** Lotus Contact Emails
 */
class LotusContactEmails extends BaseContactEmails {
    private static Logger _log = Logger.getLogger("mainlogger");
    private final Document _lotusDoc;
    public final HashMap<String, String> EmailsByVal = new HashMap<>();

    /** Constructor
     * @param lotusDoc - Lotus doc
     * @param contactsEngine - contacts engine
     * @param parent - parent
     * @throws NotesException 
     */
    public LotusContactEmails(Document lotusDoc, ContactsEngine contactsEngine, LotusContact parent) throws NotesException {
        super(parent);
        _lotusDoc = lotusDoc;
        Vector<String> savedUpdateValues = _lotusDoc.getItemValue("SavedUpdate");
        // The R8 layout is chosen only when SavedUpdate has a first value that is not empty; a
        // missing or blank item selects the R5 map.
        boolean isR8 = savedUpdateValues.size() > 0 && !DotNet.StringIsNullOrEmpty(savedUpdateValues.get(0));
        try {
            // The loop has no bound and ends only on a pass where no key has a name at index
            // currFieldNum. For example, the R8 keys have 3, 2, 2, 2 and 2 names, so passes 0 to 2
            // read items and pass 3 breaks.
            for (int currFieldNum = 0;;currFieldNum++) {
                boolean isFieldFound = false;
                for(Entry<String, LotusContEmailFld> fld : Fields(isR8).entrySet()) {
                    boolean isEmailFld;
                    // Without a type item the slot always counts as email. Otherwise the type item
                    // must be missing, blank or "5" for its values to be taken.
                    if (DotNet.StringIsNullOrEmpty(fld.getValue().FldEmailType)) {
                        isEmailFld = true;
                    } else {
                        Vector<String> tmp = _lotusDoc.getItemValue(fld.getValue().FldEmailType);
                        isEmailFld = tmp.size() <= 0 || DotNet.StringIsNullOrEmpty(tmp.get(0)) || tmp.get(0).equals("5");
                    }
                    String[] fldNames = fld.getKey().split(",");
                    if (currFieldNum < fldNames.length) {
                        String fldName = fldNames[currFieldNum];
                        // The flag is set whenever the key has a name at this index, even if the
                        // item turns out empty or not an email, so the loop continues to the next
                        // pass.
                        isFieldFound = true;
                        Vector<String> emails = _lotusDoc.getItemValue(fldName);
                        if (emails.size() > 0 && isEmailFld) {
                            boolean isFound = false;
                            ArrayList<String> tmpEmailsList = new ArrayList<>();
                            for(String email : emails) {
                                // Each value is cleaned and then trimmed, and is skipped if it is
                                // blank after either step.
                                String emailFixed = DotNet.FixStringBeforeGoogle(email, "");
                                if (DotNet.StringIsNullOrEmpty(emailFixed)) { continue; }
                                String emailTmp = emailFixed.trim();
                                if (DotNet.StringIsNullOrEmpty(emailTmp)) { continue; }
                                boolean isEmailFound = false;
                                for(Entry<Types, String> e : Emails) {
                                    if (e.getValue().compareToIgnoreCase(emailTmp) == 0) {
                                        isEmailFound = true;
                                    }
                                }
                                if (isEmailFound) { continue; }
                                Emails.add(new SimpleEntry(fld.getValue().FldType, emailTmp));
                                isFound = true;
                            }
                        }
                    }
                }

                if (!isFieldFound) {
                    break;
                }
            }

            // For the R5 layout the primary is simply the first collected address, which follows
            // the field-map order.
            if (!isR8) {//r5
                if (Emails.size() > 0) {
                    PrimaryEmail = Emails.get(0).getValue();
                }
            } else {//r8
                // AddPrimaryEmail searches Emails, so it must run after the collection loop.
                AddPrimaryEmail();//must be after Emails.Add
            }

            // Extra emails are appended after the primary is chosen, so they play no part in that
            // choice. They are also not checked against addresses already collected.
            AddExtraEmails();
            FixEmails();
        } catch(RuntimeException ex) {
            // Only runtime exceptions are logged here before being rethrown; a NotesException
            // passes out of the constructor without this log line.
            _log.warn(String.format(Lang.Log_LotusContEmailsErrIn, ex.getMessage(), "debug"));
            throw ex;
        }
    }

    /** Add primary email
     * @throws NotesException 
     */
    private void AddPrimaryEmail() throws NotesException {
        // The first MailAddress value is matched case-insensitively, and PrimaryEmail takes the
        // spelling stored in Emails. If nothing matches, the first collected address is used.
        Vector<String> primaryEmail = _lotusDoc.getItemValue("MailAddress");

        if (primaryEmail.size() > 0) {
            for(Entry<Types, String> email : Emails) {
                if (email.getValue().equalsIgnoreCase(primaryEmail.get(0))) {
                    PrimaryEmail = email.getValue();
                    break;
                }
            }
        }

        if (Emails.size() > 0 && DotNet.StringIsNullOrEmpty(PrimaryEmail)) {
            PrimaryEmail = Emails.get(0).getValue();
        }
    }

    /** Add extra emails;
     */
    private void AddExtraEmails() throws NotesException {//FIX order by id
        // Entries have the form "rel" + Delim + "address". The delimiter must sit past index 0, so
        // entries with an empty rel or no delimiter are dropped. The rel is mapped to a type by
        // GetTypeByRel, and the address is trimmed but not cleaned.
        Vector<String> extraEmails = _lotusDoc.getItemValue("GoogleExtraEmails");
        if (extraEmails.size() <= 0) { return; }

        for(String extraEmail : extraEmails) {
            int ind = extraEmail.indexOf(EmailTypes.Delim);
            if (ind > 0) {
                String nm = extraEmail.substring(0, ind);
                String vl = extraEmail.substring(ind + EmailTypes.Delim.length()).trim();

                Emails.add(new SimpleEntry(EmailTypes.GetTypeByRel(nm), vl));
            }
        }
    }

    /** Fix emails: check email validity
     */
    private void FixEmails() {
        ArrayList<Entry<Types, String>> newEmails = new ArrayList<>();

        for(Entry<Types, String> emailPair : Emails) {
            InternetAddress addr = null;
            try {
                addr = new InternetAddress(emailPair.getValue());
            } catch(Exception e) {}

            newEmails.add(new SimpleEntry(emailPair.getKey(), addr == null ? emailPair.getValue() : addr.getAddress()));
        }

        Emails = newEmails;
    }

    /** Get fields
     * @param isR8Design - is R8+ design
     * @return Fields
     */
    public static LinkedHashMap<String, LotusContEmailFld> Fields(boolean isR8Design) {
        // Each key lists alternative item names that the constructor reads one index per pass.
        // Each value supplies the FldType given to the addresses found and the FldEmailType item
        // that gates them. The LinkedHashMap keeps insertion order, which the constructor relies
        // on for duplicate handling and the R5 primary.
        LinkedHashMap<String, LotusContEmailFld> hm = new LinkedHashMap<String, LotusContEmailFld>();
        if (isR8Design) {
            hm.put("email_1,MailAddress,InternetAddress", new LotusContEmailFld(Types.Work, new String[] { "ELabel1" }, "MS_email_1"));
            hm.put("MiscPhone1,HomeEmail", new LotusContEmailFld(Types.Home, new String[] { "ELabel2", "MiscLabel1" }, "MS_miscphone1"));
            hm.put("MiscPhone2,Work1Email", new LotusContEmailFld(Types.Other, new String[] { "ELabel3", "MiscLabel2" }, "MS_miscphone2"));
            hm.put("MiscPhone3,Work2Email", new LotusContEmailFld(Types.Work, new String[] { "ELabel4", "MiscLabel3" }, "MS_miscphone3"));
            hm.put("email_5,SchoolEmail", new LotusContEmailFld(Types.Home, new String[] { "ELabel5" }, "MS_email_5"));
        } else {//r5
            hm.put("MailAddress,InternetAddress", new LotusContEmailFld(Types.Work, new String[] { "" }, ""));
            hm.put("MiscPhone1", new LotusContEmailFld(Types.Home, new String[] { "MiscLabel1" }, ""));
            hm.put("MiscPhone2", new LotusContEmailFld(Types.Other, new String[] { "MiscLabel2" }, ""));
            hm.put("MiscPhone3", new LotusContEmailFld(Types.Work, new String[] { "MiscLabel3" }, ""));
            hm.put("email_5", new LotusContEmailFld(Types.Home, new String[] { "ELabel5" }, ""));
        }
        return hm;
    }
}
