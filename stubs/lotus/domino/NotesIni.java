// Stand-in for the Notes client API (lotus.domino, Notes.jar): the notes.ini of a data folder.
package lotus.domino;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * "Name=Value" lines; section headers ("[Notes]") and lines starting with ';' or '#' are skipped.
 * Names are matched without regard to case.
 */
final class NotesIni {

	private final Map<String, String> _values = new HashMap<String, String>();

	NotesIni(File file) throws NotesException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int ind = line.indexOf('=');
				if (line.startsWith("[") || line.startsWith(";") || line.startsWith("#") || ind <= 0) {
					continue;
				}
				_values.put(line.substring(0, ind).trim().toLowerCase(), line.substring(ind + 1).trim());
			}
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, "Cannot read " + file + ": " + ex.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/** The value, or "" when the entry is absent. */
	String get(String name) {
		String val = _values.get(name.toLowerCase());
		return val == null ? "" : val;
	}

	boolean has(String name) {
		return _values.containsKey(name.toLowerCase());
	}
}
