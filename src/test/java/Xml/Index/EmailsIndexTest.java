/*
 * Tests the mail index stored in a SQLite file, with the user's home redirected to a temporary
 * folder. Before each test, setUp copies the template database from the classpath to the index
 * path plus ".db", and tearDown restores the home. One test adds a mail and looks it up by UNID,
 * by message id and by reference, then checks that no statement keeps the file locked. The other
 * writes an older XML index at the bare path and checks how it is converted.
 */
package Xml.Index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Settings.Settings;

import interfaces.IMainFormListener;
import interfaces.ISynchForm;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.StandIns;

public class EmailsIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String _userHome;
    private String _indexPath;

    /**
     * A sync form that ignores progress and status updates and never reports cancelling.
     */
    private static final ISynchForm NO_FORM = new ISynchForm() {
        public void updateProcessBar(int progressValue) {
        }

        public void updateCurrentStatus(IMainFormListener.SyncStatus status) {
        }

        public boolean isCancelling() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The previous home is kept so tearDown can put it back; Settings derives its data
        // directory from this property.
        _userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        // The stored settings are encrypted with this key, so it must be set before any Settings
        // is created.
        StandIns.setEncryptionKey();
        // The SQLite file lives at this path with ".db" appended, and the XML index of the second
        // test uses the bare path.
        _indexPath = Settings.getDataDirectoryPath() + "mail_test";
        // The program copies res/Messages.db from its folder; the test takes the same template
        // from the classpath.
        try (InputStream template = EmailsIndexTest.class.getResourceAsStream("/res/Messages.db")) {
            Files.copy(template, Paths.get(_indexPath + ".db"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", _userHome);
    }

    @Test
    public void addedMailIsFoundByUnidMessageIdAndReference() throws Exception {
        EmailsIndex index = new EmailsIndex(_indexPath, null, new Settings(), NO_FORM);
        Date modified = new Date(1700000000123L);
        index.addEmail("UNID1", modified, "<abc.1@host>", new String[]{"<ref.0@host>"}, "g1", "t1",
                new String[]{"($Inbox)", "Work"}, null, true, BigInteger.valueOf(42));

        IndexEntry byUnid = index.getEntryByUnid("UNID1");
        assertEquals("g1", byUnid.getGoogleId());
        assertEquals(modified, byUnid.getLotusDate());
        assertArrayEquals(new String[]{"($Inbox)", "Work"}, byUnid.getFolderNames());
        assertTrue(byUnid.getIsLotusUnread());
        // The mail was added with angle brackets, yet it is found by the bare id, so the brackets
        // are dropped on lookup or on storing.
        assertEquals("UNID1", index.getEntryByMessageId("abc.1@host").getUnid());
        // References are stored under the new row's generated id, so the thread is found by one.
        assertEquals(Collections.singletonMap("t1", 1), index.findGoogleThreadIdInRefTable(new String[]{"<ref.0@host>"}));

        // No lookup's statement is left open, holding the file locked against other writers.
        Connection other = DriverManager.getConnection("jdbc:sqlite:" + _indexPath + ".db");
        // A second connection can only delete while no statement of the index holds the file, and
        // a count of 1 shows that exactly one reference row was stored.
        assertEquals(1, other.createStatement().executeUpdate("DELETE FROM `msg_references`"));
        other.close();
        index.close();
    }

    @Test
    public void oldIndexEntryBeyondLookBackIsConvertedWithoutGoogleIds() throws Exception {
        Settings settings = new Settings();
        // A 30-day look-back means the 2015 entry below lies outside it.
        settings.setSyncOldEmailsInDays("30");
        settings.setSyncReadMarkToGoogleDays(30);
        // The XML is written at the path without ".db", where the constructor looks for an index
        // to convert.
        try (FileOutputStream out = new FileOutputStream(_indexPath)) {
            out.write(("<EmailsIndex><Entry unid=\"OLD1\" lotusDate=\"2015-03-01 10:00:00.000\""
                    + " messageId=\"&lt;old.1@host&gt;\" syncTime=\"2015-03-02 10:00:00.000\" lotusUnread=\"false\">"
                    + "<Folder>Archive</Folder></Entry></EmailsIndex>").getBytes("UTF-8"));
        }

        EmailsIndex index = new EmailsIndex(_indexPath, null, settings, NO_FORM);
        IndexEntry entry = index.getEntryByUnid("OLD1");
        assertEquals("OLD1", entry.getUnid());
        // The entry is outside the look-back, so it arrives with its UNID and folder but no Google
        // id.
        assertNull(entry.getGoogleId());
        assertArrayEquals(new String[]{"Archive"}, entry.getFolderNames());
        // A fresh Settings reads the stored flag, which proves the conversion mark was persisted,
        // not just set in memory.
        assertEquals(1, new Settings().getIndexConverted());
        index.close();
    }
}
