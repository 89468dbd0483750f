// Stand-in for the Notes client API (lotus.domino.View of Notes.jar).
package lotus.domino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A folder or a view of a database; both are design notes named by their $TITLE ("Name|Alias").
 * A folder holds the documents that carry a folderref to it, in file order. A view's selection is
 * given by stand-in attributes of its {@code <view>} element: forms="Person|..." (the documents of
 * these forms), sent="true" (only those posted and not delivered, without "S" in ExcludeFromView,
 * as the Sent view of a mail file) and key="Item" (the item the view is sorted and looked up by).
 */
public class View extends Base {

	private final Database _db;
	private final Element _design;
	private final boolean _isFolder;
	private boolean _autoUpdate = true;
	private List<String> _unids = null;

	View(Database db, Element design, boolean isFolder) {
		_db = db;
		_design = design;
		_isFolder = isFolder;
	}

	private String[] titles() throws NotesException {
		return new Document(_db, _design, false).getItemValueString("$TITLE").split("\\|");
	}

	public String getName() throws NotesException {
		return titles()[0].trim();
	}

	/** The documents of the view; read again on each use while auto-update is on. */
	List<String> unids() throws NotesException {
		if (_unids == null || _autoUpdate) {
			refresh();
		}
		return _unids;
	}

	public void refresh() throws NotesException {
		String key = _design.getAttribute("key");
		List<Object[]> entries = new ArrayList<Object[]>();
		for (Element note : _db.nsf().documents()) {
			Document doc = new Document(_db, note, false);
			if (_isFolder ? inFolder(doc) : selected(doc)) {
				Vector<?> vals = key.length() > 0 ? doc.getItemValue(key) : new Vector<Object>();
				Object sortKey = vals.isEmpty() ? "" : vals.get(0);
				entries.add(new Object[]{doc.getUniversalID(),
						sortKey instanceof DateTime ? ((DateTime) sortKey).toJavaDate() : sortKey});
			}
		}
		if (!_isFolder && key.length() > 0) {
			Collections.sort(entries, new Comparator<Object[]>() {
				@Override
				@SuppressWarnings({"rawtypes", "unchecked"})
				public int compare(Object[] e1, Object[] e2) {
					if (e1[1] instanceof String || e1[1].getClass() != e2[1].getClass()) {
						return e1[1].toString().compareToIgnoreCase(e2[1].toString());
					}
					return ((Comparable) e1[1]).compareTo(e2[1]);
				}
			});
		}
		_unids = new ArrayList<String>();
		for (Object[] entry : entries) {
			_unids.add((String) entry[0]);
		}
	}

	private boolean inFolder(Document doc) throws NotesException {
		for (Object ref : doc.getFolderReferences()) {
			for (String title : titles()) {
				if (title.trim().equalsIgnoreCase(ref.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean selected(Document doc) throws NotesException {
		boolean formFound = false;
		for (String form : _design.getAttribute("forms").split("\\|")) {
			formFound |= form.trim().equalsIgnoreCase(doc.getItemValueString("Form"));
		}
		if (!formFound) {
			return false;
		}
		if ("true".equalsIgnoreCase(_design.getAttribute("sent"))) {
			return doc.hasItem("PostedDate") && !doc.hasItem("DeliveredDate")
					&& !doc.getItemValue("ExcludeFromView").contains("S");
		}
		return true;
	}

	public int getEntryCount() throws NotesException {
		return unids().size();
	}

	public ViewEntryCollection getAllEntries() throws NotesException {
		return new ViewEntryCollection(unids().size());
	}

	public ViewNavigator createViewNav() throws NotesException {
		return new ViewNavigator(new ArrayList<String>(unids()));
	}

	public boolean isAutoUpdate() throws NotesException {
		return _autoUpdate;
	}

	public void setAutoUpdate(boolean flag) throws NotesException {
		_autoUpdate = flag;
	}

	public Document getFirstDocument() throws NotesException {
		return documentFrom(unids(), 0);
	}

	/** The document after the given one, or null at the end. */
	public Document getNextDocument(Document doc) throws NotesException {
		List<String> unids = unids();
		int ind = unids.indexOf(doc.getUniversalID());
		return ind >= 0 ? documentFrom(unids, ind + 1) : null;
	}

	/** The first document from that position on that is still in the database. */
	private Document documentFrom(List<String> unids, int position) throws NotesException {
		for (int i = position; i < unids.size(); i++) {
			if (_db.nsf().findByUnid(unids.get(i)) != null) {
				return _db.getDocumentByUNID(unids.get(i));
			}
		}
		return null;
	}

	/**
	 * The first document with a value of the key item equal to the key without regard to case (the
	 * project asks for exact matches only).
	 */
	public Document getDocumentByKey(Object key, boolean exact) throws NotesException {
		String keyItem = _design.getAttribute("key");
		for (String unid : unids()) {
			Document doc = _db.getDocumentByUNID(unid);
			for (Object val : doc.getItemValue(keyItem)) {
				if (val.toString().equalsIgnoreCase(key.toString())) {
					return doc;
				}
			}
		}
		return null;
	}
}
