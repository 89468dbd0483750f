/*
 * Shared helpers for strings, dates and small system lookups. They convert UTC and local
 * timestamps through per-thread SimpleDateFormat caches, clean up Message-ID header values, join
 * and split lists, join paths, and format stack traces and error messages. Others read the jar
 * manifest, Base64-decode text and perform null-safe checks. Most methods stand alone; the date
 * converters share the two formatter maps, and getErrorMessage builds log text for other helpers
 * here and in NetworkingUtils.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;

public class StringUtils {
	private static Logger _logger = Logger.getLogger("mainlogger");

    /**
     * Millisecond pattern shared by both caches, so text produced by one formatter parses back
     * exactly with the other.
     */
    private final static String DateFormatFull = "yyyy-MM-dd HH:mm:ss.SSS";
    
    /**
     * Keyed by thread id because SimpleDateFormat keeps mutable state; each thread gets its own
     * instance, created lazily under the map's lock.
     */
    private final static HashMap<Long, SimpleDateFormat> _utcFormatter = new HashMap<Long, SimpleDateFormat>();
    private final static HashMap<Long, SimpleDateFormat> _localFormatter = new HashMap<Long, SimpleDateFormat>();


	/**
	 * The lock guards only lookup and insert; the returned instance is used without locking
	 * because no other thread is handed it.
	 */
	private static SimpleDateFormat getUtcFormatter() {
		long id = Thread.currentThread().getId();
		synchronized(_utcFormatter) {
			if (!_utcFormatter.containsKey(id)) {
				SimpleDateFormat newFormat = new SimpleDateFormat(DateFormatFull, Locale.US);
				newFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				_utcFormatter.put(id, newFormat);
			}
			return _utcFormatter.get(id);
		}
	}

	private static SimpleDateFormat getLocalFormatter() {
		long id = Thread.currentThread().getId();
		synchronized(_localFormatter) {
			if (!_localFormatter.containsKey(id)) {
				SimpleDateFormat newFormat = new SimpleDateFormat(DateFormatFull, Locale.US);
				newFormat.setTimeZone(TimeZone.getDefault());
				_localFormatter.put(id, newFormat);
			}
			return _localFormatter.get(id);
		}
	}

	/**
	 * True only when the text parses as an int: null, empty, decimals and out-of-range values such
	 * as 3000000000 all give false.
	 */
	public static boolean inNumeric(String numStr) {
		try {
			Integer.parseInt(numStr);
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	public static String convertTimeToUtcString(Date localDate) {
		return getUtcFormatter().format(localDate);
	}
	
	/**
	 * Formats the instant as local wall-clock text, then reads that text as UTC, shifting the Date
	 * by the zone offset; in a UTC+2 zone 10:00Z becomes 12:00Z.
	 */
	public static Date convertUtcTimeToLocal(Date utcTime) throws ParseException {
		return getUtcFormatter().parse(getLocalFormatter().format(utcTime));
	}
	
	/**
	 * The inverse shift: UTC wall-clock text is read as local time, so in a UTC+2 zone 10:00Z
	 * becomes 08:00Z.
	 */
	public static Date convertLocalTimeToUtc(Date localTime) throws ParseException {
		return getLocalFormatter().parse(getUtcFormatter().format(localTime));
	}
	
	/**
	 * Returns null instead of throwing when the start of the text does not fit the full pattern.
	 */
	public static Date convertStringToUtcTime(String dtStr) { 
		try {
			return getUtcFormatter().parse(dtStr);
		} catch(ParseException e) { 
			return null; 
		}
	} 

    // remove invalid symbols
    // add '@' if not exists
    // if messageId is half-formatted: lack of part after '@' - replace fake text (or nothing) with normal text
    
    public static String normalizeMessageID(String messageId) {
    	if (messageId == null)
    		return null;
    	
    	// A comma anywhere makes comma the output separator; without one, bracketed ids are
    	// concatenated with nothing between them.
    	String delim = messageId.contains(",") ? "," : "";
		StringBuilder res = new StringBuilder();
    	
    	if (messageId.contains("<") && messageId.contains(">")) {
    		int ind = 0;
    		while (ind <= messageId.length()) {
    			int indOpen = messageId.indexOf("<", ind);
    			if (indOpen < 0)
    				break;
    			int indClose = messageId.indexOf(">", indOpen);
    			if (indClose < 0)
    				break;
    			// Resuming at the closing bracket makes the next search begin after this pair.
    			ind = indClose;
    			
    			if (res.length() > 0)
    				res.append(delim);
    			
				res.append("<").append(normalizeOneMessageID(messageId.substring(indOpen + 1, indClose))).append(">");
    		}
    	} else {
    		// Unbracketed ids are split on the comma or on single spaces; empty pieces from
    		// repeated separators normalize to "" and are skipped.
    		if (delim.length() <= 0)
    			delim = " ";
    		
    		String[] arr = messageId.split(delim);
    		for (int i = 0; i < arr.length; i++) {
   				String tmpMessId = normalizeOneMessageID(arr[i]);
    			if (tmpMessId.length() > 0) {
        			if (res.length() > 0)
        				res.append(delim);
        			res.append(tmpMessId);
    			}
    		}
    	}
    	
    	return res.toString();
    }
    
    /**
     * Whitelist of letters, digits, - . @ < > + _ and space, also matched one character at a time
     * below to filter out everything else.
     */
    private static final Pattern messageIdPattern = Pattern.compile("[a-zA-Z\\d\\-\\.\\@\\<\\>\\+\\_\\ ]*");
    
    private static String normalizeOneMessageID(String messageId) {
    	if (messageId == null)
    		return "";
    	messageId = messageId.trim();
    	if (messageId.length() <= 0)
			return "";

    	try {
        	StringBuilder str = new StringBuilder();
            Matcher matcher = messageIdPattern.matcher(messageId);
    		// When the whole id fails the whitelist, only allowed characters are kept, e.g.
    		// "ab#c@d" becomes "abc@d"; if none survive, the text is left unchanged.
    		if (!matcher.matches()) {
    			for (int n = 0; n < messageId.length(); n++) {
    				String ch = messageId.substring(n, n + 1);
    	            matcher = messageIdPattern.matcher(ch);
    	    		if (matcher.matches())
    	    			str.append(ch);
    			}
    			if (str.length() > 0)
    				messageId = str.toString();
    		}

    		
            // remove double '@'
    		str = new StringBuilder();
    		boolean isSymbFound = false;
    		// Scanning from the end keeps only the last '@' and drops every earlier one, building
    		// the text reversed; it is flipped back below, so "a@b@c" becomes "ab@c".
    		for (int n = messageId.length() - 1; n >= 0; n--) {
    			String ch = messageId.substring(n, n + 1);
    			boolean isSymb = ch.equalsIgnoreCase("@");
    			if (!isSymb || !isSymbFound)
    				str.append(ch);
    			if (isSymb && !isSymbFound)
    				isSymbFound = true;
    		}
    		if (str.length() > 0) {
            	StringBuilder restored = new StringBuilder();
            	String reversed = str.toString();
    			for (int n = reversed.length() - 1; n >= 0; n--) {
    				restored.append(reversed.substring(n, n + 1));
    			}
    			messageId = restored.toString();
    		}
            
            
    		if (messageId.length() > 0) {
    			// add symbol '@' if not exists
    			if (!messageId.contains("@"))
    				messageId = messageId + "@";
    			
    			// if messageId is half-formatted: lack of part after '@' - add some text after the symbol
    			int ind = messageId.lastIndexOf("@");
    			if (ind >= messageId.length() - 1)
    				messageId = messageId + "temp.mailsync.example";
    		}
    	} catch (Exception ex) {
        	// On failure, the id as far as it was processed is returned.
        	_logger.warn(StringUtils.getErrorMessage(ex), ex);
    	}
    	
    	return messageId;
    }
	
	/**
	 * The delimiter is added only once output is non-empty, so leading empty items vanish: ["",
	 * "a", "b"] with "," gives "a,b". A null input gives "", and items must be non-null.
	 */
	public static String implode(Iterable<String> arrayList, String delimiter) {
		StringBuilder res = new StringBuilder();
		
		if (arrayList != null) {
			for (Object item : arrayList) {
				if (res.length() > 0)
					res.append(delimiter);
				res.append(item.toString());
			}
		}
		
		return res.toString();
	}

	/**
	 * Same joining rule as the Iterable overload, applied to an array.
	 */
	public static String implode(String[] arrayList, String delimiter) {
		StringBuilder res = new StringBuilder();
		
		if (arrayList != null) {
			for (Object item : arrayList) {
				if (res.length() > 0)
					res.append(delimiter);
				res.append(item.toString());
			}
		}
		
		return res.toString();
	}
	
	/**
	 * The delimiter is a regular expression, so "." or "|" needs escaping; split drops trailing
	 * empty strings, e.g. "a,b,," gives [a, b].
	 */
	public static ArrayList<String> explode(String value, String arrayDelimiter) {
		ArrayList<String> res = new ArrayList<String>();
		String[] arr = value.split(arrayDelimiter);
		for (String item : arr)
			res.add(item);
		return res;
	}
	
	/**
	 * Uses the first backslash or slash found in path1, then in path2, else the OS default;
	 * "C:\data" and "x.txt" give "C:\data\x.txt". Only one leading separator is stripped from
	 * path2.
	 */
	public static String combineFilePath(String path1, String path2) {
		String delim = "";
		path1 = path1.trim();
		path2 = path2.trim();
		
		if (path1.contains("\\")) {
			delim = "\\";
		} else if (path1.contains("/")) {
			delim = "/";
		} else if (path2.contains("\\")) {
			delim = "\\";
		} else if (path2.contains("/")) {
			delim = "/";
		}
		if (delim.length() <= 0) {
			delim = (Settings.CurrentOS.get() == Settings.CurrentOS.System.WINDOWS) ? "\\" : "/"; 
		}

		if (!path1.endsWith(delim))
			path1 += delim;
		if (path2.startsWith(delim))
			path2 = path2.substring(1);
		
		return path1 + path2;
	}
	
	/**
	 * Midnight at the start of the current day in the default time zone.
	 */
	public static Date getToday() {
		java.util.Calendar today = new java.util.GregorianCalendar();
		today.set(java.util.Calendar.HOUR_OF_DAY, 0);
		today.set(java.util.Calendar.MINUTE, 0);
		today.set(java.util.Calendar.SECOND, 0);
		today.set(java.util.Calendar.MILLISECOND, 0);
		return today.getTime();
	}
	
	public static StringBuilder getStackTrace(Thread thread) {
		StringBuilder res = new StringBuilder();
		if (thread == null)
			res.append("WARN: thread is null");
		
		else {
			StackTraceElement[] stack = thread.getStackTrace();
			// Frames 0 and 1 are skipped; for the calling thread these are Thread.getStackTrace
			// and this method.
			for (int n = 2; n < stack.length; n++) {
				res.append("\t at ")
					.append(stack[n].getClassName()).append(".")
					.append(stack[n].getMethodName())
					.append("(")
					.append(stack[n].isNativeMethod() ? "Native Method" : stack[n].getFileName())
					.append((stack[n].getLineNumber() > 0 ? (":" + stack[n].getLineNumber()) : ""))
					.append(")");
				if (n < stack.length - 1)
					res.append("\n");
			}
		}
		return res;
	}
	
	/**
	 * Only threads whose names start with "ASM " are logged; all others are ignored.
	 */
	public static void printAllStackTraces(String title) {
		_logger.debug(title);
		Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();
		Iterator i = liveThreads.keySet().iterator();
		while (i.hasNext()) {
			Thread key = (Thread) i.next();
			if (key.getName().startsWith("ASM ")) {
				StringBuilder log = new StringBuilder();
				log.append("Thread \"").append(key.getName()).append("\" Stack:\n");
				StackTraceElement[] trace = liveThreads.get(key);
				for (int j = 0; j < trace.length; j++) {
					log.append("\tat ").append(trace[j]);
					if (j < trace.length - 1)
						log.append("\n");
				}
				_logger.debug(log.toString());
			}
		}
	}
	
	/**
	 * Prefers a NotesException's text; otherwise an UnknownHostException gets a prefix, a
	 * non-blank message gives "ClassName: message", and anything else uses toString(), e.g. new
	 * IOException() gives "java.io.IOException".
	 */
	public static String getErrorMessage(Throwable ex) {
		String message = "";
		if (ex instanceof lotus.domino.NotesException) {
			lotus.domino.NotesException notesEx = (lotus.domino.NotesException) ex;
			message = (notesEx.text != null && notesEx.text.length() > 0) ? notesEx.text : "";
		}

		if (message.length() <= 0) {
			if (ex instanceof UnknownHostException) {
				message = "Unknown host exception: " + ex.getMessage();
			} else {
				message = (ex.getMessage() != null && ex.getMessage().trim().length() > 0) ? 
						ex.getClass().getName() + ": " + ex.getMessage() :
						ex.toString();
			}
		}

		return message;
	}
	
	private static Manifest _manifest = null;
	/**
	 * Reads the manifest once and caches it, looking for the jar in the working directory and then
	 * under lib/; a failed read caches an empty Manifest, so later calls get empty attributes
	 * without retrying.
	 */
	public static Attributes getManifestAttributes() {
		if (_manifest == null) {
			String jarName = "AweSync.Mail.jar";
			try {
				String prefix = new File(jarName).exists() ? "" : "lib/";
				JarFile jar = new JarFile(prefix + jarName);
				_manifest = jar.getManifest();
				jar.close();
			} catch (IOException ex) {
				_logger.warn("Can't open manifest from JAR file \"" + jarName + "\": " + getErrorMessage(ex), ex);
				_manifest = new Manifest();
			}
		}
		return _manifest.getMainAttributes();
	}

	static String getProductTitle() {
		Attributes attributes = getManifestAttributes();
		// Null when the attribute is absent, which includes the case of a failed manifest read.
		return attributes.getValue("Implementation-Title");
	}
	
	public static String dateToString(java.util.Date dt) {
		GregorianCalendar cal = new java.util.GregorianCalendar();
		cal.setTime(dt);
		// Calendar months are zero-based, hence the +1: month 0 prints as 01, and the day is
		// padded to two digits as well.
		return cal.get(GregorianCalendar.YEAR) + "-" + formatNumber(cal.get(GregorianCalendar.MONTH) + 1, 2) + "-" + formatNumber(cal.get(GregorianCalendar.DAY_OF_MONTH), 2);
	}

	public static String UrlEncode(String str) throws UnsupportedEncodingException {
		// URLEncoder produces form encoding with '+' for spaces; replacing it gives path-style
		// encoding, e.g. "a b" becomes "a%20b". A literal plus is already %2B, so it is
		// unaffected.
		return URLEncoder.encode(str, "utf-8").replace("+", "%20");
	}
	
	/**
	 * A null vector gives an empty list; null elements are skipped and the others are stored via
	 * toString.
	 */
	public static ArrayList<String> convertVectorToArray(Vector vector) {
		ArrayList<String> arr = new ArrayList<String>();
		if (vector != null) {
			for (Object str : vector) {
				if (str != null) {
					arr.add(str.toString());
				}
			}
		}
		return arr;
	}
	
	public static boolean isInetAddress(String inetAddress) {
		if (inetAddress.contains("<") && inetAddress.contains(">")) {
			int ind = inetAddress.indexOf("<");
			inetAddress = inetAddress.substring(ind + 1, inetAddress.indexOf(">", ind + 1));
		}
		return EmailValidator.getInstance().isValid(inetAddress);
	}

	private static String convertToEntity(String decimalValue) {
		return "\\u" + decimalValue;
	}
	
	public static String createImapSessId() {
		// Hex form of the bit pattern of a random double in [0, 1).
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	public static String formatToLocalDate(Date licUntilDate) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(licUntilDate);
	}

	/**
	 * With doEncode false, the UTF-8 bytes of text are Base64-decoded; with true, they are encoded
	 * instead. Output is drained in 1 KB chunks until read returns 0 or less.
	 */
	public static byte[] base64ToBytes(String text, boolean doEncode) throws IOException {
        ByteArrayInputStream outBytes = new ByteArrayInputStream(text.getBytes("utf-8"));
        final Base64InputStream bytesInput = new Base64InputStream(outBytes, doEncode);
        ByteArrayOutputStream res = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        int read;
        while ((read = bytesInput.read(bytes)) > 0)
       		res.write(bytes, 0, read);
        return res.toByteArray();
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() <= 0;
	}
	
	public static boolean isNullOrEmpty(ArrayList<String> arr) {
		// Only the first element is examined, so ["", "x"] counts as empty.
		return (arr == null || arr.size() <= 0 || isNullOrEmpty(arr.get(0)));
	}

	private static String _newLine = null;
	/**
	 * Cached after the first lookup; falls back to CRLF if the property is missing or empty.
	 */
	public static String getLineSeparator() {
		if (isNullOrEmpty(_newLine)) {
			_newLine = System.getProperty("line.separator", null);
			if (isNullOrEmpty(_newLine)) {
				_newLine = "\r\n";
			}
		}
		return _newLine;
	}
	
	public static String formatNumber(int num, int size) {
		// Zero-pads to at least size digits, e.g. (7, 2) gives "07", while longer numbers are kept
		// whole; size must be at least 1 for the format to be valid.
		return String.format("%0" + size + "d", num);
	}
	public static boolean contains(String strToFind, List<String> strings, boolean caseSensitive) {
		if (strings == null)
			return false;
		
		for (String str : strings) {
			// A null on either side ends the search at that element: with a non-null strToFind,
			// [null, "a"] returns false for "a", and a null strToFind matches only when the first
			// element is null.
			if (str == null && strToFind == null)
				return true;
			else if (str == null || strToFind == null)
				return false;

			if (caseSensitive && str.equals(strToFind)) {
				return true;
			} else if (!caseSensitive && str.equalsIgnoreCase(strToFind)) {
				return true;
			}
		}
		
		return false;
	}
	
}
