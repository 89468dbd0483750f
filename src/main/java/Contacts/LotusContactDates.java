/*
 * Reads a Lotus Person document's Birthday, Anniversary and GoogleExtraDates items into the
 * date-only Google date fields of the contact. The anniversary is added to Dates before the
 * extras, so the creator's first-anniversary rule maps it back to the Anniversary item.
 */
package Contacts;

import Utils.StringUtils;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

class LotusContactDates extends BaseContactDates {
    private static Logger _log = Logger.getLogger("mainlogger");
    private final Document _lotusDoc;

    public LotusContactDates(Document lotusDoc, LotusContact parent) throws NotesException {
        super(parent);
        _lotusDoc = lotusDoc;
        // Only a Notes DateTime value is used; an empty or text item leaves Birthday unset.
        Vector dt = _lotusDoc.getItemValue("Birthday");
        if (dt.size() != 0 && dt.get(0) instanceof DateTime) {
            Date javaDate = ((DateTime) dt.get(0)).toJavaDate();
            Calendar calDate = new GregorianCalendar();
            calDate.setTime(javaDate);
            // Keeps the calendar date and drops the time; MONTH counts from zero, so March is 2
            // and becomes 3 here.
            this.Birthday = com.google.gdata.data.DateTime.parseDate(calDate.get(Calendar.YEAR)
                    + "-" + StringUtils.formatNumber(calDate.get(Calendar.MONTH) + 1, 2) + "-" +
                    StringUtils.formatNumber(calDate.get(Calendar.DAY_OF_MONTH), 2));
        }
        dt = _lotusDoc.getItemValue("Anniversary");
        if (dt.size() != 0 && dt.get(0) instanceof DateTime) {
            Date javaDate = ((DateTime) dt.get(0)).toJavaDate();
            Calendar calDate = new GregorianCalendar();
            calDate.setTime(javaDate);

            com.google.gdata.data.DateTime t = com.google.gdata.data.DateTime.parseDate(calDate.get(Calendar.YEAR)
                    + "-" + StringUtils.formatNumber(calDate.get(Calendar.MONTH) + 1, 2) + "-" +
                    StringUtils.formatNumber(calDate.get(Calendar.DAY_OF_MONTH), 2));
            // Labelled "anniversary", the key the creator looks for when writing back.
            this.Dates.add(new AbstractMap.SimpleEntry<String, com.google.gdata.data.DateTime>("anniversary", t));
        }

        AddExtraDates();
    }

    /**
     * Parses label~|~date entries written by the creator; an entry without the separator or with
     * an empty label is skipped.
     */
    private void AddExtraDates() throws NotesException {
        Vector<String> extraDates = _lotusDoc.getItemValue("GoogleExtraDates");
        if (extraDates.size() <= 0) return;
        for (String extraDate : extraDates) {
            try {
                int ind = extraDate.indexOf("~|~");
                if (ind > 0) {
                    String nm = extraDate.substring(0, ind);
                    String vl = extraDate.substring(ind + "~|~".length()).trim();
                    com.google.gdata.data.DateTime dt = com.google.gdata.data.DateTime.parseDate(vl);
                    // Marked date-only so the time part is dropped.
                    dt.setDateOnly(true);
                    Dates.add(new AbstractMap.SimpleEntry<String, com.google.gdata.data.DateTime>(nm, dt));
                }
            }
            catch(RuntimeException ex) {
                // A date that fails to parse is logged and skipped; the remaining entries are
                // still read.
                _log.warn(String.format(Lang.Log_LotusContDatesCantAddExtra, ex.getMessage()));
            }
        }
    }
}
