// Stand-in for the Notes client API (lotus.domino.RichTextItem of Notes.jar).
package lotus.domino;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A rich-text item: {@code <richtext>} with {@code <par>} paragraphs; an attached file shows in a
 * paragraph as {@code <attachmentref name= displayname=>} and its data is in a $FILE item.
 */
public class RichTextItem extends Item {

	RichTextItem(Document doc, Element item) {
		super(doc, item);
	}

	private Element richtext() {
		return Dxl.child(_item, "richtext");
	}

	/** The files the rich text refers to by attachmentref. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector getEmbeddedObjects() throws NotesException {
		Vector res = new Vector();
		org.w3c.dom.NodeList refs = richtext().getElementsByTagName("attachmentref");
		for (int i = 0; i < refs.getLength(); i++) {
			EmbeddedObject obj = _doc.getAttachment(((Element) refs.item(i)).getAttribute("name"));
			if (obj != null) {
				res.add(obj);
			}
		}
		return res;
	}

	/** Appends text to the last paragraph; each line break in it starts a new paragraph. */
	public void appendText(String text) throws NotesException {
		List<Element> pars = Dxl.children(richtext(), "par");
		Element par = pars.isEmpty() ? Dxl.addChild(richtext(), "par", null) : pars.get(pars.size() - 1);
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				par = Dxl.addChild(richtext(), "par", null);
			}
			if (lines[i].length() > 0) {
				par.appendChild(par.getOwnerDocument().createTextNode(lines[i]));
			}
		}
	}

	/** The text as HTML, one paragraph per {@code <p>}, for the MIME conversion. */
	String getHtml() {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (Element par : Dxl.children(richtext(), "par")) {
			sb.append("<p>");
			String text = richText(wrap(par));
			sb.append(Dxl.escape(text, false, false).replace("\n", "<br>"));
			sb.append("</p>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	private static Element wrap(Element par) {
		Element rt = par.getOwnerDocument().createElement("richtext");
		rt.appendChild(par.cloneNode(true));
		return rt;
	}
}
