// Stand-in for the Notes client API (lotus.domino, Notes.jar): reading and writing the DXL
// (Domino XML) that the stand-in keeps its databases in.
package lotus.domino;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers. The stand-in's DXL has no DOCTYPE and is read without namespaces.
 * Whitespace-only text between elements is dropped on reading, except inside the elements that hold
 * text (text, par, run, mime), so a file can be written indented and read back unchanged.
 */
final class Dxl {

	static final String NAMESPACE = "http://www.lotus.com/dxl";

	private static final Pattern DATETIME = Pattern.compile(
			"(\\d{8})(?:T(\\d{6})(?:,(\\d{1,2}))?)?(Z|[+-]\\d{2}(?:\\d{2})?)?");

	private Dxl() {
	}

	static org.w3c.dom.Document parse(InputStream in) throws NotesException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setCoalescing(true);
			factory.setIgnoringComments(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document dom = builder.parse(in);
			dropLayoutWhitespace(dom.getDocumentElement());
			return dom;
		} catch (Exception ex) {
			throw new NotesException(NotesError.DXL_PARSE, "DXL parsing error: " + ex.getMessage());
		}
	}

	private static boolean holdsText(Node node) {
		String name = node.getNodeName();
		return name.equals("text") || name.equals("par") || name.equals("run") || name.equals("mime");
	}

	private static void dropLayoutWhitespace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE) {
				if (!holdsText(node) && child.getNodeValue().trim().length() == 0) {
					node.removeChild(child);
				}
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				dropLayoutWhitespace(child);
			}
			child = next;
		}
	}

	static List<Element> children(Element parent, String tagName) {
		List<Element> res = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (tagName == null || n.getNodeName().equals(tagName))) {
				res.add((Element) n);
			}
		}
		return res;
	}

	static Element child(Element parent, String tagName) {
		List<Element> res = children(parent, tagName);
		return res.isEmpty() ? null : res.get(0);
	}

	static Element addChild(Element parent, String tagName, String text) {
		Element el = parent.getOwnerDocument().createElement(tagName);
		if (text != null) {
			el.setTextContent(text);
		}
		parent.appendChild(el);
		return el;
	}

	/**
	 * Writes a node as XML. With indent, the children of the database, of its notes and of their
	 * noteinfo go on lines of their own; everything else is written as it is. With asciiOnly, characters outside ASCII are
	 * written as character references, so the text is the same in every charset.
	 */
	static void write(Node node, Writer out, boolean indent, boolean asciiOnly, int level) throws IOException {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			out.write(escape(node.getNodeValue(), false, asciiOnly));
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		Element el = (Element) node;
		String name = el.getNodeName();
		boolean layout = indent && hasOnlyElements(el) && (name.equals("database") || name.equals("document")
				|| name.equals("folder") || name.equals("view") || name.equals("noteinfo"));
		if (indent) {
			writeIndent(out, level);
		}
		out.write("<" + el.getNodeName());
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			out.write(" " + attr.getNodeName() + "=\"" + escape(attr.getNodeValue(), true, asciiOnly) + "\"");
		}
		if (el.getFirstChild() == null) {
			out.write("/>");
			return;
		}
		out.write(">");
		for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
			write(child, out, layout, asciiOnly, level + 1);
		}
		if (layout) {
			writeIndent(out, level);
		}
		out.write("</" + el.getNodeName() + ">");
	}

	private static boolean hasOnlyElements(Element el) {
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				return false;
			}
		}
		return true;
	}

	private static void writeIndent(Writer out, int level) throws IOException {
		out.write("\n");
		for (int i = 0; i < level; i++) {
			out.write("  ");
		}
	}

	static String escape(String text, boolean isAttribute, boolean asciiOnly) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(isAttribute ? "&quot;" : "\"");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\n':
				sb.append(isAttribute ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(isAttribute ? "&#9;" : "\t");
				break;
			default:
				if (asciiOnly && ch > 126) {
					int cp = Character.codePointAt(text, i);
					sb.append("&#").append(cp).append(';');
					if (Character.charCount(cp) == 2) {
						i++;
					}
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * DXL date/time text: "20261201T093000,00+01" (local time, hundredths, zone offset),
	 * "20261201" for a date alone.
	 */
	static String formatDateTime(Date date, boolean dateOnly) {
		if (dateOnly) {
			return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		int offsetMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
		String zone = (offsetMinutes < 0 ? "-" : "+") + String.format("%02d", Math.abs(offsetMinutes) / 60)
				+ (offsetMinutes % 60 != 0 ? String.format("%02d", Math.abs(offsetMinutes) % 60) : "");
		return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(date)
				+ "," + String.format("%02d", cal.get(Calendar.MILLISECOND) / 10) + zone;
	}

	static boolean isDateOnly(String text) {
		return text.trim().indexOf('T') < 0;
	}

	static Date parseDateTime(String text) throws NotesException {
		Matcher m = DATETIME.matcher(text.trim());
		if (!m.matches()) {
			throw new NotesException(NotesError.DXL_PARSE, "Invalid date/time in DXL: " + text);
		}
		try {
			if (m.group(2) == null) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
				return fmt.parse(m.group(1));
			}
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String zone = m.group(4);
			if (zone != null) {
				fmt.setTimeZone(TimeZone.getTimeZone(zone.equals("Z") ? "GMT"
						: "GMT" + zone.substring(0, 3) + (zone.length() > 3 ? ":" + zone.substring(3) : ":00")));
			}
			long time = fmt.parse(m.group(1) + m.group(2)).getTime();
			if (m.group(3) != null) {
				String hundredths = m.group(3).length() == 1 ? m.group(3) + "0" : m.group(3);
				time += Integer.parseInt(hundredths) * 10L;
			}
			return new Date(time);
		} catch (ParseException ex) {
			throw new NotesException(NotesError.DXL_PARSE, "Invalid date/time in DXL: " + text);
		}
	}
}
