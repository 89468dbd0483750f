/*
 * Exports a sample rich-text memo to DXL and runs SaxExtractorOfBodyAndAttachments over it twice
 * with different flags. The first run is expected to find the rich-text item, keep its DXL (which
 * names the attachment) and write nothing to the MIME output. The second run writes the attached
 * file as the first body part, and its bytes are compared with the document's attachment.
 */
package Xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Syncronization.MimeCreator;
import Syncronization.Settings.Settings;

import Utils.LotusHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import lotus.domino.Document;
import lotus.domino.EmbeddedObject;

import org.junit.After;
import org.junit.Test;

import testsupport.StandIns;

/**
 * The DXL path of a rich-text memo: the Body item's DXL is kept, and the attachment is written as a
 * MIME part under its name, byte for byte.
 */
public class SaxExtractorOfBodyAndAttachmentsTest {

	@After
	public void tearDown() throws Exception {
		// Puts back the home, the Notes data folder and the session that newHome changed.
		StandIns.stop();
	}

	@Test
	public void extractsBodyDxlAndWritesAttachmentAsMimePart() throws Exception {
		StandIns.newHome();
		lotus.domino.Session session = LotusHelper.getSession(StandIns.NOTES_PASSWORD, new Settings());
		Document memo = LotusHelper.openDatabase(session, "", "mail/jsmith.nsf").getDocumentByUNID("7E4A1C9B2D3F4E5A8B6C0D1E2F3A4B53");
		byte[] dxl = session.createDxlExporter().exportDxl(memo).getBytes("UTF-8");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MimeCreator mime = new MimeCreator(out);
		// The three booleans choose what the pass produces; with this set, the output stream must
		// stay empty.
		SaxExtractorOfBodyAndAttachments body = new SaxExtractorOfBodyAndAttachments(new ByteArrayInputStream(dxl), mime, true, false, false);
		assertTrue(body.IsRichTextItemFound());
		assertTrue(body.getResultDxlDoc().toString("UTF-8").contains("falcon.png"));
		assertEquals(0, out.size());

		// This pass is expected to write into the same MimeCreator, so out now holds the multipart
		// message with the attachment.
		new SaxExtractorOfBodyAndAttachments(new ByteArrayInputStream(dxl), mime, false, true, true);
		BodyPart part = ((Multipart) new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(out.toByteArray())).getContent()).getBodyPart(0);
		assertEquals("falcon.png", part.getFileName());
		EmbeddedObject file = memo.getAttachment("falcon.png");
		// Both streams are read to their end and compared byte by byte, so any change in encoding
		// or length fails the test.
		assertArrayEquals(readAll(file.getInputStream()), readAll(part.getInputStream()));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		// Reads until read returns -1 at end of stream; because the buffer is never empty, a
		// positive count always follows until then.
		for (int n; (n = in.read(buff)) > 0;)
			res.write(buff, 0, n);
		return res.toByteArray();
	}
}
