package Syncronization;

import Syncronization.Settings.Settings;

import Utils.BytesAndStingUtils;
import Utils.Encryptor;
import Utils.LotusHelper;
import Utils.StringUtils;

import Xml.SaxExtractorOfBodyAndAttachments;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DxlExporter;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class LotusDocReaderToInputStream
{

	private static Logger _logger = Logger.getLogger("mainlogger");

	private Settings _settings;
	private Session _sess;
	private Database _mailDb;

	private boolean _isConvertToMimeSupported;
	
	private long _mimeEncodingTimer = 0;
	private long _timerGetContents = 0;
	private final String _bodyFieldName = "Body";
	
	private static Transformer _bodyHtmltransformer = null;
	
	/**
	 * Constructor.
	 * @param settings - application settings.
	 * @param sess - Domino session.
	 * @param mailDb - mail database.
	 * @param isConvertToMimeSupported - if true this Domino server supports ConvertToMime option.
	 */
	public LotusDocReaderToInputStream(
			Settings settings,
			Session sess,
			Database mailDb,
			boolean isConvertToMimeSupported)
	{
		_settings = settings;
		_sess = sess;
		_mailDb = mailDb;
		
		_isConvertToMimeSupported = isConvertToMimeSupported;
	}

	private String _messageId;
	private String _messagePostedDate;
	
	static String getMessageIdOrig(Document doc) throws NotesException
	{
		String messageId = LotusHelper.getItemValueString(doc, "$MessageID");

		if (StringUtils.isNullOrEmpty(messageId))
		{
			// Documents without $MessageID get an ID built from their universal ID, so it stays
			// the same across runs.
			messageId = String.format("<%s@awesync>", doc.getUniversalID());
		}
		
		return StringUtils.normalizeMessageID(messageId);		
	}
	
	
	public String getMessageId(Document doc) throws NotesException
	{
		// Cached per instance: once set, later calls return it whatever doc is passed;
		// writeChildMimeHeaders also overwrites it.
		if (StringUtils.isNullOrEmpty(_messageId))
		{
			_messageId = getMessageIdOrig(doc);
		}
		
		return _messageId;
	}
	
	String getMessagePostedDate(Document doc) throws NotesException
	{
		if ((_messagePostedDate == null) || (_messagePostedDate.length() <= 0))
		{
			_messagePostedDate = LotusHelper.getMailDateAsString(doc);
		}
		
		return _messagePostedDate;
	}

	/**
	 * Save the Lotus document as MIME to two output streams: one with attachments and one without.
	 * A rich text body is converted to MIME first if the server and the settings allow it.
	 */
	void parseOneLotusDoc(
			Document doc,
			OutputStream fileMime,
			OutputStream fileMimeWoAttach
			) throws NotesException, IOException, SAXException, ParserConfigurationException, TransformerException, InterruptedException
	{
		Item itemBody = doc.getFirstItem(_bodyFieldName);
		boolean isBodyConvertedToMime = false;
		
		// start conversion to MIME to get RFC822 compliant message.
		if (_isConvertToMimeSupported && _settings.getConvertToMime() &&
				(itemBody != null) && (itemBody.getType() == Item.RICHTEXT))
		{
			// convert rich text body to MIME (HTML)
			itemBody.recycle();
			doc.convertToMIME(Document.CONVERT_RT_TO_HTML);
			// Re-read after conversion so the MIME_PART check below sees the converted body rather
			// than the recycled rich text handle.
			itemBody = doc.getFirstItem(_bodyFieldName);
			isBodyConvertedToMime = true;
		}
		
		if ((itemBody != null) && (itemBody.getType() == Item.MIME_PART))
		{
			// if body field, lets process it as mime and save LotusMIME data
			saveMimeFieldToOutputStream(doc, itemBody.getMIMEEntity(), isBodyConvertedToMime, fileMime, true);
			// A fresh MIMEEntity is fetched for the second pass because
			// saveMimeFieldToOutputStream recycles every entity it walked once it has written
			// them.
			saveMimeFieldToOutputStream(doc, itemBody.getMIMEEntity(), isBodyConvertedToMime, fileMimeWoAttach, false);
		}
		else
		{
			// not a MIME body, build the MIME message from the rich text / plain text body
			saveRichTextFieldToOutputStream(doc, itemBody, fileMime, fileMimeWoAttach);
		}
		
		// itemBody is null when the document has no Body item; the fallback then writes headers
		// and attachments only.
		if (itemBody != null)
			itemBody.recycle();
		
	}

	/**
	 * Gets body field with modified ConvertMime property.
	 * After finish, restore it back.
	 */
	private Item getBodyAsNonMimeItem(Document doc, String bodyFieldName) throws NotesException
	{
		boolean prevConvertValue = false;
		try
		{
			prevConvertValue = _sess.isConvertMIME();
			_sess.setConvertMIME(true);
			return doc.getFirstItem(bodyFieldName);
		}
		finally
		{
			_sess.setConvertMIME(prevConvertValue);
		}
	}

	private void saveRichTextFieldToOutputStream(
			Document doc,
			Item bodyItem,
			OutputStream mimeFile,
			OutputStream mimeFileWoAttach) throws NotesException, IOException, SAXException, ParserConfigurationException, TransformerException, InterruptedException
	{
		MimeCreator mimeCreator = new MimeCreator(mimeFile);
		MimeCreator mimeCreatorWoAttach = new MimeCreator(mimeFileWoAttach);
		
		writeMainMimeHeaders(doc, mimeCreator);
		writeMainMimeHeaders(doc, mimeCreatorWoAttach);
		
		boolean isDocumentProcessed = false;
		boolean isDocumentProcessedWoAttach = false;

		if ((bodyItem != null) && (bodyItem.getType() == Item.RICHTEXT))
		{
			// DXL conversion is tried only for rich text bodies, separately for each stream.
			isDocumentProcessed = saveLotusDocumentDataByDxl(doc, mimeCreator, true);
			isDocumentProcessedWoAttach = saveLotusDocumentDataByDxl(doc, mimeCreatorWoAttach, false);
		}
		
		// if we could not convert richText to RFC822 compatible message text,
		// we just append text and attachments.
		if (!isDocumentProcessed)
		{
			saveLotusDocumentPlainTextAndAttachments(doc, bodyItem, mimeCreator);
		}
		if (!isDocumentProcessedWoAttach)
		{
			saveLotusDocumentPlainTextAndAttachments(doc, bodyItem, mimeCreatorWoAttach);
		}
		
		// Closed last, after the body and attachments for each stream are written.
		mimeCreator.closeMultipartMime();
		mimeCreatorWoAttach.closeMultipartMime();
		
	}

	/**
	 * Write mail headers (From, To, cc, bcc) from Lotus document to the mime creator.
	 * @param doc
	 * @param mimeCreator
	 * @throws IOException 
	 * @throws NotesException 
	 */
	private void writeMainMimeHeaders(
			Document doc,
			MimeCreator mimeCreator
		) throws IOException, NotesException
	{
		// Both Principal fields must be non-empty; then From names the principal and the posting
		// user goes to Sender.
		if (!StringUtils.isNullOrEmpty(LotusHelper.getItemValueStringArray(doc, "Principal")) &&
				!StringUtils.isNullOrEmpty(LotusHelper.getItemValueStringArray(doc, "$INetPrincipal")))
		{
			// original sender is taken from Principal, the posting user is written as Sender
			writeOneLotusAddressField(_sess, doc, "From", "Principal", "$INetPrincipal", mimeCreator);
			writeOneLotusAddressField(_sess, doc, "Sender", "From", "INetFrom", mimeCreator);
		}
		else
		{
			// write from field
			writeOneLotusAddressField(_sess, doc, "From", "From", "INetFrom", mimeCreator);
		}

		writeOneLotusAddressField(_sess, doc, "To", "SendTo", "InetSendTo", mimeCreator);
		writeOneLotusAddressField(_sess, doc, "Cc", "CopyTo", "InetCopyTo", mimeCreator);
		writeOneLotusAddressField(_sess, doc, "Bcc", "BlindCopyTo", "InetBlindCopyTo", mimeCreator);
		
		writeOneLotusAddressField(_sess, doc, "Reply-To", "ReplyTo", "$INetReplyTo", mimeCreator);
		
		// Newlines are replaced so the subject stays a single header line.
		mimeCreator.writeOneHeader("Subject", LotusHelper.getItemValueString(doc, "Subject").replaceAll("\n", " "));
		mimeCreator.writeOneHeader("MIME-Version", "1.0");
		// Overwrites the cached posted date on every call.
		_messagePostedDate = LotusHelper.getMailDateAsString(doc);
		mimeCreator.writeOneHeader("Date", _messagePostedDate);
		mimeCreator.writeOneHeader("Message-ID", getMessageId(doc));
		
		String inReplyTo = StringUtils.normalizeMessageID(LotusHelper.getItemValueString(doc, "In_Reply_To"));
		// Written only when normalizeMessageID returns non-null for the stored value.
		if (inReplyTo != null)
		{
			mimeCreator.writeOneHeader("In-Reply-To", inReplyTo );
		}
		
		String references = StringUtils.normalizeMessageID(LotusHelper.getItemValueString(doc, "References"));
		if (references != null)
		{
			mimeCreator.writeOneHeader("References", references);
		}
		
		// write some technical fields that are not in the RFC like UniversalID from
		// Lotus Documents and sync information of when this document was synchronized
		mimeCreator.writeOneHeader("X-Lotus-UniversalID", doc.getUniversalID());
		mimeCreator.writeOneHeader("X-AweSync-SyncTimeUtc", StringUtils.convertTimeToUtcString(new GregorianCalendar().getTime()));
		String trialHash = _settings.getTrialField();
		if ((trialHash != null) && (trialHash.length() > 0))
		{
			mimeCreator.writeOneHeader("X-AweSync-Hash", trialHash);
		}
   	}
	
	/**
	 * Get from Lotus document for one email field ("From") it's inet value ($INetFrom)
	 * and crate new header in mime output.
	 * @throws IOException 
	 * @throws NotesException 
	 * */
	static private void writeOneLotusAddressField(
			Session sess, // used to convert name to abreviated and common name
			Document doc,
			String emailFieldName,	// name of "real" mail field in outputStream header
			String lotusField,		// name of field in Lotus Doc
			String lotusInetField,	// name of inet field in Lotus doc
			MimeCreator mimeCreator // where to write value to file
		) throws NotesException, IOException
	{
		ArrayList<String> lotusVals = StringUtils.convertVectorToArray(doc.getItemValue(lotusField));
		ArrayList<String> lotusInetVals = StringUtils.convertVectorToArray(doc.getItemValue(lotusInetField));
		ArrayList<String> result = new ArrayList<String>();
		
		for (int i = 0; i < lotusVals.size(); i++)
		{
			// Values are paired by index; when the inet list is shorter the missing entries are ""
			// and the name alone is resolved.
			String address = getInetAddressFromLotusFields(sess, lotusVals.get(i), ((lotusInetVals.size() > i) ? lotusInetVals.get(i) : ""));
			if (address.length() > 0)
				result.add(address);
		}
		
		// No header is written when no address resolved.
		if (result.size() > 0)
		{
			mimeCreator.writeOneHeader(emailFieldName, StringUtils.implode(result, ", "));
		}
	}
	
	/**
	 * This function gets inet address from two fields: common name and may/non be internet e-mail address.
	 * 
	 * @param sess - used for convert common name to abrevitated and to mail address.
	 * @param lotusName - common name.
	 * @param lotusInetName - internet form of mail address, may be wrong or mail address format.
	 * @return - rfc822 compatible e-mail address.
	 */
	public static String getInetAddressFromLotusFields(
			Session sess,
			String lotusName,
			String lotusInetName
		)
	{
		// if inet name field (field like <INetFrom>) has correct value then return it. 
		if (StringUtils.isInetAddress(lotusInetName))
		{
			// if lotusInetName is rfc822 compatible 
			return getRfc822Address(sess, lotusName, lotusInetName);
		}
		
		// now check lotusName field. This field holds the
		// address in lotus format for example "name1@departmentB@sampleX" or
		// just user name: "user1". If this is inet format, things become easy.
		if (StringUtils.isInetAddress(lotusName))
		{
			// lotusName is rfc822 compatible 
			return lotusName;
		}
		
		// Next way to convert field value to inet format is to get 
		// abbreviated name, that is in format "name1/departmentB/sampleX" and 
		// to look at mail book.
		String nameAbbr = getLotusName(sess, lotusName, LotusNameType.Abbreviated);
		if (nameAbbr.length() > 0)
		{
			String inetAddr = findInetAddr(sess, nameAbbr);
			
			if (inetAddr.length() > 0)
			{
				// if inetAddr is rfc822 compatible 
				return inetAddr;
			}
		}
		
		// address is not found in mail book, so try to parse it from the name
		// (for example: "Display Name <user@host>") or generate it from the abbreviated name.
		String inetAddr = tryToParseLotusNameToEmail(lotusName, nameAbbr);
		if (inetAddr.length() > 0)
		{
			// if inetAddr is rfc822 compatible 
			return getRfc822Address(sess, lotusName, inetAddr);
		}
		
		// if all methods of converting mail in inet format are failed, return original field.
		return lotusName;
	}
	
	private static String findInetAddr(Session sess, String userAbbr)
	{
		try
		{
			Vector<String> vl = (Vector<String>)sess.evaluate("@NameLookup([TrustedOnly]; \"" + 
							userAbbr.replace("\\", "\\\\").replace("\"", "\\\"") +
							"\"; \"" + "InternetAddress" + "\")");
		
			// Only the first lookup result is used, and only if it is an internet address.
			if ((vl != null) && (vl.size() > 0) && StringUtils.isInetAddress(vl.get(0)))
					return vl.get(0);
			else
				return "";
		}
		catch (NotesException ex)
		{
			_logger.warn("Error while finding name (" + userAbbr + "): " + StringUtils.getErrorMessage(ex));
			return "";
		}
	}
	
	enum LotusNameType
	{
		Common,
		Abbreviated,
		Canonical
	}
	
	private static String getLotusName(
			Session sess,
			String lotusName,
			LotusNameType lotusNameType
		)
	{
		// Empty input, or any NotesException, yields "".
		if ((lotusName == null) || (lotusName.length() <= 0))
			return "";
		
		String nameAbbr = lotusName;
		// Drops the domain part: "name1/dept@Domain" becomes "name1/dept"; a leading "@" (ind 0)
		// is kept.
		int ind = nameAbbr.indexOf("@");
		if (ind > 0)
			nameAbbr = nameAbbr.substring(0, ind);
		
		Name nm = null;
		try
		{
			nm = sess.createName(nameAbbr);
			if (lotusNameType == LotusNameType.Abbreviated)
			{
				return nm.getAbbreviated();
			}
			else if (lotusNameType == LotusNameType.Canonical)
			{
				return nm.getCanonical();
			}
			else if (lotusNameType == LotusNameType.Common)
			{
				return nm.getCommon();
			}
			else
				throw new NotesException(5000, "Unexpected name type: " + lotusNameType);
		}
		catch (NotesException e)
		{
			_logger.warn("Can't get Notes Name object (" + lotusName + "): " + StringUtils.getErrorMessage(e));
			return "";
		}
		finally
		{
			// The Name is always recycled, including after a return from the try.
			try
			{
				if (nm != null)
					nm.recycle();
			}
			catch (NotesException e)
			{
				_logger.warn("Can't recycle NotesName: " + StringUtils.getErrorMessage(e));
			}
		}
	}
	
	/// <summary>
	/// Gets common name of user and returns rfc822 compatible e-mail address of this user,
	/// in the form 'Common Name &lt;email&gt;'. If there is no common name, or the e-mail already
	/// has its own brackets ('Display Name &lt;email&gt;'), returns the e-mail only.
	/// </summary>
	private static String getRfc822Address(
			Session sess,
			String lotusName,
			String email
		)
	{
		String commonName = getLotusName(sess, lotusName, LotusNameType.Common);
		if ((commonName != null) && (commonName.length() > 0) && !email.contains("<"))
		{
			return commonName + " <" + email + ">";
		}
		
		return email;
	}
	
	/**
	 * This function gets original name like "Display Name <user@host>" and lotus abbreviated name.
	 * If the original name contains a valid e-mail, it is returned; otherwise an address is
	 * generated from the abbreviated name.
	 * 
	 * @param lotusName - original name of the address.
	 * @param lotusNameAbbr - reduced name.
	 * @return e-mail address or empty string.
	 */
	private static String tryToParseLotusNameToEmail(String lotusName, String lotusNameAbbr)
	{
		// first, try lotusName, it may be in format "Display Name <user@host>"
		int ind1 = lotusName.lastIndexOf("<");
		// ind1 > 0 requires text before "<"; a value starting with "<" is not parsed here.
		if (ind1 > 0)
		{
			int ind2 = lotusName.indexOf(">", ind1 + 1);
			if (ind2 > 0)
			{
				String email = lotusName.substring(ind1 + 1, ind2).trim();
				if (StringUtils.isInetAddress(email))
					return lotusName.substring(0, ind2+1).trim();
			}
		}

		// try to generate name from lotusNameAbbr. This name is like
		// "name1/departmentB/sampleX"
		if (lotusNameAbbr.length() > 0)
		{
			// get first name part and last name (domain) of my lotus name
			int indNm = lotusNameAbbr.indexOf("/");
			String[] name = new String[2];
			name[0] = lotusNameAbbr;
			name[1] = "mail.example";
			// Used as the domain when the abbreviated name has no "/".
			if (indNm > 0)
			{
				name[0] = lotusNameAbbr.substring(0, indNm);
				int indDomain = lotusNameAbbr.lastIndexOf("/");
				if (indDomain > 0)
				{
					name[1] = lotusNameAbbr.substring(indDomain+1);
				}
			}
			String regularAlph = "[a-zA-Z0-9]";
			for (int n = 0; n < name.length; n++)
			{
				StringBuilder nameTrans = new StringBuilder();
				for (int i = 0; i < name[n].length(); i++)
				{
					String ch = name[n].substring(i, i + 1);
					// Keeps letters, digits, '-', '.' and '_'; spaces become '_', everything else
					// is dropped.
					if ((ch.matches(regularAlph)) || ch.equalsIgnoreCase("-") || ch.equalsIgnoreCase(".") || ch.equalsIgnoreCase("_"))
						nameTrans.append(ch);
					else if (ch.equalsIgnoreCase(" "))
						nameTrans.append("_");
				}
				name[n] = nameTrans.toString();
			}
			
			// Both parts must survive filtering, and the result must still pass isInetAddress, or
			// "" is returned.
			if ((name[0].length() > 0) && (name[1].length() > 0))
			{
				// in some cases domain (name[1]) is not in a proper format like sampleX.com, so lets add standart
				// suffix
				if (!name[1].contains("."))
					name[1] += ".com";
				String email = name[0] + "@" + name[1];
				if (StringUtils.isInetAddress(email))
					return email;
			}
		}

		return "";
	}

	/** 
	 * Gets lotus MimeEntity and saves it one by one to the output stream.
	 * @throws NotesException 
	 * @throws IOException 
	 */
	private void saveMimeFieldToOutputStream(
			Document doc,
			MIMEEntity mime, 
			boolean isBodyConvertedToMime,
			OutputStream fileOutputStream,
			boolean writeAttachments) throws NotesException, IOException
	{
		List<MIMEEntity> allFoundMimes = new ArrayList<MIMEEntity>();
		writeMimeEntityToFile(doc, mime, fileOutputStream, allFoundMimes, true, isBodyConvertedToMime, writeAttachments);
		
		for (MIMEEntity mimeEntity : allFoundMimes)
		{
			mimeEntity.recycle();
		}
	}

	private void writeMimeEntityToFile(
			Document doc,
			MIMEEntity mime,
			OutputStream fileOutputStream,
			List<MIMEEntity> allFoundMimes,
			boolean isMainPart,
			boolean isBodyConvertedToMime,
			boolean writeAttachments) throws NotesException, IOException
	{
		// skip entities that have already been processed to avoid endless recursion
		if (allFoundMimes.contains(mime))
			return;
		else
		{
			allFoundMimes.add(mime);
		}
		
		String mimeType = mime.getContentType();
		
		// getContentType gives only the major type here, as the "multipart" compare below also
		// assumes.
		if ((mimeType.compareToIgnoreCase("application") == 0) && !writeAttachments)
			return;
		
		HashMap<String, Header> headers = getLotusMimeHeaders(mime.getHeaderObjects(), writeAttachments);
		// A null map drops the part entirely: no boundary, headers, content or children are
		// written for it.
		if (headers == null)
		{
			return;
		}
		
		Vector<String> headersToExclude = new Vector<String>();
		headersToExclude.add("X-Notes-Item");
		headersToExclude.add("Received");

		// Must run before the headers are written so Content-Transfer-Encoding matches the content
		// the reader returns.
		encodeMimeEntity(mime, headers);

		long startTimer = System.nanoTime();
		
		boolean isEntityMultipart = (mimeType.compareToIgnoreCase("multipart") == 0);  
		
		if (isEntityMultipart)
		{
			fileOutputStream.write(mime.getBoundaryStart().getBytes());

			writeChildMimeHeaders(mime, headers, headersToExclude, fileOutputStream, isMainPart, doc, isBodyConvertedToMime);
		}
		else
		{
			// mime.getReader() may throw NullPointerException, so handle this situation
			Reader reader = null;
			try
			{
				try
				{
					reader = mime.getReader();
				}
				catch (NullPointerException nullEx)
				{
					_logger.warn("Document " + doc.getUniversalID() + " contains empty item.");
				}
				catch (OutOfMemoryError ex)
				{
					_logger.warn("Can't get item from document: " + doc.getUniversalID() + ". MIME: " + mime.getHeaders());
				}
				
				// Without a reader no boundary start or headers are written, yet children and the
				// closing boundary still are.
				if (reader != null)
				{
					fileOutputStream.write(mime.getBoundaryStart().getBytes());
						
					writeChildMimeHeaders(mime, headers, headersToExclude, fileOutputStream, isMainPart, doc, isBodyConvertedToMime);
					
					int cnt = 0;
					char[] buffer = new char[1024*64];
					
					while ((cnt = reader.read(buffer, 0, buffer.length)) >= 0)
					{
						// Converts with the platform default charset; the 64K char buffer limits
						// memory per read, not part size.
						fileOutputStream.write(new String(buffer, 0, cnt).getBytes());
					}

				}
			}
			catch (Exception ex)
			{
				_logger.error(StringUtils.getErrorMessage(ex), ex);
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		
		_timerGetContents += System.nanoTime() - startTimer;
		
		// process every child MIME.
		for (MIMEEntity childMime = mime.getFirstChildEntity(); childMime != null; childMime = childMime.getNextSibling()) {
			writeMimeEntityToFile(doc, childMime, fileOutputStream, allFoundMimes, false, isBodyConvertedToMime, 
					writeAttachments);
		}
		
		// closing multipart tag
		fileOutputStream.write(mime.getBoundaryEnd().getBytes());
	}

	/**
	 * Gets vector with lotus MIME header objects, processes them and returns them
	 * in a map keyed by lower-case header name. Returns null if the part must be skipped.
	 * @param allHeadersVector
	 * @return
	 * @throws NotesException
	 */
	private HashMap<String, Header> getLotusMimeHeaders(Vector allHeadersVector, boolean writeAttachments) throws NotesException
	{
		HashMap<String, Header> headers = new HashMap<String, Header>();
		if (allHeadersVector != null)
		{
			for (Object h : allHeadersVector)
			{
				if (h != null)
				{
					MIMEHeader header = null;
					try
					{
						header = (MIMEHeader)h;
						
						if (header.getHeaderName().equalsIgnoreCase("Content-Disposition") && 
								header.getHeaderVal().equalsIgnoreCase("attachment") &&
								!writeAttachments)
							return null; // skip attachment parts
						
						// Keys are lower-case, and a repeated header name keeps only its last
						// value.
						headers.put(header.getHeaderName().toLowerCase(), new Header(header));
					}
					finally
					{
						if (header != null)
							header.recycle();
					}
				}
			}
		}
		
		// sometimes images have a text content type, for example:
		// Content-Type=text/plain;
		// 	name=img0b48.jpg.af9143d517916`1d5d973965916b18f2
		// together with a Content-ID header.
		// So here we analyse this situation and rewrite type from text to image
		// using the file extension.
		if (headers.containsKey("content-type") && headers.get("content-type").getHeaderVal().toLowerCase().startsWith("text") && 
				headers.containsKey("content-id"))
		{
			// try to get filename from type header, if this is image than continue...
			String type = headers.get("content-type").getHeaderValAndParams();
			String[] arr = type.split(";");
			for (int n = 1; n < arr.length; n++)
			{
				// now process name in name property
				if (arr[n].toLowerCase().contains("name="))
				{
					String vl = arr[n].substring(arr[n].indexOf("=") + 1).trim();
					int ind = vl.lastIndexOf(".");
					// ind > 1 requires at least two characters before the last dot.
					if (ind > 1)
					{
						// Matching uses startsWith, so characters trailing the extension still
						// match: "a.png\"" gives "png" and becomes image/png; "a.jpeg" or "a.txt"
						// match nothing and the whole part is dropped.
						String ext = vl.substring(ind + 1);
						String mimeType = "";
						String[] extArr = "jpg,gif,png,tiff".split(",");
						for (String extOne : extArr)
						{
							if (ext.startsWith(extOne))
							{
								mimeType = extOne;
								break;
							}
						}
						if (mimeType.length() > 0)
							headers.get("content-type").setContentType("image/" + mimeType);
						else
							return null;
					}
				}
			}
		}
		
		return headers;
	}

	private void writeChildMimeHeaders(
			MIMEEntity mime,
			HashMap<String, Header> headers,
			Vector<String> headersToExclude,
			OutputStream fileOutputStream,
			boolean isMainPart,
			Document doc,
			boolean isBodyConvertedToMime
		) throws NotesException, IOException
	{
		if (headers == null) return;
		
		String trialHash;
		
		// A rich-text body converted to MIME carries no mail headers: they come from the doc's items.
		if (isMainPart && isBodyConvertedToMime)
		{
			writeMainMimeHeaders(doc, new MimeCreator(fileOutputStream));
			headersToExclude.add("MIME-Version");
		}
		
		// HashMap order is unspecified, so header order in the output can differ from the source
		// entity.
		for (Map.Entry<String, Header> header : headers.entrySet())
		{
			String headerName = header.getValue().getHeaderName();
			
			boolean isFound = false;
			
			for (String headerToExclude : headersToExclude)
			{
				if (headerToExclude.equalsIgnoreCase(headerName))
				{
					isFound = true;
				}
			}
			
			if (!isFound) {
                String headerValWithParams = header.getValue().getHeaderValAndParams();
                
                boolean isMessageId = headerName.equalsIgnoreCase("Message-ID");
                if (isMessageId || headerName.equalsIgnoreCase("In-Reply-To") || headerName.equalsIgnoreCase("References"))
                {
                	// normalize message id
                	headerValWithParams = StringUtils.normalizeMessageID(headerValWithParams);
                }
                else if (headerName.equalsIgnoreCase("Content-Type") &&
                	(mime.getEncoding() != MIMEEntity.ENC_BASE64) && (mime.getEncoding() != MIMEEntity.ENC_QUOTED_PRINTABLE))
                {
                	// for non base64 / quoted-printable text parts without charset, add charset utf-8
            		String headerVal = header.getValue().getHeaderVal().trim().toLowerCase();
            		if (headerVal.startsWith("text/"))
            		{
            			boolean isFoundCharset = false;
            			for (String str : headerValWithParams.split(";"))
            			{
            				str = str.replaceAll("[\r\n]", "");
            				
            				int ind = str.indexOf("=");
            				if ((ind > 0) && str.substring(0, ind).trim().equalsIgnoreCase("charset"))
            				{
            					isFoundCharset = true;
            					break;
            				}
            			}
            			// Replaces the whole value, dropping other parameters: "Text/Plain;
            			// format=flowed" becomes "text/plain;charset=\"utf-8\"".
            			if (!isFoundCharset)
            			{
            				headerValWithParams = headerVal + ";charset=\"utf-8\"";
            			}
            		}
                }
                
				if (headerValWithParams != null)
				{
                    MimeCreator.writeOneHeader(fileOutputStream, headerName, headerValWithParams);
                    
                    if (isMessageId)
                    {
                        _messageId = headerValWithParams;
                    }
                    else if (headerName.equalsIgnoreCase("Date"))
                    {
                        _messagePostedDate = headerValWithParams;
                    }
				}
			}
		}
		if (isMainPart && !isBodyConvertedToMime)
		{
			MimeCreator.writeOneHeader(fileOutputStream, "X-Lotus-UniversalID", doc.getUniversalID());
			MimeCreator.writeOneHeader(fileOutputStream, "X-AweSync-SyncTimeUtc", 
					StringUtils.convertTimeToUtcString(new GregorianCalendar().getTime())); 
			
			trialHash = _settings.getTrialField();
			if ((trialHash != null) && (trialHash.length() > 0))
			{
				MimeCreator.writeOneHeader(fileOutputStream, "X-AweSync-Hash", trialHash);
			}
		}
		// Blank line ends the header block; content or child parts follow it.
		fileOutputStream.write(BytesAndStingUtils.getNewLineBytes());
		
	}

	/// <summary>
	/// Encode mime entity (if needed, i.e. if content is not encoded yet) and update the
	/// content-transfer-encoding header accordingly.
	/// If input headers does not contains content-Type or content-Encoding fields, do not encode
	/// and exit.
	/// </summary>
	private void encodeMimeEntity(MIMEEntity mime, HashMap<String, Header> headers) throws NotesException
	{
		long startTimer = System.nanoTime();

		// Both headers are needed: the content type picks the encoding and the transfer-encoding
		// header is the one updated.
		if (!headers.containsKey("content-type") || !headers.containsKey("content-transfer-encoding"))
			return;

		String mimeType = headers.get("content-type").getHeaderVal();
		boolean isEncoded = false;

		try {
            // most common type is text
            if (mimeType.toLowerCase().startsWith("text")) {
                if (mime.getEncoding() == MIMEEntity.ENC_NONE
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_7BIT
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_8BIT) {
                    // quoted-printable
                    mime.encodeContent(MIMEEntity.ENC_QUOTED_PRINTABLE);
                    isEncoded = true;
                }
            } // the second is image
            else if (mimeType.toLowerCase().startsWith("image")) {
                if (mime.getEncoding() == MIMEEntity.ENC_NONE
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_7BIT
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_8BIT) {
                    // base64
                    mime.encodeContent(MIMEEntity.ENC_BASE64);
                    isEncoded = true;
                }
            } // multipart entities are not encoded
            else if (!mimeType.toLowerCase().startsWith("multipart")) {
                // if data are not encoded or are binary, encode by base64
                if (mime.getEncoding() == MIMEEntity.ENC_NONE
                        || mime.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY) {
                    mime.encodeContent(MIMEEntity.ENC_BASE64);
                }

                // Set even when no re-encoding happened, so the header is rewritten from the
                // entity's actual encoding.
                isEncoded = true;
            }
        } // it sometimes causes an exception, so do not break export and ignore this error
        catch (Throwable ex) {
            _logger.warn("Error in encodeMimeEntity: " + StringUtils.getErrorMessage(ex) + " (Mime: " + mime.getHeaders() + ")", ex);
        }

		if (isEncoded)
		{
			// set new encoding type to mime headers object
			headers.get("content-transfer-encoding").setEncodingType(mime.getEncoding());
		}

		_mimeEncodingTimer += System.nanoTime() - startTimer;
	}

	private static Transformer getBodyHtmlTransformer() throws TransformerConfigurationException
	{
		// Built once and reused for every later document; if the XSL can't be loaded an exception
		// is thrown and nothing is cached.
		if (_bodyHtmltransformer != null) return _bodyHtmltransformer;
		
		TransformerFactory tFactory = TransformerFactory.newInstance();
		InputStream input = getDecryptedXsl();
		if (input == null) throw new TransformerConfigurationException("Can't get decrypted XSL file."); 
		
		StreamSource source = new StreamSource(input);
		
		_bodyHtmltransformer = tFactory.newTransformer(source);
		return _bodyHtmltransformer;
	}
	
	private static InputStream getDecryptedXsl()
	{
		String xslFileName = "/res/rtf.txt";
		
		try
		{
			InputStream in = LotusDocReaderToInputStream.class.getResourceAsStream(xslFileName);

			// Falls back to the same relative path under the working directory when the resource
			// is not on the classpath.
			if (in == null) {
				// try to take file from file stream
				String progPath = System.getProperty("user.dir");

				if (progPath == null) progPath = "";
				
				File xslFile = new File(StringUtils.combineFilePath(progPath, xslFileName));
				
				in = new FileInputStream(xslFile);
			}
			
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));

		    StringBuilder str = new StringBuilder();
		    String strLine;
		    // Lines are rejoined with "\n", so line endings are normalised and a trailing newline
		    // is always added before decryption.
		    while ((strLine = br.readLine()) != null) {
		    	str.append(strLine);
		    	str.append("\n");
		    }
		    
			in.close();
		    
		    String decryptedText = Encryptor.decrypt(str.toString());
		    
		    // convert text to InputStream
		    return new ByteArrayInputStream(decryptedText.getBytes("UTF-8"));
		}
		catch (Exception ex)
		{
			_logger.error(StringUtils.getErrorMessage(ex), ex);
			// Any failure yields null, which getBodyHtmlTransformer turns into a
			// TransformerConfigurationException.
			return null;
		}
	}
	
	private void saveLotusDocumentPlainTextAndAttachments(
			Document doc, 
			Item bodyItem, 
			MimeCreator mimeCreator) throws IOException, NotesException
	{
		if (bodyItem != null)
		{
			// start multipart/alternative group
			MimeCreator altMime = mimeCreator.createChildMime();
			MimeCreator bodyMime = altMime.createChildMime();
			bodyMime.writeOneHeader("Content-Type", "text/plain; charset=UTF-8");
			bodyMime.writeOneHeader("Content-Disposition", "inline");
			bodyMime.writeOneHeader("Content-Transfer-Encoding", "none");
			bodyMime.getOutputStream().write(BytesAndStingUtils.getNewLineBytes());
			// Each NUL and the rest of its line are removed: "abc\0xyz\ndef" becomes "abc\ndef".
			BytesAndStingUtils.writeToOutputStream(bodyMime.getOutputStream(), bodyItem.getText().replaceAll("\0.*", ""));
			
			altMime.closeMultipartMime();
		}

		// read attachments names
		Vector attachments = _sess.evaluate("@AttachmentNames;" ,doc);
		if (attachments != null)
		{
			// process every attachment one by one
			for (Enumeration en = attachments.elements(); (en != null) && en.hasMoreElements();)
			{
				// find next attachment and get it's body
				String fileName = (String)en.nextElement();
				// Empty names from @AttachmentNames are skipped.
				if ((fileName != null) && !fileName.equalsIgnoreCase(""))
				{
					EmbeddedObject file = null;
					try
					{
						file = doc.getAttachment(fileName);
						if (file != null)
						{
							InputStream is = null;
							try
							{
								is = file.getInputStream();
								mimeCreator.appendChildBinaryAttachment(fileName, is);
							}
							catch (NotesException ex)
							{
								// Only this error text is skipped with a warning; any other
								// NotesException propagates.
								if (ex.text.contains("Cannot extract objects or objectlinks"))
								{
									// attachment can't be extracted, skip it.
									_logger.warn("Can't extract attachment \"" + fileName + "\".");
								}
								else
									throw ex;
							}
							finally
							{
								if (is != null)
									is.close();
							}
						}
					}
					finally
					{
						if (file != null)
							file.recycle();
					}
				}
			}
		}
	}

	private boolean saveLotusDocumentDataByDxl(
			Document doc, 
			MimeCreator mimeCreator,
			boolean processAttachments) 
			throws NotesException, InterruptedException, IOException, SAXException, ParserConfigurationException, TransformerException
	{
		
		DxlExporter exporter = LotusHelper.getDxlExporter(_sess);
		boolean needSaveDocAttachments = false;
		byte[] dxlBytes = null;
		
		// remove different fields from Document
		doc.removeItem("MIME_Version");
		doc.removeItem("$NoteHasNativeMIME");
		doc.removeItem("$MIMETrack");
		
		try
		{
			// export Document and get it DXL
			String dxlString = exporter.exportDxl(doc);
			dxlBytes = dxlString.getBytes();
			dxlString = null;
		}
		catch (OutOfMemoryError ex)
		{
		}
		
		// if the export failed, export a copy of the document without attachment items
		if (dxlBytes == null)
		{
			Document docCopy = _mailDb.createDocument();
			doc.copyAllItems(docCopy, true);
			
			ArrayList<Item> itemsToRemove = new ArrayList<Item>();
			Vector items = docCopy.getItems();
			if (items != null)
				for (Object item : docCopy.getItems())
				{
					if (((Item)item).getType() == Item.ATTACHMENT)
					{
						itemsToRemove.add((Item)item);
					}
				}
			
			for (Item item : itemsToRemove)
			{
				item.remove();
				item.recycle();
			}
			
			// export Document and get it DXL
			String dxlString = exporter.exportDxl(docCopy);
			dxlBytes = dxlString.getBytes();
			dxlString = null;
			
			docCopy.recycle();
			docCopy = null;

			// The copy had its attachment items removed, so attachments are taken from the
			// original Body when requested.
			needSaveDocAttachments = processAttachments;
		}
		
		
		ByteArrayInputStream dxlDocument = new ByteArrayInputStream(dxlBytes);
		
		// extract Body item and write it to output stream
		SaxExtractorOfBodyAndAttachments extractor = new SaxExtractorOfBodyAndAttachments(
				dxlDocument,
				mimeCreator,
				true,
				false,
				false);
		
		dxlBytes = null;
		
		// False sends the caller to the plain text and attachments fallback for this stream.
		if (!extractor.IsRichTextItemFound())
			return false;
		
		// start multipart/alternative group
		MimeCreator altMime = mimeCreator.createChildMime();
		MimeCreator bodyMime = altMime.createChildMime();
		bodyMime.writeOneHeader("Content-type", "text/html; charset=UTF-8");
		bodyMime.writeOneHeader("Content-Disposition", "inline");
		bodyMime.writeOneHeader("Content-Transfer-Encoding", "none");
		bodyMime.getOutputStream().write(BytesAndStingUtils.getNewLineBytes());
		
		// write extracted Body to mime
		getBodyHtmlTransformer().transform(new StreamSource(new ByteArrayInputStream(extractor.getResultDxlDoc().toByteArray())),
						new StreamResult(bodyMime.getOutputStream())

				);
		
		altMime.closeMultipartMime();
		
		// write attachments to mime
		dxlDocument.reset();
		extractor = new SaxExtractorOfBodyAndAttachments(
				dxlDocument,
        		mimeCreator,
        		false,
        		true,
        		!needSaveDocAttachments);
		
		// attachments were not in the exported copy, so take them from the document itself
		if (needSaveDocAttachments)
			saveDocAttachmentsToMime(doc, mimeCreator);
		
		return true;
	}

	private static void writeToTestFile(String unid, byte[] str)
	{
		try
		{
			String fileName = BytesAndStingUtils.getTempFolder("Awesync.Mail.TMP") + unid + ".txt";
			FileOutputStream file = new FileOutputStream(fileName);
			
			file.write(str);
		}
		catch (Exception e)
		{
			_logger.warn("Can't write DXL to a test file.");
		}
	}
	
	private void saveDocAttachmentsToMime(Document doc, MimeCreator mimeCreator) throws NotesException, IOException
	{
		Item item = doc.getFirstItem(_bodyFieldName);
		try
		{
			// Only a rich text Body carries embedded objects here; anything else adds no
			// attachments.
			if ((item == null) || (item.getType() != Item.RICHTEXT))
			{
				return;
			}
			
			RichTextItem rtItem = (RichTextItem)item;
			Vector embObjects = rtItem.getEmbeddedObjects();
			
			// process every embedded object one by one.
			for (Enumeration attElements = embObjects.elements(); (attElements != null) && attElements.hasMoreElements();)
			{
				EmbeddedObject embObject = null;
				try
				{
					embObject = (EmbeddedObject)attElements.nextElement();
					InputStream is = null;
					try
					{
						is = embObject.getInputStream();
						mimeCreator.appendChildBinaryAttachment(embObject.getName(), is);
					}
					finally
					{
						if (is != null)
							is.close();
					}
				}
				finally
				{
					// Each embedded object is recycled after streaming, even if writing fails.
					if (embObject != null)
						embObject.recycle();
				}
			}
		}
		finally
		{
			if (item != null)
				item.recycle();
		}
	}

	class Header
	{
		private String _name;
		private String _value;
		private String _valueAndParam;
		
		String getHeaderName()
		{
			return _name;
		}
		String getHeaderVal()
		{
			return _value;
		}
		String getHeaderValAndParams()
		{
			return _valueAndParam;
		}
		
		/**
		 * Copies name and values out so the MIMEHeader can be recycled right after construction,
		 * as getLotusMimeHeaders does.
		 */
		Header(MIMEHeader header) throws NotesException
		{
			_name = header.getHeaderName();
			_value = header.getHeaderVal();
			_valueAndParam = header.getHeaderValAndParams();
		}
		
		void setContentType(String contentType)
		{
			_value = contentType;
			// Requires a ';' in the value, or substring(-1) throws; the only caller reaches here
			// after split(";") found a name= parameter, so one is present.
			int ind = _valueAndParam.indexOf(";");
			// Example: "text/plain; name=a.png" with "image/png" becomes "image/png; name=a.png".
			_valueAndParam = contentType + _valueAndParam.substring(ind);
		}

		
		void setEncodingType(int encodingLotus)
		{
			String encoding = "";
			
			switch (encodingLotus)
			{
			case 1726:
				encoding = "quoted-printable";
				break;
			case 1727:
				encoding = "base64";
				break;
			case 1728:
				encoding = "7bit";
				break;
			case 1729:
				encoding = "8bit";
				break;
			case 1730:
				encoding = "binary";
				break;
			case 1731:
				encoding = "extension";
				break;
			default:
				break;
			}
			
			// Unknown codes leave the header value as it was.
			if (encoding.length() > 0)
			{
				_value = encoding;
				_valueAndParam = encoding;
			}
		}
	}
	

}
