// Stand-in for the Notes client API (lotus.domino.DxlExporter of Notes.jar).
package lotus.domino;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Element;

/**
 * Exports a document as DXL: its {@code <document>} element in the stand-in's file format (without
 * the stand-in's folder and unread marks), in the DXL namespace. Characters outside ASCII are
 * written as character references, so the text reads the same in any charset. The options the
 * project sets do not change the output of the stand-in.
 */
public class DxlExporter extends Base {

	public void setConvertNotesBitmapsToGIF(boolean flag) throws NotesException {
	}

	public void setForceNoteFormat(boolean flag) throws NotesException {
	}

	public void setOutputDOCTYPE(boolean flag) throws NotesException {
	}

	public String exportDxl(Document doc) throws NotesException {
		Element copy = (Element) doc.note().cloneNode(true);
		for (Element mark : Dxl.children(copy, null)) {
			if (mark.getNodeName().equals(NsfFile.FOLDER_REF) || mark.getNodeName().equals(NsfFile.UNREAD)) {
				copy.removeChild(mark);
			}
		}
		copy.setAttribute("xmlns", Dxl.NAMESPACE);
		try {
			StringWriter out = new StringWriter();
			out.write("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n");
			Dxl.write(copy, out, true, true, 0);
			out.write("\n");
			return out.toString();
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, ex.getMessage());
		}
	}
}
