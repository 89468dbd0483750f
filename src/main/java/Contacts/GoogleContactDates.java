/*
 * Reads the birthday and events of a Google ContactEntry into the base date lists. Dates not after
 * 1701-01-01 are discarded. Events are keyed by rel, or by "LABEL:" plus the label when no rel is
 * set, the same keys GoogleContactCreator decodes.
 */
package Contacts;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Event;

import java.util.AbstractMap;

import org.apache.log4j.Logger;

class GoogleContactDates extends BaseContactDates {

	private static Logger _log = Logger.getLogger("mainlogger");

	public GoogleContactDates(ContactEntry googleDoc, GoogleContact parent) {
        super(parent);
        DateTime minDate = DateTime.parseDate("1701-01-01");
        try
        {
            if(googleDoc.hasBirthday())
            {
                Birthday = DateTime.parseDateTimeChoice(googleDoc.getBirthday().getWhen());
                // A birthday before the minimum is discarded. A parse failure is logged and leaves
                // Birthday unset by this code.
                if (Birthday.compareTo(minDate)<0)
                    Birthday = null;
            }
        }
        catch(Exception ex)
        {
            _log.warn(String.format(Lang.Log_GoogleContDatesCantParse, googleDoc.getBirthday(), ex.getMessage()), ex);
        }
        for(Event day : googleDoc.getEvents())
        {
            // Only event dates strictly after the minimum are kept.
            if (day.getWhen().getStartTime().compareTo(minDate)>0)
                Dates.add(new AbstractMap.SimpleEntry<String, DateTime>(DotNet.StringIsNullOrEmpty(day.getRel()) ? "LABEL:" + day.getLabel() : day.getRel(), day.getWhen().getStartTime()));
        }
    }

}
