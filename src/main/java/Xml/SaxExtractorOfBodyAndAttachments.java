package Xml;

import Syncronization.MimeCreator;

import Utils.BytesAndStingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the DXL of one Notes document with SAX, in the constructor. Depending on its flags it keeps
 * the DXL of the rich-text Body item (for the XSL that turns it into HTML), and writes the attached
 * files (the file objects of the $FILE items) into the MIME output as attachment parts.
 */
public class SaxExtractorOfBodyAndAttachments extends DefaultHandler {

	private static Logger _logger = Logger.getLogger("mainlogger"); // NON-NLS

	private static final String BODY_ITEM = "Body"; // NON-NLS
	private static final String FILE_ITEM = "$FILE"; // NON-NLS

	private MimeCreator _mimeCreator;
	private boolean _extractBody;
	private boolean _writeAttachments;

	private ByteArrayOutputStream _resultDxlDoc = new ByteArrayOutputStream();
	private boolean _isRichTextItemFound = false;
	private boolean _isBodyExtracted = false;

	private String _namespace = null;
	/** Depth of the element being copied inside the Body item; 0 outside it. */
	private int _bodyDepth = 0;
	private boolean _isInBody = false;
	private boolean _isInFileItem = false;
	private String _fileName = null;
	private StringBuilder _fileData = null;

	/**
	 * @param dxl - DXL of the document.
	 * @param mimeCreator - MIME output the attachments are written to.
	 * @param extractBody - keep the DXL of the Body item as the result.
	 * @param extractAttachments - write the attachments into mimeCreator...
	 * @param attachmentsInDxl - ...when the DXL holds them (false when they were left out of the
	 *                         export and the caller takes them from the document).
	 */
	public SaxExtractorOfBodyAndAttachments(
			InputStream dxl,
			MimeCreator mimeCreator,
			boolean extractBody,
			boolean extractAttachments,
			boolean attachmentsInDxl) throws SAXException, ParserConfigurationException, IOException {
		_mimeCreator = mimeCreator;
		_extractBody = extractBody;
		_writeAttachments = extractAttachments && attachmentsInDxl;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.newSAXParser().parse(dxl, this);
	}

	/**
	 * True when the document has a rich-text Body item.
	 */
	public boolean IsRichTextItemFound() {
		return _isRichTextItemFound;
	}

	/**
	 * The DXL of the Body item (an XML document whose root is the item element), in the platform
	 * charset. Empty unless the Body was extracted.
	 */
	public ByteArrayOutputStream getResultDxlDoc() {
		return _resultDxlDoc;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (_namespace == null) {
			// The root element carries the DXL namespace; the extracted item keeps it.
			_namespace = attributes.getValue("xmlns"); // NON-NLS
			if (_namespace == null) _namespace = "";
		}

		if (_isInBody && qName.equals("richtext")) { // NON-NLS
			_isRichTextItemFound = true;
		}

		if (_bodyDepth > 0) {
			_bodyDepth++;
			writeStartTag(qName, attributes, null);
		}
		else if (qName.equals("item")) { // NON-NLS
			String itemName = attributes.getValue("name"); // NON-NLS
			_isInBody = BODY_ITEM.equals(itemName);
			_isInFileItem = FILE_ITEM.equals(itemName);
			// Only the first Body item is taken.
			if (_isInBody && _extractBody && !_isBodyExtracted) {
				_isBodyExtracted = true;
				_bodyDepth = 1;
				BytesAndStingUtils.writeToOutputStream(_resultDxlDoc,
						"<?xml version=\"1.0\" encoding=\"" + Charset.defaultCharset().name() + "\"?>"); // NON-NLS
				writeStartTag(qName, attributes, _namespace);
			}
		}

		if (_isInFileItem && _writeAttachments) {
			if (qName.equals("file")) { // NON-NLS
				_fileName = attributes.getValue("name"); // NON-NLS
			}
			else if (qName.equals("filedata") && _fileName != null) { // NON-NLS
				_fileData = new StringBuilder();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (_bodyDepth > 0) {
			BytesAndStingUtils.writeToOutputStream(_resultDxlDoc, ch, start, length);
		}
		if (_fileData != null) {
			_fileData.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (_bodyDepth > 0) {
			BytesAndStingUtils.writeToOutputStream(_resultDxlDoc, "</" + qName + ">");
			_bodyDepth--;
		}

		if (qName.equals("filedata") && _fileData != null) { // NON-NLS
			writeAttachment(_fileName, _fileData.toString());
			_fileData = null;
		}
		else if (qName.equals("file")) { // NON-NLS
			_fileName = null;
		}
		else if (qName.equals("item")) { // NON-NLS
			_isInBody = false;
			_isInFileItem = false;
		}
	}

	private void writeStartTag(String qName, Attributes attributes, String namespace) {
		StringBuilder tag = new StringBuilder("<").append(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			if (namespace != null && attributes.getQName(i).equals("xmlns")) continue; // NON-NLS
			tag.append(' ').append(attributes.getQName(i)).append("=\"")
				.append(BytesAndStingUtils.convertStringForXML(attributes.getValue(i))).append('"');
		}
		if (namespace != null && namespace.length() > 0) {
			tag.append(" xmlns=\"").append(BytesAndStingUtils.convertStringForXML(namespace)).append('"'); // NON-NLS
		}
		tag.append('>');
		BytesAndStingUtils.writeToOutputStream(_resultDxlDoc, tag.toString());
	}

	/**
	 * Decodes the base64 file data and writes it as an attachment part. The reader gives each byte as
	 * one char (ISO-8859-1).
	 */
	private void writeAttachment(String fileName, String base64Data) throws SAXException {
		try {
			byte[] data = Base64.decodeBase64(base64Data);
			_mimeCreator.appendChildBinaryAttachment(fileName,
					new InputStreamReader(new ByteArrayInputStream(data), "ISO-8859-1")); // NON-NLS
		}
		catch (IOException ex) {
			_logger.warn("Can't write attachment \"" + fileName + "\": " + ex.getMessage()); // NON-NLS
			throw new SAXException(ex);
		}
	}
}
