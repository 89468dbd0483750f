// Stand-in for the Notes client API (lotus.domino.Document of Notes.jar).
package lotus.domino;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.w3c.dom.Element;

/**
 * A note opened from a database. The object works on its own copy of the note; save() writes the
 * copy back to the database file. Folder membership and unread marks are kept in the file and
 * change there at once (putInFolder, removeFromFolder, markRead, markUnread), as in Notes.
 */
public class Document extends Base {

	public static final int CONVERT_RT_TO_HTML = 2;

	private final Database _db;
	private final Element _note;
	private boolean _isNew;
	private boolean _removed = false;

	Document(Database db, Element note, boolean isNew) {
		_db = db;
		_note = note;
		_isNew = isNew;
	}

	Element note() {
		return _note;
	}

	/** The note as stored in the file, or null when it is not (or no longer) there. */
	private Element stored() throws NotesException {
		return _isNew ? null : _db.nsf().findByUnid(NsfFile.unid(_note));
	}

	/** Where folder and unread marks live: the stored note, or this copy while it is unsaved. */
	private Element marksHolder() throws NotesException {
		Element stored = stored();
		if (stored == null && !_isNew) {
			throw new NotesException(NotesError.NOTE_DELETED, "Document has been deleted");
		}
		return stored == null ? _note : stored;
	}

	private void marksChanged(Element holder) throws NotesException {
		if (holder != _note) {
			_db.nsf().save();
		}
	}

	List<Element> items(String name) {
		List<Element> res = new ArrayList<Element>();
		for (Element item : Dxl.children(_note, "item")) {
			if (name == null || item.getAttribute("name").equalsIgnoreCase(name)) {
				res.add(item);
			}
		}
		return res;
	}

	/** The {@code <file>} elements of the $FILE items (the attached files). */
	List<Element> fileObjects() {
		List<Element> res = new ArrayList<Element>();
		for (Element item : items("$FILE")) {
			for (Element object : Dxl.children(item, "object")) {
				res.addAll(Dxl.children(object, "file"));
			}
		}
		return res;
	}

	public String getUniversalID() throws NotesException {
		return NsfFile.unid(_note);
	}

	/** The values of the first item of that name; an empty vector when there is none. */
	@SuppressWarnings("rawtypes")
	public Vector getItemValue(String name) throws NotesException {
		List<Element> found = items(name);
		return found.isEmpty() ? new Vector() : Item.values(found.get(0));
	}

	/** The first value as text; "" when the item is absent or holds no text. */
	public String getItemValueString(String name) throws NotesException {
		Vector<?> vals = getItemValue(name);
		return (vals.size() > 0 && vals.get(0) instanceof String) ? (String) vals.get(0) : "";
	}

	public boolean hasItem(String name) throws NotesException {
		return !items(name).isEmpty();
	}

	public Item getFirstItem(String name) throws NotesException {
		List<Element> found = items(name);
		return found.isEmpty() ? null : Item.create(this, found.get(0));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector getItems() throws NotesException {
		Vector res = new Vector();
		for (Element item : items(null)) {
			res.add(Item.create(this, item));
		}
		return res;
	}

	public void removeItem(String name) throws NotesException {
		for (Element item : items(name)) {
			_note.removeChild(item);
		}
	}

	/**
	 * Replaces all items of that name with one holding the value: a String, Number, DateTime, or a
	 * Vector of one of these (null counts as an empty text).
	 */
	public Item replaceItemValue(String name, Object value) throws NotesException {
		removeItem(name);
		Element item = _note.getOwnerDocument().createElement("item");
		item.setAttribute("name", name);
		if (value instanceof Collection) {
			Collection<?> vals = (Collection<?>) value;
			if (vals.size() <= 1) {
				appendValue(item, vals.isEmpty() ? "" : vals.iterator().next());
			} else {
				Object first = vals.iterator().next();
				Element list = Dxl.addChild(item,
						first instanceof Number ? "numberlist" : first instanceof DateTime ? "datetimelist" : "textlist", null);
				for (Object val : vals) {
					appendValue(list, val);
				}
			}
		} else {
			appendValue(item, value);
		}
		_note.appendChild(item);
		return Item.create(this, item);
	}

	private static void appendValue(Element parent, Object value) throws NotesException {
		if (value instanceof DateTime) {
			DateTime dt = (DateTime) value;
			Dxl.addChild(parent, "datetime", Dxl.formatDateTime(dt.toJavaDate(), dt.isDateOnly()));
		} else if (value instanceof Number) {
			Dxl.addChild(parent, "number", value.toString());
		} else {
			Dxl.addChild(parent, "text", value == null ? "" : value.toString());
		}
	}

	public RichTextItem createRichTextItem(String name) throws NotesException {
		Element item = _note.getOwnerDocument().createElement("item");
		item.setAttribute("name", name);
		Dxl.addChild(item, "richtext", null);
		_note.appendChild(item);
		return new RichTextItem(this, item);
	}

	public void copyAllItems(Document doc, boolean replace) throws NotesException {
		for (Element item : items(null)) {
			if (replace) {
				doc.removeItem(item.getAttribute("name"));
			}
			doc._note.appendChild(doc._note.getOwnerDocument().importNode(item, true));
		}
	}

	/** The stand-in has no form design to compute, so the document stays as it is. */
	public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException {
		return true;
	}

	private DateTime noteTime(String which) throws NotesException {
		Element info = NsfFile.noteInfo(_note);
		Element time = info == null ? null : Dxl.child(info, which);
		Element dt = time == null ? null : Dxl.child(time, "datetime");
		return dt == null ? null : Item.toDateTime(dt.getTextContent());
	}

	public DateTime getCreated() throws NotesException {
		return noteTime("created");
	}

	/** Null for a document never saved. */
	public DateTime getLastModified() throws NotesException {
		return noteTime("modified");
	}

	/** The size of the note's DXL in bytes. */
	public int getSize() throws NotesException {
		try {
			StringWriter out = new StringWriter();
			Dxl.write(_note, out, false, false, 0);
			return out.toString().getBytes("UTF-8").length;
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, ex.getMessage());
		}
	}

	public Database getParentDatabase() throws NotesException {
		return _db;
	}

	public boolean isValid() throws NotesException {
		return !_removed && (_isNew || stored() != null);
	}

	public boolean isDeleted() throws NotesException {
		return _removed || (!_isNew && stored() == null);
	}

	/** Read unless the file holds an unread mark of that user for this document. */
	public boolean getRead(String userName) throws NotesException {
		for (Element mark : Dxl.children(marksHolder(), NsfFile.UNREAD)) {
			if (Name.same(mark.getAttribute("user"), userName)) {
				return false;
			}
		}
		return true;
	}

	public void markRead(String userName) throws NotesException {
		Element holder = marksHolder();
		for (Element mark : Dxl.children(holder, NsfFile.UNREAD)) {
			if (Name.same(mark.getAttribute("user"), userName)) {
				holder.removeChild(mark);
			}
		}
		marksChanged(holder);
	}

	public void markUnread(String userName) throws NotesException {
		if (getRead(userName)) {
			Element holder = marksHolder();
			Element mark = holder.getOwnerDocument().createElement(NsfFile.UNREAD);
			mark.setAttribute("user", userName);
			insertMark(holder, mark);
			marksChanged(holder);
		}
	}

	private static void insertMark(Element holder, Element mark) {
		Element info = NsfFile.noteInfo(holder);
		holder.insertBefore(mark, info == null ? holder.getFirstChild() : info.getNextSibling());
	}

	/** The names of the folders holding the document. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector getFolderReferences() throws NotesException {
		Vector res = new Vector();
		for (Element ref : Dxl.children(marksHolder(), NsfFile.FOLDER_REF)) {
			res.add(ref.getAttribute("name"));
		}
		return res;
	}

	/** Puts the document in a folder; the project passes createOnFail false, so a missing folder fails. */
	public void putInFolder(String name, boolean createOnFail) throws NotesException {
		if (_db.findDesign("folder", name) == null) {
			throw new NotesException(NotesError.FOLDER_NOT_FOUND, "Folder not found: " + name);
		}
		for (Object ref : getFolderReferences()) {
			if (ref.toString().equalsIgnoreCase(name)) {
				return;
			}
		}
		Element holder = marksHolder();
		Element ref = holder.getOwnerDocument().createElement(NsfFile.FOLDER_REF);
		ref.setAttribute("name", name);
		insertMark(holder, ref);
		marksChanged(holder);
	}

	public void removeFromFolder(String name) throws NotesException {
		Element holder = marksHolder();
		for (Element ref : Dxl.children(holder, NsfFile.FOLDER_REF)) {
			if (ref.getAttribute("name").equalsIgnoreCase(name)) {
				holder.removeChild(ref);
			}
		}
		marksChanged(holder);
	}

	public boolean save(boolean force, boolean makeResponse) throws NotesException {
		return save(force, makeResponse, false);
	}

	/** Writes the document to the file with a new modified time; with markRead, read by the user. */
	public boolean save(boolean force, boolean makeResponse, boolean markRead) throws NotesException {
		if (_removed) {
			throw new NotesException(NotesError.NOTE_DELETED, "Document has been deleted");
		}
		Element info = NsfFile.noteInfo(_note);
		if (_isNew) {
			info.setAttribute("noteid", _db.nsf().newNoteId());
		}
		Element modified = Dxl.child(info, "modified");
		if (modified == null) {
			modified = Dxl.addChild(info, "modified", null);
		}
		while (modified.getFirstChild() != null) {
			modified.removeChild(modified.getFirstChild());
		}
		Dxl.addChild(modified, "datetime", Dxl.formatDateTime(new Date((System.currentTimeMillis() / 10) * 10), false));
		String form = getItemValueString("Form");
		if (form.length() > 0) {
			_note.setAttribute("form", form);
		}
		_db.nsf().store(_note);
		_isNew = false;
		if (markRead) {
			markRead(_db.getSession().getUserName());
		}
		return true;
	}

	public boolean remove(boolean force) throws NotesException {
		if (!_isNew) {
			_db.nsf().delete(NsfFile.unid(_note));
		}
		_removed = true;
		return true;
	}

	/**
	 * Converts a rich-text Body into a MIME Body (in this copy of the document): multipart/mixed
	 * holding multipart/alternative (text/plain and text/html of the text), then the attached
	 * files, which leave their $FILE items.
	 */
	public void convertToMIME(int conversionType) throws NotesException {
		Item body = getFirstItem("Body");
		if (!(body instanceof RichTextItem)) {
			return;
		}
		RichTextItem rt = (RichTextItem) body;
		try {
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(rt.getText(), "UTF-8");
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(rt.getHtml(), "UTF-8", "html");
			MimeMultipart alternative = new MimeMultipart("alternative");
			alternative.addBodyPart(textPart);
			alternative.addBodyPart(htmlPart);
			MimeBodyPart alternativePart = new MimeBodyPart();
			alternativePart.setContent(alternative);

			MimeMultipart mixed = new MimeMultipart("mixed");
			mixed.addBodyPart(alternativePart);
			for (Element file : fileObjects()) {
				EmbeddedObject obj = new EmbeddedObject(file);
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.setDataHandler(new DataHandler(new ByteArrayDataSource(obj.getBytes(), "application/octet-stream")));
				filePart.setFileName(obj.getName());
				filePart.setDisposition(Part.ATTACHMENT);
				mixed.addBodyPart(filePart);
			}

			RootPart root = new RootPart();
			root.setContent(mixed);
			root.setHeader("MIME-Version", "1.0");
			root.update();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			root.writeTo(out);

			removeItem("$FILE");
			removeItem("Body");
			Element item = _note.getOwnerDocument().createElement("item");
			item.setAttribute("name", "Body");
			Dxl.addChild(item, "mime", new String(out.toByteArray(), "ISO-8859-1"));
			_note.appendChild(item);
		} catch (MessagingException ex) {
			throw new NotesException(NotesError.MIME, "Cannot convert to MIME: " + ex.getMessage());
		} catch (IOException ex) {
			throw new NotesException(NotesError.MIME, "Cannot convert to MIME: " + ex.getMessage());
		}
	}

	/** The attached file of that name, or null. */
	public EmbeddedObject getAttachment(String fileName) throws NotesException {
		for (Element file : fileObjects()) {
			if (file.getAttribute("name").equalsIgnoreCase(fileName)) {
				return new EmbeddedObject(file);
			}
		}
		return null;
	}

	/** A body part whose headers (content types, encodings) can be brought up to date. */
	private static class RootPart extends MimeBodyPart {
		void update() throws MessagingException {
			updateHeaders();
		}
	}
}
