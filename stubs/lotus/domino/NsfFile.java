// Stand-in for the Notes client API (lotus.domino, Notes.jar): one database file of the stand-in.
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A database is one DXL file: a {@code <database>} element holding its notes. Data notes are
 * {@code <document>} elements, design notes are {@code <folder>} and {@code <view>} elements; each
 * has a {@code <noteinfo noteid= unid=>} with created/modified times and {@code <item>}s.
 * Besides the DXL, a stored document may hold two stand-in elements: {@code <folderref name=>} for
 * each folder it is in, and {@code <unread user=>} for each user who has not read it.
 * One instance per file path is shared inside the JVM; the file is read again when it was changed
 * on disk by someone else, and written back after every change.
 */
final class NsfFile {

	private static final Map<String, NsfFile> _files = new HashMap<String, NsfFile>();

	static final String FOLDER_REF = "folderref";
	static final String UNREAD = "unread";

	private final File _file;
	private org.w3c.dom.Document _dom;
	private long _stampModified = -1;
	private long _stampLength = -1;

	private NsfFile(File file) {
		_file = file;
	}

	static NsfFile get(File file) throws NotesException {
		String key;
		try {
			key = file.getCanonicalPath();
		} catch (IOException ex) {
			key = file.getAbsolutePath();
		}
		NsfFile res;
		synchronized (_files) {
			res = _files.get(key);
			if (res == null) {
				res = new NsfFile(new File(key));
				_files.put(key, res);
			}
		}
		res.refresh();
		return res;
	}

	File getFile() {
		return _file;
	}

	synchronized void refresh() throws NotesException {
		if (!_file.isFile()) {
			throw new NotesException(NotesError.FILE_NOT_FOUND, "File does not exist: %1");
		}
		if (_dom != null && _file.lastModified() == _stampModified && _file.length() == _stampLength) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(_file);
			_dom = Dxl.parse(in);
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, "Cannot read " + _file + ": " + ex.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		_stampModified = _file.lastModified();
		_stampLength = _file.length();
	}

	synchronized Element root() throws NotesException {
		refresh();
		return _dom.getDocumentElement();
	}

	synchronized org.w3c.dom.Document dom() throws NotesException {
		refresh();
		return _dom;
	}

	static Element noteInfo(Element note) {
		return Dxl.child(note, "noteinfo");
	}

	static String unid(Element note) {
		Element info = noteInfo(note);
		return info == null ? "" : info.getAttribute("unid");
	}

	static String noteId(Element note) {
		Element info = noteInfo(note);
		return info == null ? "" : info.getAttribute("noteid");
	}

	static boolean isDataDocument(Element note) {
		return note.getNodeName().equals("document") && !note.hasAttribute("profile");
	}

	/** Data documents in file order (profile documents and design notes left out). */
	synchronized List<Element> documents() throws NotesException {
		List<Element> res = new ArrayList<Element>();
		for (Element note : Dxl.children(root(), null)) {
			if (isDataDocument(note)) {
				res.add(note);
			}
		}
		return res;
	}

	/** Design notes of one kind ("folder" or "view"). */
	synchronized List<Element> designNotes(String kind) throws NotesException {
		return Dxl.children(root(), kind);
	}

	synchronized Element findByUnid(String unid) throws NotesException {
		for (Element note : Dxl.children(root(), null)) {
			if (unid(note).equalsIgnoreCase(unid)) {
				return note;
			}
		}
		return null;
	}

	synchronized Element findByNoteId(String noteId) throws NotesException {
		for (Element note : Dxl.children(root(), null)) {
			if (noteId(note).equalsIgnoreCase(noteId)) {
				return note;
			}
		}
		return null;
	}

	synchronized Element findProfile(String name, String key) throws NotesException {
		for (Element note : Dxl.children(root(), "document")) {
			if (note.getAttribute("profile").equalsIgnoreCase(name)
					&& note.getAttribute("profilekey").equalsIgnoreCase(key == null ? "" : key)) {
				return note;
			}
		}
		return null;
	}

	synchronized String newNoteId() throws NotesException {
		int max = 0;
		for (Element note : Dxl.children(root(), null)) {
			try {
				max = Math.max(max, Integer.parseInt(noteId(note), 16));
			} catch (NumberFormatException ex) {
			}
		}
		return Integer.toHexString(max + 4).toUpperCase();
	}

	/**
	 * Stores a note: it replaces the stored note of the same unid, or is added. The folder and
	 * unread marks of an already stored document stay as they are in the file.
	 */
	synchronized void store(Element note) throws NotesException {
		Element stored = findByUnid(unid(note));
		Element copy = (Element) _dom.importNode(note, true);
		if (stored != null) {
			for (Element mark : Dxl.children(copy, null)) {
				if (mark.getNodeName().equals(FOLDER_REF) || mark.getNodeName().equals(UNREAD)) {
					copy.removeChild(mark);
				}
			}
			Node after = noteInfo(copy) == null ? copy.getFirstChild() : noteInfo(copy).getNextSibling();
			for (Element mark : Dxl.children(stored, null)) {
				if (mark.getNodeName().equals(FOLDER_REF) || mark.getNodeName().equals(UNREAD)) {
					copy.insertBefore(mark.cloneNode(true), after);
				}
			}
			_dom.getDocumentElement().replaceChild(copy, stored);
		} else {
			_dom.getDocumentElement().appendChild(copy);
		}
		save();
	}

	synchronized boolean delete(String unid) throws NotesException {
		Element stored = findByUnid(unid);
		if (stored == null) {
			return false;
		}
		stored.getParentNode().removeChild(stored);
		save();
		return true;
	}

	synchronized void save() throws NotesException {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(_file), "UTF-8");
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			Dxl.write(_dom.getDocumentElement(), out, true, false, 0);
			out.write("\n");
			out.close();
			out = null;
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, "Cannot write " + _file + ": " + ex.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
		_stampModified = _file.lastModified();
		_stampLength = _file.length();
	}
}
