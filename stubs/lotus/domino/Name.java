// Stand-in for the Notes client API (lotus.domino.Name of Notes.jar).
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/**
 * A hierarchical Notes name. "CN=John Smith/OU=Sales/O=Acme" (canonical) and "John Smith/Sales/Acme"
 * (abbreviated) are the same name; in an abbreviated name the first part is the common name, the
 * last the organisation (or the country when it has two letters and an organisation precedes it),
 * and those between are units. A name without "/" (a flat name or an Internet address) is kept as
 * it is in all three forms.
 */
public class Name extends Base {

	private final String _canonical;
	private final String _abbreviated;
	private final String _common;

	Name(String name) {
		String nm = name == null ? "" : name.trim();
		String[] parts = nm.split("/");
		if (nm.indexOf('/') < 0 && nm.indexOf('=') < 0) {
			_canonical = nm;
			_abbreviated = nm;
			_common = nm;
			return;
		}

		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		boolean typed = nm.indexOf('=') > 0;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (typed) {
				int ind = part.indexOf('=');
				keys.add(ind > 0 ? part.substring(0, ind).trim().toUpperCase() : (i == 0 ? "CN" : "OU"));
				values.add(ind > 0 ? part.substring(ind + 1).trim() : part);
			} else {
				String key;
				if (i == 0) {
					key = "CN";
				} else if (i == parts.length - 1) {
					key = (parts.length > 2 && part.length() == 2) ? "C" : "O";
				} else if (i == parts.length - 2 && parts.length > 2 && parts[parts.length - 1].trim().length() == 2) {
					key = "O";
				} else {
					key = "OU";
				}
				keys.add(key);
				values.add(part);
			}
		}

		StringBuilder canonical = new StringBuilder();
		StringBuilder abbreviated = new StringBuilder();
		String common = values.get(0);
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				canonical.append('/');
				abbreviated.append('/');
			}
			canonical.append(keys.get(i)).append('=').append(values.get(i));
			abbreviated.append(values.get(i));
			if (keys.get(i).equals("CN")) {
				common = values.get(i);
			}
		}
		_canonical = canonical.toString();
		_abbreviated = abbreviated.toString();
		_common = common;
	}

	public String getAbbreviated() throws NotesException {
		return _abbreviated;
	}

	public String getCanonical() throws NotesException {
		return _canonical;
	}

	public String getCommon() throws NotesException {
		return _common;
	}

	String canonical() {
		return _canonical;
	}

	/** Whether two names denote the same user, whatever form each is written in. */
	static boolean same(String name1, String name2) {
		return new Name(name1)._canonical.equalsIgnoreCase(new Name(name2)._canonical);
	}
}
