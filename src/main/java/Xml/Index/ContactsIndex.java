package Xml.Index;

import Utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Index of the contacts: pairs of Google contact id and Lotus UNID, with what was known of each
 * pair at the last synchronization. All maps are keyed by Google id, except LotusSyncTimes (by
 * UNID). Kept in an XML file:
 * <pre>
 * &lt;ContactsIndex&gt;
 *   &lt;Map name="dotNetIndex"&gt;&lt;Item key="id" value="unid"/&gt; ...&lt;/Map&gt;
 *   ... one Map per field; times are UTC "yyyy-MM-dd HH:mm:ss.SSS";
 *   &lt;Map name="LotusGroups"&gt;&lt;Item key="id"&gt;&lt;Group key="NAME" value="groupId"/&gt;&lt;/Item&gt;&lt;/Map&gt;
 * &lt;/ContactsIndex&gt;
 * </pre>
 */
public class ContactsIndex {

    /**
     * Lotus UNID by Google id.
     */
    public HashMap<String, String> dotNetIndex = new HashMap<>();
    /**
     * Google self URI by Google id.
     */
    public HashMap<String, String> GoogleLinks = new HashMap<>();
    /**
     * Lotus FullName by Google id.
     */
    public HashMap<String, String> LotusFullNames = new HashMap<>();
    /**
     * Replica id of the Lotus database holding the document, by Google id.
     */
    public HashMap<String, String> LotusReplicaIds = new HashMap<>();
    /**
     * Lotus groups (upper-case name to group id) at the last synchronization, by Google id.
     */
    public HashMap<String, TreeMap<String, String>> LotusGroups = new HashMap<>();
    /**
     * Google update time at the last synchronization, by Google id.
     */
    public HashMap<String, Date> GoogleSyncTimes = new HashMap<>();
    /**
     * Lotus modification time at the last synchronization, by Lotus UNID.
     */
    public HashMap<String, Date> LotusSyncTimes = new HashMap<>();

    private final String _filePath;

    /**
     * Create an empty index with no file.
     */
    public ContactsIndex() {
        _filePath = null;
    }

    /**
     * Load the index kept at filePath; empty if there is no file yet.
     *
     * @param filePath Index file path.
     * @throws IOException The file can't be read or parsed.
     */
    public ContactsIndex(String filePath) throws IOException {
        _filePath = filePath;
        File file = new File(filePath);
        if (!file.isFile()) {
            return;
        }

        Document doc = parseFile(file, "contacts index");
        NodeList maps = doc.getDocumentElement().getElementsByTagName("Map");
        for (int n = 0; n < maps.getLength(); n++) {
            Element map = (Element) maps.item(n);
            String name = map.getAttribute("name");
            NodeList items = map.getElementsByTagName("Item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String key = item.getAttribute("key");
                String value = item.hasAttribute("value") ? item.getAttribute("value") : null;
                if ("LotusGroups".equals(name)) {
                    TreeMap<String, String> groups = new TreeMap<>();
                    NodeList groupNodes = item.getElementsByTagName("Group");
                    for (int g = 0; g < groupNodes.getLength(); g++) {
                        Element group = (Element) groupNodes.item(g);
                        groups.put(group.getAttribute("key"),
                                group.hasAttribute("value") ? group.getAttribute("value") : null);
                    }
                    LotusGroups.put(key, groups);
                } else if ("GoogleSyncTimes".equals(name)) {
                    GoogleSyncTimes.put(key, value == null ? null : StringUtils.convertStringToUtcTime(value));
                } else if ("LotusSyncTimes".equals(name)) {
                    LotusSyncTimes.put(key, value == null ? null : StringUtils.convertStringToUtcTime(value));
                } else if ("dotNetIndex".equals(name)) {
                    dotNetIndex.put(key, value);
                } else if ("GoogleLinks".equals(name)) {
                    GoogleLinks.put(key, value);
                } else if ("LotusFullNames".equals(name)) {
                    LotusFullNames.put(key, value);
                } else if ("LotusReplicaIds".equals(name)) {
                    LotusReplicaIds.put(key, value);
                }
            }
        }
    }

    /**
     * Add a pair of Google contact and Lotus document.
     *
     * @param id            Google id.
     * @param unid          Lotus UNID.
     * @param selfUri       Google self URI.
     * @param lotusFullName Lotus FullName.
     * @param replicaId     Replica id of the Lotus database.
     * @param lotusGroups   Lotus groups of the contact, or null when unknown.
     */
    public void AddPair(String id, String unid, String selfUri, String lotusFullName, String replicaId,
                        TreeMap<String, String> lotusGroups) {
        dotNetIndex.put(id, unid);
        GoogleLinks.put(id, selfUri);
        LotusFullNames.put(id, lotusFullName);
        LotusReplicaIds.put(id, replicaId);
        if (lotusGroups != null) {
            LotusGroups.put(id, lotusGroups);
        }
    }

    /**
     * Remove the pair of a Google id, with everything kept for it and its Lotus document.
     *
     * @param id Google id.
     */
    public void RemoveId(String id) {
        String unid = dotNetIndex.remove(id);
        if (unid != null) {
            LotusSyncTimes.remove(unid);
        }
        GoogleLinks.remove(id);
        LotusFullNames.remove(id);
        LotusReplicaIds.remove(id);
        LotusGroups.remove(id);
        GoogleSyncTimes.remove(id);
    }

    /**
     * Remove the pair of a Lotus UNID, with everything kept for it.
     *
     * @param unid Lotus UNID.
     */
    public void RemoveUnid(String unid) {
        String id = GetIdByUnid(unid);
        if (id != null) {
            RemoveId(id);
        }
        LotusSyncTimes.remove(unid);
    }

    /**
     * @param unid Lotus UNID.
     * @return Google id paired with the UNID, or null.
     */
    public String GetIdByUnid(String unid) {
        for (Map.Entry<String, String> pair : dotNetIndex.entrySet()) {
            if (unid.equals(pair.getValue())) {
                return pair.getKey();
            }
        }
        return null;
    }

    /**
     * @param id Google id.
     * @return Google self URI of the contact, or null.
     */
    public String GetSelfUri(String id) {
        return GoogleLinks.get(id);
    }

    /**
     * Record the Lotus side of a synchronization.
     *
     * @param unid          Lotus UNID.
     * @param syncTime      Lotus modification time.
     * @param replaceTime   Store the time.
     * @param replaceGroups Store the groups, when the UNID is paired and groups are given.
     * @param lotusGroups   Lotus groups of the contact.
     */
    public void ReplaceLotusSyncTime(String unid, Date syncTime, boolean replaceTime, boolean replaceGroups,
                                     TreeMap<String, String> lotusGroups) {
        if (replaceTime) {
            LotusSyncTimes.put(unid, syncTime);
        }
        String id = GetIdByUnid(unid);
        if (replaceGroups && id != null && lotusGroups != null) {
            LotusGroups.put(id, lotusGroups);
        }
    }

    /**
     * Record the Google side of a synchronization.
     *
     * @param id            Google id.
     * @param syncTime      Google update time.
     * @param replaceGroups Store the groups, when given.
     * @param lotusGroups   Lotus groups of the contact.
     */
    public void ReplaceGoogleSyncTime(String id, Date syncTime, boolean replaceGroups,
                                      TreeMap<String, String> lotusGroups) {
        GoogleSyncTimes.put(id, syncTime);
        if (replaceGroups && lotusGroups != null) {
            LotusGroups.put(id, lotusGroups);
        }
    }

    /**
     * Write the index to its file.
     *
     * @throws IOException The file can't be written.
     */
    public void saveIndex() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("ContactsIndex");
            doc.appendChild(root);
            appendMap(doc, root, "dotNetIndex", dotNetIndex);
            appendMap(doc, root, "GoogleLinks", GoogleLinks);
            appendMap(doc, root, "LotusFullNames", LotusFullNames);
            appendMap(doc, root, "LotusReplicaIds", LotusReplicaIds);
            appendMap(doc, root, "GoogleSyncTimes", GoogleSyncTimes);
            appendMap(doc, root, "LotusSyncTimes", LotusSyncTimes);

            Element groupsMap = doc.createElement("Map");
            groupsMap.setAttribute("name", "LotusGroups");
            root.appendChild(groupsMap);
            for (Map.Entry<String, TreeMap<String, String>> groups : LotusGroups.entrySet()) {
                Element item = doc.createElement("Item");
                item.setAttribute("key", groups.getKey());
                groupsMap.appendChild(item);
                for (Map.Entry<String, String> group : groups.getValue().entrySet()) {
                    Element groupNode = doc.createElement("Group");
                    groupNode.setAttribute("key", group.getKey());
                    if (group.getValue() != null) {
                        groupNode.setAttribute("value", group.getValue());
                    }
                    item.appendChild(groupNode);
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            FileOutputStream out = new FileOutputStream(_filePath);
            try {
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                out.close();
            }
        } catch (ParserConfigurationException ex) {
            throw new IOException("Can't save contacts index " + _filePath + ": " + ex.getMessage(), ex);
        } catch (TransformerException ex) {
            throw new IOException("Can't save contacts index " + _filePath + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Parses an index file; a parser error is reported as an IOException naming the file.
     */
    static Document parseFile(File file, String what) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException ex) {
            throw new IOException("Can't read " + what + " " + file.getPath() + ": " + ex.getMessage(), ex);
        } catch (SAXException ex) {
            throw new IOException("Can't read " + what + " " + file.getPath() + ": " + ex.getMessage(), ex);
        }
    }

    private static void appendMap(Document doc, Element root, String name, Map<String, ?> values) {
        Element map = doc.createElement("Map");
        map.setAttribute("name", name);
        root.appendChild(map);
        for (Map.Entry<String, ?> value : values.entrySet()) {
            Element item = doc.createElement("Item");
            item.setAttribute("key", value.getKey());
            if (value.getValue() instanceof Date) {
                item.setAttribute("value", StringUtils.convertTimeToUtcString((Date) value.getValue()));
            } else if (value.getValue() != null) {
                item.setAttribute("value", value.getValue().toString());
            }
            map.appendChild(item);
        }
    }
}
