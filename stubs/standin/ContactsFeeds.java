/*
 * Stand-in for Google's Contacts (GData v3) service: the contacts and contact groups feeds of one
 * account under https://www.google.com/m8/feeds/. Entries are kept in memory and written after each
 * change to <dataFolder>/state/contacts.xml and groups.xml (deleted entries stay there as gd:deleted
 * tombstones), which are read back at start.
 */
package standin;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.ParseSource;
import com.google.gdata.data.Person;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.batch.BatchId;
import com.google.gdata.data.batch.BatchInterrupted;
import com.google.gdata.data.batch.BatchOperation;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.batch.BatchStatus;
import com.google.gdata.data.batch.BatchUtils;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.contacts.SystemGroup;
import com.google.gdata.data.extensions.Deleted;
import com.google.gdata.util.VersionRegistry;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ContactsFeeds {

	private static final String FEEDS = "https://www.google.com/m8/feeds/";
	private static final String ATOM_FEED = "application/atom+xml; charset=UTF-8; type=feed";
	private static final String ATOM_ENTRY = "application/atom+xml; charset=UTF-8; type=entry";
	private static final String TEXT = "text/plain; charset=UTF-8";
	/** Page size when the query sets no max-results (Google's default). */
	private static final int DEFAULT_MAX_RESULTS = 25;
	/** System groups: id suffix, gContact:systemGroup id, title. */
	private static final String[][] SYSTEM_GROUPS = {
		{"6", "Contacts", "System Group: My Contacts"},
		{"d", "Friends", "System Group: Friends"},
		{"e", "Family", "System Group: Family"},
		{"f", "Coworkers", "System Group: Coworkers"}};

	/** One of the two feeds: contacts or groups. */
	private static class Kind {
		final String name;
		final Class<? extends BaseFeed> feedClass;
		final Class<? extends BaseEntry> entryClass;
		final String notFound;
		/** Hex id to entry, in creation order; deleted entries carry gd:deleted. */
		final LinkedHashMap<String, BaseEntry> entries = new LinkedHashMap<String, BaseEntry>();

		Kind(String name, Class<? extends BaseFeed> feedClass, Class<? extends BaseEntry> entryClass, String notFound) {
			this.name = name;
			this.feedClass = feedClass;
			this.entryClass = entryClass;
			this.notFound = notFound;
		}
	}

	private final File _stateFolder;
	private final String _email;
	/** The account as it appears in ids and links ("@" as %40, like Google). */
	private final String _user;
	private final ExtensionProfile _profile = new ExtensionProfile();
	private final Kind _contacts = new Kind("contacts", ContactFeed.class, ContactEntry.class, "Contact not found.");
	private final Kind _groups = new Kind("groups", ContactGroupFeed.class, ContactGroupEntry.class, "Group not found.");
	private final Random _random = new Random();
	/** Last updated time handed out; every change gets a later one. */
	private long _lastStamp;

	public ContactsFeeds(File dataFolder, String accountEmail) {
		_stateFolder = new File(dataFolder, "state");
		_email = accountEmail;
		_user = encode(accountEmail);
		new ContactFeed().declareExtensions(_profile);
		new ContactGroupFeed().declareExtensions(_profile);
		BatchUtils.declareExtensions(_profile);
		// Elements the library does not know are kept as they came.
		_profile.declareArbitraryXmlExtension(ContactEntry.class);
		_profile.declareArbitraryXmlExtension(ContactGroupEntry.class);
		useV3();
		try {
			load(_contacts);
			load(_groups);
			boolean created = false;
			for (String[] sys : SYSTEM_GROUPS) {
				if (!_groups.entries.containsKey(sys[0])) {
					ContactGroupEntry group = new ContactGroupEntry();
					group.setTitle(new PlainTextConstruct(sys[2]));
					group.setContent(new PlainTextConstruct(sys[2]));
					group.setSystemGroup(new SystemGroup(sys[1]));
					store(_groups, sys[0], group);
					created = true;
				}
			}
			if (created) {
				// kept, so their updated times stay the same after a restart
				save();
			}
		} catch (Exception ex) {
			throw new RuntimeException("Can't load the contacts state from " + _stateFolder, ex);
		} finally {
			VersionRegistry.get().resetThreadVersion();
		}
	}

	public synchronized StandInResponse handle(String method, String pathAndQuery, Map<String, String> headers, byte[] body) {
		int q = pathAndQuery.indexOf('?');
		String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
		LinkedHashMap<String, String> params = parseQuery(q < 0 ? "" : pathAndQuery.substring(q + 1));
		// contacts|groups / user / projection [/ hex id | batch]
		String[] parts = path.substring("/m8/feeds/".length()).split("/");
		Kind kind = parts[0].equals("contacts") ? _contacts : parts[0].equals("groups") ? _groups : null;
		useV3();
		try {
			if (kind == null || parts.length < 3 || parts.length > 4) {
				return text(404, "Not found: " + path);
			}
			if (parts.length == 3) {
				if (method.equals("GET")) {
					return list(kind, params);
				}
				if (method.equals("POST")) {
					BaseEntry entry = store(kind, newHex(kind), parseEntry(kind, body));
					save();
					return entry(201, entry);
				}
				return text(405, "Method not allowed");
			}
			String hex = parts[3];
			if (hex.equals("batch") && method.equals("POST")) {
				return batch(kind, body);
			}
			BaseEntry old = live(kind, hex);
			if (old == null) {
				return text(404, kind.notFound);
			}
			BaseEntry sent = method.equals("PUT") ? parseEntry(kind, body) : null;
			// The etag comes from If-Match, else from the gd:etag of the entry sent.
			String etag = headers.containsKey("if-match") || sent == null ? headers.get("if-match") : sent.getEtag();
			if (!method.equals("GET") && !etagMatches(etag, old)) {
				return text(412, "Etags mismatch");
			}
			if (!method.equals("GET") && old.hasExtension(SystemGroup.class)) {
				return text(403, "Cannot modify system groups");
			}
			if (method.equals("GET")) {
				return entry(200, old);
			}
			if (method.equals("PUT")) {
				BaseEntry entry = store(kind, hex, sent);
				save();
				return entry(200, entry);
			}
			if (method.equals("DELETE")) {
				delete(kind, hex);
				save();
				return text(200, "");
			}
			return text(405, "Method not allowed");
		} catch (Exception ex) {
			return text(400, "Bad request: " + ex);
		} finally {
			VersionRegistry.get().resetThreadVersion();
		}
	}

	/** Writes both feeds, tombstones included, to <dataFolder>/state/contacts.xml and groups.xml. */
	public synchronized void dump() {
		useV3();
		try {
			save();
		} finally {
			VersionRegistry.get().resetThreadVersion();
		}
	}

	private void save() {
		try {
			_stateFolder.mkdirs();
			dump(_contacts);
			dump(_groups);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private void dump(Kind kind) throws IOException {
		BaseFeed feed = newFeed(kind, new ArrayList<BaseEntry>(kind.entries.values()));
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(_stateFolder, kind.name + ".xml")), StandardCharsets.UTF_8);
		try {
			XmlWriter xw = new XmlWriter(w, EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER, XmlWriter.WriterFlags.PRETTY_PRINT), "utf-8");
			feed.generate(xw, _profile);
			xw.flush();
		} finally {
			w.close();
		}
	}

	private void load(Kind kind) throws Exception {
		File file = new File(_stateFolder, kind.name + ".xml");
		if (!file.exists()) {
			return;
		}
		InputStream in = new FileInputStream(file);
		try {
			BaseFeed feed = BaseFeed.readFeed(new ParseSource(new InputStreamReader(in, StandardCharsets.UTF_8)), kind.feedClass, _profile);
			for (Object o : feed.getEntries()) {
				BaseEntry entry = (BaseEntry) o;
				kind.entries.put(lastSegment(entry.getId()), entry);
				_lastStamp = Math.max(_lastStamp, entry.getUpdated().getValue());
			}
		} finally {
			in.close();
		}
	}

	//region Feeds

	/**
	 * Serves a feed page. Query: updated-min (inclusive), showdeleted=true (adds tombstones), group
	 * (contacts that are members of that group id), orderby=lastmodified (oldest first; the program
	 * asks for sortorder=ascending), start-index (1-based), max-results; a next link leads to the
	 * following page.
	 */
	private StandInResponse list(Kind kind, LinkedHashMap<String, String> params) throws IOException {
		DateTime updatedMin = params.containsKey("updated-min") ? DateTime.parseDateTime(params.get("updated-min")) : null;
		boolean showDeleted = "true".equals(params.get("showdeleted"));
		String group = kind == _contacts ? params.get("group") : null;
		List<BaseEntry> selected = new ArrayList<BaseEntry>();
		for (BaseEntry entry : kind.entries.values()) {
			if (!showDeleted && isDeleted(entry)) {
				continue;
			}
			if (updatedMin != null && entry.getUpdated().getValue() < updatedMin.getValue()) {
				continue;
			}
			if (group != null && !isMember((ContactEntry) entry, group)) {
				continue;
			}
			selected.add(entry);
		}
		if ("lastmodified".equals(params.get("orderby"))) {
			Collections.sort(selected, new Comparator<BaseEntry>() {
				public int compare(BaseEntry a, BaseEntry b) {
					return Long.compare(a.getUpdated().getValue(), b.getUpdated().getValue());
				}
			});
		}
		int start = params.containsKey("start-index") ? Integer.parseInt(params.get("start-index")) : 1;
		int max = params.containsKey("max-results") ? Integer.parseInt(params.get("max-results")) : DEFAULT_MAX_RESULTS;
		int from = Math.min(Math.max(start, 1) - 1, selected.size());
		int to = Math.min(from + max, selected.size());
		BaseFeed feed = newFeed(kind, selected.subList(from, to));
		feed.setTotalResults(selected.size());
		feed.setStartIndex(from + 1);
		feed.setItemsPerPage(max);
		String feedUrl = feedUrl(kind);
		feed.getLinks().add(new Link(ILink.Rel.SELF, ILink.Type.ATOM, feedUrl + toQuery(params)));
		if (to < selected.size()) {
			LinkedHashMap<String, String> next = new LinkedHashMap<String, String>(params);
			next.put("start-index", String.valueOf(to + 1));
			next.put("max-results", String.valueOf(max));
			feed.getLinks().add(new Link(ILink.Rel.NEXT, ILink.Type.ATOM, feedUrl + toQuery(next)));
		}
		return feed(feed);
	}

	/** A feed of the account with its id, updated time, author and the feed/post/batch links. */
	private BaseFeed newFeed(Kind kind, List<BaseEntry> entries) {
		BaseFeed feed = kind == _contacts ? new ContactFeed() : new ContactGroupFeed();
		feed.setId(_email);
		feed.setUpdated(new DateTime(Math.max(System.currentTimeMillis(), _lastStamp), 0));
		String owner = _email.contains("@") ? _email.substring(0, _email.indexOf('@')) : _email;
		feed.setTitle(new PlainTextConstruct(owner + (kind == _contacts ? "'s Contacts" : "'s Contact Groups")));
		feed.getAuthors().add(new Person(owner, null, _email));
		String feedUrl = feedUrl(kind);
		feed.getLinks().add(new Link(ILink.Rel.FEED, ILink.Type.ATOM, feedUrl));
		feed.getLinks().add(new Link(ILink.Rel.ENTRY_POST, ILink.Type.ATOM, feedUrl));
		feed.getLinks().add(new Link(ILink.Rel.FEED_BATCH, ILink.Type.ATOM, feedUrl + "/batch"));
		feed.getEntries().addAll(entries);
		return feed;
	}

	private static boolean isMember(ContactEntry contact, String groupId) {
		for (GroupMembershipInfo membership : contact.getGroupMembershipInfos()) {
			if (groupId.equals(membership.getHref()) && !Boolean.TRUE.equals(membership.getDeleted())) {
				return true;
			}
		}
		return false;
	}

	//endregion

	//region Batch

	/**
	 * Runs a batch feed: per entry batch:operation insert, update, delete or query; the
	 * answer carries the entry's batch:id and batch:operation and a batch:status 201 (inserted),
	 * 200, 404 (unknown or deleted id) or 412 (gd:etag differs from the stored one).
	 */
	private StandInResponse batch(Kind kind, byte[] body) throws Exception {
		BaseFeed request = BaseFeed.readFeed(new ParseSource(reader(body)), kind.feedClass, _profile);
		List<BaseEntry> results = new ArrayList<BaseEntry>();
		boolean changed = false;
		for (Object o : request.getEntries()) {
			BaseEntry entry = (BaseEntry) o;
			String batchId = BatchUtils.getBatchId(entry);
			BatchOperationType operation = BatchUtils.getBatchOperationType(entry);
			BaseEntry result;
			int code = 200;
			String reason = "Success";
			if (operation == BatchOperationType.INSERT) {
				result = copy(kind, store(kind, newHex(kind), entry));
				code = 201;
				reason = "Created";
				changed = true;
			} else {
				String hex = entry.getId() == null ? "" : lastSegment(entry.getId());
				BaseEntry old = live(kind, hex);
				if (old == null) {
					result = newEntry(kind);
					result.setId(entry.getId());
					code = 404;
					reason = kind.notFound;
				} else if (operation != BatchOperationType.QUERY && !etagMatches(entry.getEtag(), old)) {
					result = copy(kind, old);
					code = 412;
					reason = "Etags mismatch";
				} else if (operation == BatchOperationType.QUERY) {
					result = copy(kind, old);
				} else if (old.hasExtension(SystemGroup.class)) {
					result = copy(kind, old);
					code = 403;
					reason = "Cannot modify system groups";
				} else if (operation == BatchOperationType.UPDATE) {
					result = copy(kind, store(kind, hex, entry));
					changed = true;
				} else {
					delete(kind, hex);
					result = newEntry(kind);
					result.setId(old.getId());
					changed = true;
				}
			}
			if (batchId != null) {
				BatchUtils.setBatchId(result, batchId);
			}
			BatchUtils.setBatchOperationType(result, operation);
			BatchStatus status = new BatchStatus();
			status.setCode(code);
			status.setReason(reason);
			result.setExtension(status);
			results.add(result);
		}
		if (changed) {
			save();
		}
		BaseFeed feed = newFeed(kind, results);
		feed.setTitle(new PlainTextConstruct("Batch Feed"));
		return feed(feed);
	}

	//endregion

	//region Entries

	/** The entry with this hex id, or null when unknown or deleted. */
	private BaseEntry live(Kind kind, String hex) {
		BaseEntry entry = kind.entries.get(hex);
		return entry == null || isDeleted(entry) ? null : entry;
	}

	private static boolean isDeleted(BaseEntry entry) {
		return entry.hasExtension(Deleted.class);
	}

	/** If-Match / gd:etag check: absent or "*" always matches. */
	private static boolean etagMatches(String etag, BaseEntry old) {
		return etag == null || etag.equals("*") || etag.equals(old.getEtag());
	}

	/**
	 * Keeps the entry the client sent under this hex id: sets id, self/edit links, a new updated
	 * time and etag, and drops batch elements. Everything else stays as sent.
	 */
	private BaseEntry store(Kind kind, String hex, BaseEntry entry) {
		entry.removeExtension(BatchId.class);
		entry.removeExtension(BatchOperation.class);
		entry.removeExtension(BatchStatus.class);
		entry.removeExtension(BatchInterrupted.class);
		entry.removeExtension(Deleted.class);
		entry.setId(FEEDS + kind.name + "/" + _user + "/base/" + hex);
		Iterator<Link> links = entry.getLinks().iterator();
		while (links.hasNext()) {
			String rel = links.next().getRel();
			if (ILink.Rel.SELF.equals(rel) || ILink.Rel.ENTRY_EDIT.equals(rel)) {
				links.remove();
			}
		}
		entry.addLink(ILink.Rel.SELF, ILink.Type.ATOM, feedUrl(kind) + "/" + hex);
		entry.addLink(ILink.Rel.ENTRY_EDIT, ILink.Type.ATOM, feedUrl(kind) + "/" + hex);
		stamp(entry);
		kind.entries.put(hex, entry);
		return entry;
	}

	/**
	 * Replaces the entry by a tombstone (id, links, updated, gd:deleted). A deleted group is also
	 * taken out of every contact that was a member.
	 */
	private void delete(Kind kind, String hex) {
		BaseEntry old = kind.entries.get(hex);
		BaseEntry tombstone = newEntry(kind);
		tombstone.setId(old.getId());
		tombstone.getLinks().addAll(old.getLinks());
		tombstone.setExtension(new Deleted());
		stamp(tombstone);
		kind.entries.put(hex, tombstone);
		if (kind == _groups) {
			for (BaseEntry entry : _contacts.entries.values()) {
				List<GroupMembershipInfo> memberships = ((ContactEntry) entry).getGroupMembershipInfos();
				boolean removed = false;
				Iterator<GroupMembershipInfo> it = memberships.iterator();
				while (it.hasNext()) {
					if (old.getId().equals(it.next().getHref())) {
						it.remove();
						removed = true;
					}
				}
				if (removed) {
					stamp(entry);
				}
			}
		}
	}

	/** A new updated time (later than any before) and an etag that follows it. */
	private void stamp(BaseEntry entry) {
		_lastStamp = Math.max(System.currentTimeMillis(), _lastStamp + 1);
		entry.setUpdated(new DateTime(_lastStamp, 0));
		entry.setEtag("W/\"" + Long.toHexString(_lastStamp) + Integer.toHexString(_random.nextInt(0x10000)) + "\"");
	}

	private String newHex(Kind kind) {
		String hex;
		do {
			hex = Long.toHexString(_random.nextLong() & 0xfffffffffffffL);
		} while (kind.entries.containsKey(hex));
		return hex;
	}

	private BaseEntry newEntry(Kind kind) {
		return kind == _contacts ? new ContactEntry() : new ContactGroupEntry();
	}

	private BaseEntry parseEntry(Kind kind, byte[] body) throws Exception {
		return BaseEntry.readEntry(new ParseSource(reader(body)), kind.entryClass, _profile);
	}

	/** A separate copy (through its XML), so batch elements added to it do not reach the store. */
	private BaseEntry copy(Kind kind, BaseEntry entry) throws Exception {
		StringWriter sw = new StringWriter();
		XmlWriter xw = new XmlWriter(sw);
		entry.generate(xw, _profile);
		xw.flush();
		return parseEntry(kind, sw.toString().getBytes(StandardCharsets.UTF_8));
	}

	//endregion

	//region HTTP helpers

	private void useV3() {
		VersionRegistry.ensureRegistry().setThreadVersion(ContactsService.Versions.V3);
	}

	private String feedUrl(Kind kind) {
		return FEEDS + kind.name + "/" + _user + "/full";
	}

	private static String lastSegment(String id) {
		return id.substring(id.lastIndexOf('/') + 1);
	}

	private static InputStreamReader reader(byte[] body) {
		return new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8);
	}

	private static LinkedHashMap<String, String> parseQuery(String query) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return params;
	}

	private static String toQuery(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			sb.append(sb.length() == 0 ? "?" : "&").append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		return sb.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private StandInResponse feed(BaseFeed feed) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		XmlWriter xw = new XmlWriter(w, EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER), "UTF-8");
		feed.generate(xw, _profile);
		xw.flush();
		return response(200, ATOM_FEED, out.toByteArray());
	}

	private StandInResponse entry(int status, BaseEntry entry) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		XmlWriter xw = new XmlWriter(w, EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER), "UTF-8");
		entry.generate(xw, _profile);
		xw.flush();
		StandInResponse response = response(status, ATOM_ENTRY, out.toByteArray());
		response.headers.put("ETag", entry.getEtag());
		return response;
	}

	private static StandInResponse text(int status, String message) {
		return response(status, TEXT, message.getBytes(StandardCharsets.UTF_8));
	}

	private static StandInResponse response(int status, String contentType, byte[] body) {
		StandInResponse response = new StandInResponse(status, contentType, body);
		response.headers.put("GData-Version", "3.0");
		return response;
	}

	//endregion
}
