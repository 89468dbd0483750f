/*
 * Base visitor with a new-document flag, true by default, and a helper that turns milliseconds
 * into a Lotus date.
 */
package Contacts;

import Utils.LotusHelper;

import java.util.Date;
import java.util.GregorianCalendar;

import lotus.domino.DateTime;
import lotus.domino.NotesException;

public class BaseContactsCreator extends BaseVisitorContacts
{
    protected boolean _isNewDoc = true;

    protected final boolean getIsNewDoc()
    {
        return _isNewDoc;
    }

    protected final void setIsNewDoc(boolean value)
    {
        _isNewDoc = value;
    }

    // Translates time from long to Lotus date-time format
    DateTime LotusDate(long value) throws NotesException
    {
        // The calendar uses the default time zone and setAnyTime clears the time part, so only the
        // local calendar date of the millisecond value is kept.
        GregorianCalendar gregCal = new GregorianCalendar();
        gregCal.setTime(new Date(value));
        DateTime dt = LotusHelper.getSession("", null).createDateTime(gregCal);
        dt.setAnyTime();
        return dt;
    }
}
