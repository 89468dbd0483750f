// Stand-in for the Notes client API (lotus.domino.Item of Notes.jar).
package lotus.domino;

import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An {@code <item name=>} of a note's DXL. Its value is a {@code <text>}, {@code <textlist>},
 * {@code <number>}, {@code <numberlist>}, {@code <datetime>}, {@code <datetimelist>},
 * {@code <richtext>} (paragraphs {@code <par>} of text and {@code <run>}s), an {@code <object>} with
 * an attached {@code <file>} ($FILE items), or, for a MIME item, a {@code <mime>} holding the MIME
 * entity's text (headers, blank line, content).
 */
public class Item extends Base {

	public static final int RICHTEXT = 1;
	public static final int MIME_PART = 25;
	public static final int DATETIMES = 1024;

	private static final int NUMBERS = 768;
	private static final int TEXT = 1280;
	private static final int AUTHORS = 1076;
	public static final int ATTACHMENT = 1084;

	final Document _doc;
	final Element _item;

	Item(Document doc, Element item) {
		_doc = doc;
		_item = item;
	}

	static Item create(Document doc, Element item) {
		return Dxl.child(item, "richtext") != null ? new RichTextItem(doc, item) : new Item(doc, item);
	}

	private String valueKind() {
		List<Element> vals = Dxl.children(_item, null);
		return vals.isEmpty() ? "text" : vals.get(0).getNodeName();
	}

	public int getType() throws NotesException {
		String kind = valueKind();
		if (kind.equals("richtext")) {
			return RICHTEXT;
		} else if (kind.equals("mime")) {
			return MIME_PART;
		} else if (kind.startsWith("datetime")) {
			return DATETIMES;
		} else if (kind.startsWith("number")) {
			return NUMBERS;
		} else if (kind.equals("object")) {
			return ATTACHMENT;
		}
		return "true".equals(_item.getAttribute("authors")) ? AUTHORS : TEXT;
	}

	/** The value as text: list values joined with ";", rich text as its paragraphs' text. */
	public String getText() throws NotesException {
		StringBuilder sb = new StringBuilder();
		for (Object val : values(_item)) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			if (val instanceof Double && ((Double) val) == Math.rint((Double) val)) {
				sb.append(((Double) val).longValue());
			} else {
				sb.append(val.toString());
			}
		}
		return sb.toString();
	}

	/** The MIME entity of a MIME item (read anew on every call), else null. */
	public MIMEEntity getMIMEEntity() throws NotesException {
		Element mime = Dxl.child(_item, "mime");
		return mime == null ? null : MIMEEntity.parse(mime.getTextContent());
	}

	@SuppressWarnings("rawtypes")
	public Vector getValueDateTimeArray() throws NotesException {
		return getType() == DATETIMES ? values(_item) : new Vector();
	}

	public void remove() throws NotesException {
		if (_item.getParentNode() != null) {
			_item.getParentNode().removeChild(_item);
		}
	}

	/** The project only ever sets the flag. */
	public void setAuthors(boolean flag) throws NotesException {
		_item.setAttribute("authors", "true");
	}

	/** Values: String for text and rich text, Double for numbers, DateTime for dates. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static Vector values(Element item) throws NotesException {
		Vector res = new Vector();
		for (Element val : Dxl.children(item, null)) {
			String kind = val.getNodeName();
			if (kind.endsWith("list")) {
				for (Element one : Dxl.children(val, null)) {
					res.add(value(one));
				}
			} else if (kind.equals("richtext")) {
				res.add(richText(val));
			} else if (kind.equals("text") || kind.equals("number") || kind.equals("datetime")) {
				res.add(value(val));
			}
		}
		return res;
	}

	private static Object value(Element val) throws NotesException {
		String text = val.getTextContent();
		if (val.getNodeName().equals("number")) {
			try {
				return Double.valueOf(text.trim());
			} catch (NumberFormatException ex) {
				throw new NotesException(NotesError.DXL_PARSE, "Invalid number in DXL: " + text);
			}
		} else if (val.getNodeName().equals("datetime")) {
			return toDateTime(text);
		}
		return text;
	}

	static DateTime toDateTime(String dxlText) throws NotesException {
		return new DateTime(Dxl.parseDateTime(dxlText), Dxl.isDateOnly(dxlText), TimeZone.getDefault());
	}

	/** The text of a rich-text value: its paragraphs joined with "\n". */
	static String richText(Element richtext) {
		StringBuilder sb = new StringBuilder();
		List<Element> pars = Dxl.children(richtext, "par");
		for (int i = 0; i < pars.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			appendText(pars.get(i), sb);
		}
		return sb.toString();
	}

	private static void appendText(Node node, StringBuilder sb) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			} else if (n.getNodeName().equals("break")) {
				sb.append('\n');
			} else if (n.getNodeType() == Node.ELEMENT_NODE) {
				appendText(n, sb);
			}
		}
	}
}
