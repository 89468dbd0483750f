// Stand-in for the Notes client API (lotus.domino.DxlImporter of Notes.jar).
package lotus.domino;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Imports DXL (a {@code <document>}, or a {@code <database>} of documents, as DxlExporter writes
 * them) into a database. A document whose unid the database holds replaces it; others are added.
 */
public class DxlImporter extends Base {

	public void importDxl(Stream stream, Database db) throws NotesException {
		if (stream.getFile() == null) {
			throw new NotesException(NotesError.INVALID_ARGUMENT, "The stream is not open");
		}
		org.w3c.dom.Document dom;
		InputStream in = null;
		try {
			in = new FileInputStream(stream.getFile());
			dom = Dxl.parse(in);
		} catch (IOException ex) {
			throw new NotesException(NotesError.FILE_IO, "Cannot read " + stream.getFile() + ": " + ex.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		Element root = dom.getDocumentElement();
		List<Element> docs = new ArrayList<Element>();
		if (root.getNodeName().equals("document")) {
			docs.add(root);
		} else {
			docs.addAll(Dxl.children(root, "document"));
		}
		for (Element note : docs) {
			note.removeAttribute("xmlns");
			Element info = NsfFile.noteInfo(note);
			if (info == null) {
				throw new NotesException(NotesError.DXL_PARSE, "DXL document without noteinfo");
			}
			Element stored = db.nsf().findByUnid(info.getAttribute("unid"));
			info.setAttribute("noteid", stored != null ? NsfFile.noteId(stored) : db.nsf().newNoteId());
			db.nsf().store(note);
		}
	}
}
