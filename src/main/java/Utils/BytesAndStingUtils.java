/*
 * Helpers for writing text to output streams with XML escaping, for CR-LF newlines and for temp
 * directory paths. The char-array writer splits its range into chunks of at most 300 chars,
 * escapes each chunk and writes its bytes through the byte writer, which logs write failures
 * instead of throwing them.
 */
package Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import org.apache.log4j.Logger;

public class BytesAndStingUtils {

	private static Logger _logger = Logger.getLogger("mainlogger");
	
	public static void writeToOutputStream(OutputStream outputStream, byte[] bytes) {
		// Null or empty input is skipped; an IOException is only logged, so callers cannot detect
		// a failed write.
		if(bytes == null || bytes.length <= 0) return;
		try {
			outputStream.write(bytes);
		} catch (IOException e) {
			_logger.error(StringUtils.getErrorMessage(e), e);
		}
	}
	public static void writeToOutputStream(OutputStream outputStream, String str) {
		if(str == null || str.length() <= 0) return;
		// getBytes without a charset encodes with the platform default.
		writeToOutputStream(outputStream, str.getBytes());
	}

	public static void writeToOutputStream(OutputStream outputStream, char[] ch, int initStart, int initLength) {
		int bufferLength = 300;
		// Example: initStart 0, initLength 650 gives chunks of 300, 300 and 50; if ch[299] is a
		// high surrogate the first chunk is 299 and the next starts at 299.
		for (int i = initStart, length; i < initStart + initLength; i += length){
			length = Math.min(bufferLength, initStart + initLength - i);
			// a chunk ends before a high surrogate, so a surrogate pair stays in one chunk
			if (length > 1 && Character.isHighSurrogate(ch[i + length - 1])) length--;
			String tmpStr = new String(ch, i, length);
			writeToOutputStream(outputStream, convertStringForXML(tmpStr));
		}
	}

	/**
	 * Escapes only < > " ' and &; every other char, control chars included, is copied unchanged.
	 */
	public static String convertStringForXML(String aText) {
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = 
				new StringCharacterIterator(aText);
		char character =  iterator.current();
		while (character != CharacterIterator.DONE ){
			if (character == '<') {
				result.append("&lt;");
			}
			else if (character == '>') {
				result.append("&gt;");
			}
			else if (character == '\"') {
				result.append("&quot;");
			}
			else if (character == '\'') {
				result.append("&#039;");
			}
			else if (character == '&') {
				result.append("&amp;");
			}
			else {
				//the char is not a special one
				//add it to the result as is
				result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

	public static String getNewLine(){
		return "\r\n";
	}

	public static byte[] getNewLineBytes(){
		return getNewLine().getBytes(); 
	}
		
	public static String getTempFolder(String subfolder) throws IOException{
		String tmpDir =System.getProperty("java.io.tmpdir").trim();
		String delim = tmpDir.contains("\\") ? "\\" : "/";
		// With tmpdir "/tmp" and subfolder "x" the result is "/tmp/x/"; a blank subfolder gives
		// just "/tmp/". mkdirs' result is ignored, so the path is returned even if creation
		// failed.
		String path = tmpDir + (!tmpDir.endsWith(delim) ? delim : "") + (subfolder.trim().length() <= 0 ? "" : subfolder + delim);
		new File(path).mkdirs();
		return path;
	}

}
