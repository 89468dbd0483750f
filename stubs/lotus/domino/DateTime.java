// Stand-in for the Notes client API (lotus.domino.DateTime of Notes.jar).
package lotus.domino;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Notes date/time: an instant in a time zone, or a date alone once setAnyTime was called.
 */
public class DateTime extends Base {

	private Date _date;
	private boolean _dateOnly;
	private final TimeZone _zone;

	DateTime(Date date, boolean dateOnly, TimeZone zone) {
		_zone = zone;
		_date = date;
		_dateOnly = false;
		if (dateOnly) {
			setDateOnly();
		}
	}

	private void setDateOnly() {
		Calendar cal = new GregorianCalendar(_zone);
		cal.setTime(_date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		_date = cal.getTime();
		_dateOnly = true;
	}

	boolean isDateOnly() {
		return _dateOnly;
	}

	public Date toJavaDate() throws NotesException {
		return new Date(_date.getTime());
	}

	/**
	 * The zone in whole hours with the Notes sign: zones east of Greenwich are negative
	 * (UTC+2 gives -2), the opposite of Java. Daylight saving is not part of it.
	 */
	public int getTimeZone() throws NotesException {
		return -(_zone.getRawOffset() / (60 * 60 * 1000));
	}

	/** Drops the time part; the value becomes a date alone. */
	public void setAnyTime() throws NotesException {
		setDateOnly();
	}

	@Override
	public String toString() {
		SimpleDateFormat fmt = new SimpleDateFormat(_dateOnly ? "MM/dd/yyyy" : "MM/dd/yyyy hh:mm:ss a z", Locale.US);
		fmt.setTimeZone(_zone);
		return fmt.format(_date);
	}
}
