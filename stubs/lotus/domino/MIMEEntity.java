// Stand-in for the Notes client API (lotus.domino.MIMEEntity of Notes.jar).
package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * One entity of a MIME item, parsed with javax.mail. The content is kept as it is encoded
 * (getEncoding); getReader gives it in that encoding.
 * Boundaries: an entity starts with its parent's delimiter line (nothing for the top entity) and a
 * multipart entity ends with its own closing delimiter, so writing each entity's start, headers,
 * content, children and end in turn gives the whole MIME text.
 */
public class MIMEEntity extends Base {

	public static final int ENC_NONE = 1725;
	public static final int ENC_QUOTED_PRINTABLE = 1726;
	public static final int ENC_BASE64 = 1727;
	public static final int ENC_IDENTITY_7BIT = 1728;
	public static final int ENC_IDENTITY_8BIT = 1729;
	public static final int ENC_IDENTITY_BINARY = 1730;
	private static final String[] ENCODINGS = {"", "quoted-printable", "base64", "7bit", "8bit", "binary"};

	private final MIMEEntity _parent;
	private final List<String[]> _headers = new ArrayList<String[]>();
	private final List<MIMEEntity> _children = new ArrayList<MIMEEntity>();
	private byte[] _content = new byte[0];
	private String _contentType = "text/plain";

	private MIMEEntity(MIMEEntity parent) {
		_parent = parent;
	}

	/** Parses the text of a MIME item (lines may end with LF alone). */
	static MIMEEntity parse(String mimeText) throws NotesException {
		String text = mimeText.replace("\r\n", "\n").replace("\n", "\r\n");
		try {
			return build(new MimeBodyPart(new ByteArrayInputStream(text.getBytes("ISO-8859-1"))), null);
		} catch (MessagingException ex) {
			throw new NotesException(NotesError.MIME, "Invalid MIME item: " + ex.getMessage());
		} catch (IOException ex) {
			throw new NotesException(NotesError.MIME, "Invalid MIME item: " + ex.getMessage());
		}
	}

	private static MIMEEntity build(MimeBodyPart part, MIMEEntity parent) throws MessagingException, IOException {
		MIMEEntity entity = new MIMEEntity(parent);
		Enumeration<?> headers = part.getAllHeaders();
		while (headers.hasMoreElements()) {
			Header header = (Header) headers.nextElement();
			entity._headers.add(new String[]{header.getName(), MimeUtility.unfold(header.getValue())});
		}
		String contentType = entity.header("Content-Type");
		if (contentType != null) {
			entity._contentType = contentType;
		}
		entity._content = readAll(part.getRawInputStream());
		if (entity.getMajorType().equals("multipart")) {
			MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(entity._content, entity._contentType));
			for (int i = 0; i < multipart.getCount(); i++) {
				entity._children.add(build((MimeBodyPart) multipart.getBodyPart(i), entity));
			}
		}
		return entity;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int cnt;
		while ((cnt = in.read(buf)) > 0) {
			out.write(buf, 0, cnt);
		}
		return out.toByteArray();
	}

	private String header(String name) {
		for (String[] header : _headers) {
			if (header[0].equalsIgnoreCase(name)) {
				return header[1];
			}
		}
		return null;
	}

	private String getMajorType() {
		String type = _contentType.trim().toLowerCase();
		int ind = type.indexOf('/');
		return ind > 0 ? type.substring(0, ind).trim() : type;
	}

	private String getBoundary() {
		try {
			String boundary = new ContentType(_contentType).getParameter("boundary");
			return boundary == null ? "" : boundary;
		} catch (MessagingException ex) {
			return "";
		}
	}

	/** The major content type only: "multipart", "text", "application"... */
	public String getContentType() throws NotesException {
		return getMajorType();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Vector getHeaderObjects() throws NotesException {
		Vector res = new Vector();
		for (String[] header : _headers) {
			res.add(new MIMEHeader(header[0], header[1]));
		}
		return res;
	}

	public String getHeaders() throws NotesException {
		StringBuilder sb = new StringBuilder();
		for (String[] header : _headers) {
			sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		return sb.toString();
	}

	public String getBoundaryStart() throws NotesException {
		return _parent == null ? "" : "\r\n--" + _parent.getBoundary() + "\r\n";
	}

	public String getBoundaryEnd() throws NotesException {
		return getMajorType().equals("multipart") ? "\r\n--" + getBoundary() + "--\r\n" : "";
	}

	/**
	 * The content as encoded. Text sent without transfer encoding is read in its charset; encoded
	 * content is ASCII.
	 */
	public Reader getReader() throws NotesException {
		String charset = "ISO-8859-1";
		int enc = getEncoding();
		if (getMajorType().equals("text") && enc != ENC_QUOTED_PRINTABLE && enc != ENC_BASE64) {
			try {
				String cs = new ContentType(_contentType).getParameter("charset");
				if (cs != null) {
					charset = MimeUtility.javaCharset(cs);
				}
			} catch (MessagingException ex) {
			}
		}
		try {
			return new StringReader(new String(_content, charset));
		} catch (UnsupportedEncodingException ex) {
			return new StringReader(new String(_content, java.nio.charset.Charset.forName("ISO-8859-1")));
		}
	}

	public MIMEEntity getFirstChildEntity() throws NotesException {
		return _children.isEmpty() ? null : _children.get(0);
	}

	public MIMEEntity getNextSibling() throws NotesException {
		if (_parent == null) {
			return null;
		}
		int ind = _parent._children.indexOf(this);
		return ind + 1 < _parent._children.size() ? _parent._children.get(ind + 1) : null;
	}

	/** 1725 none, 1726 quoted-printable, 1727 base64, 1728 7bit, 1729 8bit, 1730 binary, 1731 other. */
	public int getEncoding() throws NotesException {
		String cte = header("Content-Transfer-Encoding");
		if (cte == null || cte.trim().length() == 0) {
			return ENC_NONE;
		}
		for (int i = 1; i < ENCODINGS.length; i++) {
			if (ENCODINGS[i].equalsIgnoreCase(cte.trim())) {
				return ENC_NONE + i;
			}
		}
		return ENC_NONE + ENCODINGS.length;
	}

	/** Re-encodes the content (1726 quoted-printable, 1727 base64 ...) and sets its header. */
	public void encodeContent(int encoding) throws NotesException {
		int index = encoding - ENC_NONE;
		if (index < 1 || index >= ENCODINGS.length) {
			throw new NotesException(NotesError.INVALID_ARGUMENT, "Unsupported MIME encoding: " + encoding);
		}
		int current = getEncoding() - ENC_NONE;
		try {
			InputStream decoded = (current == 1 || current == 2)
					? MimeUtility.decode(new ByteArrayInputStream(_content), ENCODINGS[current])
					: new ByteArrayInputStream(_content);
			byte[] plain = readAll(decoded);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStream encoder = MimeUtility.encode(out, ENCODINGS[index]);
			encoder.write(plain);
			encoder.close();
			_content = out.toByteArray();
		} catch (MessagingException ex) {
			throw new NotesException(NotesError.MIME, "Cannot encode MIME content: " + ex.getMessage());
		} catch (IOException ex) {
			throw new NotesException(NotesError.MIME, "Cannot encode MIME content: " + ex.getMessage());
		}
		for (String[] header : _headers) {
			if (header[0].equalsIgnoreCase("Content-Transfer-Encoding")) {
				header[1] = ENCODINGS[index];
				return;
			}
		}
		_headers.add(new String[]{"Content-Transfer-Encoding", ENCODINGS[index]});
	}
}
