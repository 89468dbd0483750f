package Xml.Index;

import Utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reader of the index of earlier versions: an XML file at the index path (without ".db"), read
 * once to convert it into the database index. Its shape:
 * <pre>
 * &lt;EmailsIndex&gt;
 *   &lt;Entry unid="..." lotusDate="yyyy-MM-dd HH:mm:ss.SSS" messageId="..."
 *          syncTime="yyyy-MM-dd HH:mm:ss.SSS" lotusUnread="true|false"&gt;
 *     &lt;Folder&gt;folder name&lt;/Folder&gt; ...
 *   &lt;/Entry&gt; ...
 * &lt;/EmailsIndex&gt;
 * </pre>
 * Times are UTC. The old index knew no Google ids.
 */
public class EmailsIndexPrev {

    private final HashMap<String, IndexEntry> _entriesByUnid = new HashMap<>();

    /**
     * Read the old index if there is one.
     *
     * @param filePath Index path without ".db".
     * @throws IOException The file can't be read or parsed.
     */
    public EmailsIndexPrev(String filePath) throws IOException {
        File file = new File(filePath);
        // New installs have no old index: nothing to convert.
        if (!file.isFile()) {
            return;
        }

        Document doc = ContactsIndex.parseFile(file, "old index");

        NodeList entries = doc.getDocumentElement().getElementsByTagName("Entry");
        for (int n = 0; n < entries.getLength(); n++) {
            Element entry = (Element) entries.item(n);
            NodeList folderNodes = entry.getElementsByTagName("Folder");
            ArrayList<String> folders = new ArrayList<>();
            for (int f = 0; f < folderNodes.getLength(); f++) {
                folders.add(folderNodes.item(f).getTextContent());
            }
            String unid = entry.getAttribute("unid");
            // A missing or unreadable date gives null; such entries are not converted.
            _entriesByUnid.put(unid, new IndexEntry(0, unid,
                    StringUtils.convertStringToUtcTime(entry.getAttribute("lotusDate")),
                    entry.getAttribute("messageId"), null, null, null,
                    folders.toArray(new String[folders.size()]),
                    StringUtils.convertStringToUtcTime(entry.getAttribute("syncTime")),
                    Boolean.parseBoolean(entry.getAttribute("lotusUnread")), null));
        }
    }

    /**
     * @return Entries of the old index by Lotus UNID; empty when there is no old index.
     */
    public Map<String, IndexEntry> getEntriesByUnid() {
        return _entriesByUnid;
    }
}
