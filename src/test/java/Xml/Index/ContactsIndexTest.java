/*
 * Checks that a contacts index written by saveIndex can be read back by a new ContactsIndex on the
 * same path. The test builds two pairs with sync times and groups, then removes the second by its
 * UNID before saving. After reloading, only the first pair's id, self URI, full name, replica id,
 * groups and both sync times remain.
 */
package Xml.Index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContactsIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedIndexLoadsBackWithPairsAndSyncTimes() throws Exception {
        String path = new File(tmp.getRoot(), "contacts_test").getPath();
        ContactsIndex index = new ContactsIndex(path);
        TreeMap<String, String> groups = new TreeMap<>();
        groups.put("FRIENDS", "group/1");
        Date googleTime = new Date(1700000000123L);
        Date lotusTime = new Date(1700000100456L);

        index.AddPair("id1", "UNID1", "http://self/id1", "John Doe/Org", "REPL1", null);
        index.AddPair("id2", "UNID2", "http://self/id2", "Jane Roe/Org", null, null);
        index.ReplaceGoogleSyncTime("id1", googleTime, true, null);
        index.ReplaceLotusSyncTime("UNID1", lotusTime, true, true, groups);
        index.ReplaceLotusSyncTime("UNID2", lotusTime, true, true, groups);
        // The assertions below expect this call to drop every trace of id2: its pair, full name,
        // groups and its Lotus sync time keyed by UNID2.
        index.RemoveUnid("UNID2");
        index.saveIndex();

        // A second instance reads only the file that saveIndex wrote, so anything not persisted
        // would be missing here.
        ContactsIndex loaded = new ContactsIndex(path);
        assertEquals(Collections.singletonMap("id1", "UNID1"), loaded.dotNetIndex);
        assertEquals("id1", loaded.GetIdByUnid("UNID1"));
        assertEquals("http://self/id1", loaded.GetSelfUri("id1"));
        assertEquals("John Doe/Org", loaded.LotusFullNames.get("id1"));
        assertEquals("REPL1", loaded.LotusReplicaIds.get("id1"));
        assertEquals(groups, loaded.LotusGroups.get("id1"));
        assertEquals(googleTime, loaded.GoogleSyncTimes.get("id1"));
        // Lotus sync times are keyed by UNID rather than by id, so UNID2 must be gone while UNID1
        // keeps lotusTime.
        assertEquals(Collections.singletonMap("UNID1", lotusTime), loaded.LotusSyncTimes);
        assertFalse(loaded.LotusFullNames.containsKey("id2"));
        assertFalse(loaded.LotusGroups.containsKey("id2"));
    }
}
