/*
 * Copies the name parts of a Lotus contact into the inherited name fields; each value is trimmed
 * and passed through FixStringBeforeGoogle.
 */
package Contacts;

import Syncronization.Settings.Settings;

import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/** Lotus Contact Names.
 */
class LotusContactNames extends BaseContactNames {
    /** Logger
     */
    private static Logger _log = Logger.getLogger("mainlogger");

    /** Constructor
     * @param lotusDoc - Lotus doc
     * @param parent - parent
     * @param settings - settings
     * @throws NotesException 
     */
    public LotusContactNames(Document lotusDoc, LotusContact parent, Settings settings) throws NotesException {
        super(parent);
        Prefix = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("Title").trim(), "");
        // A Title or Suffix of exactly "0" is treated as no value.
        if (Prefix.equals("0")) Prefix = "";
        Suffix = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("Suffix").trim(), "");
        if (Suffix.equals("0")) Suffix = "";
        Vector<String> fullNameLst = lotusDoc.getItemValue("FullName");
        // Only the first FullName value is used, and an item with no values gives an empty string.
        String fnTmp = fullNameLst.size() == 0 ? "" : fullNameLst.get(0).trim();
        String fn = DotNet.FixStringBeforeGoogle(LotusHelperFromDotNet.GetAbbreviated(fnTmp), "");
        // After abbreviation, everything from the first "/" onward is dropped, so "Ann
        // Lee/Sales/Org" becomes "Ann Lee".
        int ind = fn.indexOf("/");
        FullName = ind < 0 ? fn : fn.substring(0, ind);
        FirstName = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("FirstName").trim(), "");
        MiddleName = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("MiddleInitial").trim(), "");
        LastName = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("LastName").trim(), "");
        ShortName = DotNet.FixStringBeforeGoogle(lotusDoc.getItemValueString("ShortName").trim(), "");
    }
}//Contacts.LotusContactNames
