/*
 * Stand-in for the mail server the mail client (003_unnamed, com.google.gm.MiniGMail) was written
 * for, which can't be had. A small HTTP server on this machine's loopback that does the work of the
 * client's requests on its own MailStore: sign-in against the accounts it holds (no sign-in service
 * is rebuilt), conversations with labels, read and star flags, mail between its accounts, search,
 * contacts with photos, attachments. Its starting data is the text file mail.txt beside it.
 *
 * The protocol, as the client's code builds its requests and reads its responses, with what that
 * code leaves open decided here:
 * - Requests go to <ServerUrl>/m, or <ServerUrl>/a/<domain>/m for a hosted domain: GET with the
 *   query, or POST with it as an application/x-www-form-urlencoded body. Each but the sign-in
 *   carries at=<token> from the sign-in.
 * - Responses are UTF-8 text, one token a line. Body lines of a message start with ':'; bytes
 *   (photos, images) are one line of hex digits. An answer that failed is one line ERROR:<text>;
 *   ERROR:Auth means the token is not (or no longer) good.
 * - Before its payload a response may carry notices (their texts are in mail.txt), sent only when
 *   the server's setting asks:
 *   O, version, message, url (an optional upgrade); B, text (a blocking message); U, message,
 *   url (a forced upgrade, and nothing else follows).
 * - v=login&user=&pw= (POST): the token, then T or F (whether the option of always using a secure
 *   connection is offered; this server offers it not).
 * - v=tl [&fl=<folder or label>] [&q=<search>] [&k=<kind>] [&ts=<newest stamp the phone holds>]:
 *   "T", the list's key (the folder, or ?<search>), the number of conversations, 8 lines each (id,
 *   stamp, senders, date, subject, snippet, flags of U unread S starred A attachments, labels),
 *   then the number of labels and 2 lines each (name, unread conversations). The whole list is
 *   sent whatever ts says: the phone drops the copies it holds whose stamp changed.
 * - v=cv&th=<id> [&xmsg=<keys of bodies the phone holds, dot-separated>] [&em=<key to open>]
 *   [&fa=<key of a body to send whole>]: the conversation as MessageThread.load reads it, starting
 *   with C. Bodies go for the messages that show open (unread, starred, the last, em, fa) unless
 *   the phone holds them; a body longer than 30 lines ends with a fetchall link unless fa asks for
 *   it whole. Links (addresses, phone numbers, web addresses) are marked <a href="...">...</a>.
 *   Reading a conversation marks it read.
 * - bu=<action>&t=<id> (POST): ar archive, ib back to the inbox, st star, us unstar, mu mark
 *   unread, mr mark read, sp spam, ns not spam, tr delete: OK.
 * - bu=sfc (POST): to, cc, bcc, subject, body, [th, rm, rt r/a/f], attach (ids), sln, fl: the mail
 *   is sent to the accounts of this store (others are not delivered) and kept in Sent Mail; with
 *   rm the original message is quoted, forwarded with its attachments. The answer: with th, C and
 *   the conversation; then T and the list of fl (or the inbox); or ERROR:<text>.
 * - v=cl: the number of rows, 4 lines each: contact id, name, address (one row an address), the
 *   letters of the kinds of field the contact has.
 * - v=ct&ct_id=<id>&w=&h=&j=<1 for JPEG>: the count of the lines that follow, u<id>, r<name>,
 *   s<photo byte count>, for each field l<label> then <type><value> (a phone number as a tel: link);
 *   then "-" and the photo of w x h.
 * - v=att&attid=<id>&mid=<name>: an image I, its size, the name, its bytes; a text T (or H), its
 *   charset, the name, its lines each after ':'. HTTP 500 for what the phone can't show.
 */
package mailserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mailserver.MailStore.Account;
import mailserver.MailStore.Attachment;
import mailserver.MailStore.Contact;
import mailserver.MailStore.Conversation;
import mailserver.MailStore.Message;

public final class MailServer {
	private static final Pattern LINK = Pattern.compile(
			"(https?://[^\\s<>\"]+)|([\\w.+-]+@[\\w-]+(\\.[\\w-]+)+)|(\\+?\\d[\\d ]{5,}\\d)");
	private static final int BODY_LINES = 30;

	public final MailStore store;
	private final HttpServer http;
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	/** The file the sessions are kept in across restarts of the server, or null. */
	private File sessionFile;
	private final SecureRandom random = new SecureRandom();
	/** The notice sent before each payload: null, "optional", "blocking" or "forced". */
	public volatile String notice;

	public MailServer(MailStore store, int port) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	/** The store of mail.txt, beside this class. */
	public static MailStore defaultStore() throws IOException {
		Reader text = new InputStreamReader(MailServer.class.getResourceAsStream("mail.txt"), StandardCharsets.UTF_8);
		try {
			return new MailStore(text);
		} finally {
			text.close();
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The URL of the server, for the client's ServerUrl. */
	public String getUrl() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Keeps the sessions in the file (a line "token address" each), taking those it holds. */
	public void keepSessions(File file) throws IOException {
		sessionFile = file;
		for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			String[] words = line.split(" ");
			sessions.put(words[0], store.account(words[1]));
		}
	}

	/** The JAD that starts the client against this server. */
	public String jad() {
		return "MIDlet-1: Gmail,,com.google.gm.MiniGMail\nMIDlet-Name: Gmail\nMIDlet-Vendor: ExampleVendor\n"
				+ "MIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "ClearKey: -8\nServerUrl: " + getUrl() + "\n";
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		StringBuilder out = new StringBuilder();
		try {
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			if ("POST".equals(exchange.getRequestMethod())) {
				parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			}
			if (!exchange.getRequestURI().getPath().endsWith("/m")) {
				status = 404;
			} else {
				status = respond(params, out);
			}
		} catch (RuntimeException e) {
			status = 500;
			e.printStackTrace();
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream body = exchange.getResponseBody();
		body.write(bytes);
		body.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}

	private static void parse(String query, Map<String, List<String>> params) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}
	}

	private static String get(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String value(Map<String, List<String>> params, String name) {
		String value = get(params, name);
		return value == null ? "" : value;
	}

	private static void line(StringBuilder out, Object token) {
		out.append(String.valueOf(token).replace('\n', ' ').replace('\r', ' ')).append('\n');
	}

	/** Answers a request; the HTTP status. */
	private int respond(Map<String, List<String>> params, StringBuilder out) {
		String view = get(params, "v");
		if ("login".equals(view)) {
			login(get(params, "user"), get(params, "pw"), out);
			return 200;
		}
		Account account;
		synchronized (sessions) {
			account = sessions.get(get(params, "at"));
		}
		if (account == null) {
			line(out, "ERROR:Auth");
			return 200;
		}
		if (notices(out)) {
			return 200;
		}
		String action = get(params, "bu");
		synchronized (store) {
			if ("sfc".equals(action)) {
				send(account, params, out);
			} else if (action != null) {
				Conversation thread = account.thread(value(params, "t"));
				line(out, thread != null && store.act(thread, action) ? "OK" : "ERROR:No such conversation or action");
			} else if ("tl".equals(view)) {
				list(account, get(params, "fl"), get(params, "q"), out);
			} else if ("cv".equals(view)) {
				Conversation thread = account.thread(value(params, "th"));
				if (thread == null) {
					line(out, "ERROR:No such conversation");
				} else {
					String held = get(params, "xmsg");
					conversation(account, thread, held == null ? new ArrayList<String>() : Arrays.asList(held.split("\\.")),
							value(params, "em"), value(params, "fa"), out);
					store.markRead(thread);
				}
			} else if ("cl".equals(view)) {
				contacts(account, out);
			} else if ("ct".equals(view)) {
				contact(account, params, out);
			} else if ("att".equals(view)) {
				return attachment(account, params, out);
			} else {
				line(out, "ERROR:Unknown request");
			}
		}
		return 200;
	}

	private void login(String user, String password, StringBuilder out) {
		Account account = user == null ? null : store.account(user.trim());
		if (account == null || !account.password.equals(password)) {
			line(out, "ERROR:Wrong user name or password.");
			return;
		}
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		String token = hex(bytes);
		synchronized (sessions) {
			sessions.put(token, account);
			try {
				if (sessionFile != null) {
					Files.write(sessionFile.toPath(), (token + " " + account.address + "\n").getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		line(out, token);
		line(out, "F");
	}

	/** The notice its setting asks for; true when nothing else is to follow. */
	private boolean notices(StringBuilder out) {
		String text = store.notices.get(String.valueOf(notice));
		if ("optional".equals(notice)) {
			line(out, "O");
			line(out, text.substring(0, text.indexOf(' ')));
			line(out, text.substring(text.indexOf(' ') + 1));
			line(out, getUrl() + "/download");
		} else if ("blocking".equals(notice)) {
			line(out, "B");
			line(out, text);
		} else if ("forced".equals(notice)) {
			line(out, "U");
			line(out, text);
			line(out, getUrl() + "/download");
			return true;
		}
		return false;
	}

	private void list(Account account, String folder, String query, StringBuilder out) {
		if (folder == null) {
			folder = MailStore.INBOX;
		}
		List<Conversation> threads = store.list(account, folder, query);
		line(out, "T");
		line(out, query != null ? "?" + query : folder);
		line(out, threads.size());
		for (Conversation thread : threads) {
			line(out, thread.id);
			line(out, thread.stamp());
			line(out, senders(account, thread));
			line(out, shortDate(thread.stamp()));
			line(out, thread.messages.get(0).subject);
			line(out, snippet(thread.last().body));
			line(out, (thread.isUnread() ? "U" : "") + (thread.isStarred() ? "S" : "") + (thread.hasAttachments() ? "A" : ""));
			line(out, join(new ArrayList<String>(thread.labels), ","));
		}
		List<String> labels = store.labels(account);
		line(out, labels.size());
		for (String label : labels) {
			line(out, label);
			line(out, store.unreadCount(account, label));
		}
	}

	private static String senders(Account account, Conversation thread) {
		List<String> names = new ArrayList<String>();
		for (Message message : thread.messages) {
			String name = address(message.from).equalsIgnoreCase(account.address) ? "me" : name(message.from);
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return join(names, ", ");
	}

	private void conversation(Account account, Conversation thread, List<String> held, String open, String whole, StringBuilder out) {
		Message first = thread.messages.get(0);
		line(out, "C");
		line(out, thread.id);
		line(out, first.subject);
		line(out, thread.stamp());
		line(out, thread.messages.size());
		for (int i = 0; i < thread.messages.size(); i++) {
			Message message = thread.messages.get(i);
			boolean shown = message.unread || message.starred || i == thread.messages.size() - 1
					|| message.key.equals(open) || message.key.equals(whole);
			boolean body = shown && !held.contains(message.key);
			boolean attachments = !message.attachments.isEmpty();
			line(out, body ? "T" : "F");
			line(out, shown ? "T" : "F");
			line(out, attachments ? "T" : "F");
			line(out, name(message.from));
			line(out, message.from);
			line(out, message.to);
			line(out, longDate(message.time));
			line(out, message.cc);
			line(out, message.bcc);
			line(out, "");
			line(out, message.subject);
			line(out, snippet(message.body));
			line(out, "");
			line(out, thread.id + "#m_" + message.key);
			line(out, "text/plain");
			line(out, "On " + longDate(message.time) + " " + name(message.from) + " wrote: " + snippet(message.body));
			line(out, "Forwarded message from " + message.from + ", " + longDate(message.time) + ": " + message.subject);
			if (body) {
				String[] lines = message.body.split("\n", -1);
				int count = message.key.equals(whole) ? lines.length : Math.min(lines.length, BODY_LINES);
				for (int j = 0; j < count; j++) {
					line(out, ":" + links(lines[j]));
				}
				if (count < lines.length) {
					line(out, ":<a href=\"fetchall\">Show the whole message</a>");
				}
				if (attachments) {
					line(out, message.attachments.size());
					for (Attachment attachment : message.attachments) {
						line(out, attachment.name);
						line(out, attachment.id);
						line(out, attachment.type);
					}
				}
			}
		}
	}

	/** The text with its web addresses, e-mail addresses and phone numbers made links. */
	static String links(String text) {
		StringBuffer marked = new StringBuffer();
		Matcher matcher = LINK.matcher(text);
		while (matcher.find()) {
			String found = matcher.group();
			String href = matcher.group(1) != null ? found : matcher.group(2) != null ? "mailto:" + found : "tel:" + found.replace(" ", "");
			matcher.appendReplacement(marked, Matcher.quoteReplacement("<a href=\"" + href + "\">" + found + "</a>"));
		}
		matcher.appendTail(marked);
		return marked.toString();
	}

	private void send(Account account, Map<String, List<String>> params, StringBuilder out) {
		List<String> recipients = new ArrayList<String>();
		for (String field : new String[] { "to", "cc", "bcc" }) {
			for (String address : value(params, field).split("[,;]")) {
				if (address.trim().length() > 0) {
					recipients.add(address(address));
				}
			}
		}
		if (recipients.isEmpty()) {
			line(out, "ERROR:Please give at least one recipient.");
			return;
		}
		for (String address : recipients) {
			if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				line(out, "ERROR:" + address + " is not an e-mail address.");
				return;
			}
		}
		Message message = new Message(store.newId("m"));
		message.from = account.name + " <" + account.address + ">";
		message.to = value(params, "to");
		message.cc = value(params, "cc");
		message.subject = value(params, "subject");
		StringBuilder body = new StringBuilder(value(params, "body"));
		if (get(params, "sln") != null) {
			body.append("\n\n").append(get(params, "sln"));
		}
		String threadId = get(params, "th");
		Conversation thread = threadId == null ? null : account.thread(threadId);
		Message original = null;
		for (int i = 0; thread != null && i < thread.messages.size(); i++) {
			if (thread.messages.get(i).key.equals(get(params, "rm"))) {
				original = thread.messages.get(i);
			}
		}
		if (original != null && "f".equals(get(params, "rt"))) {
			body.append("\n\n---------- Forwarded message ----------\nFrom: ").append(original.from)
					.append("\nDate: ").append(longDate(original.time)).append("\nSubject: ").append(original.subject)
					.append("\n\n").append(original.body);
		} else if (original != null) {
			body.append("\n\nOn ").append(longDate(original.time)).append(" ").append(name(original.from)).append(" wrote:");
			for (String quoted : original.body.split("\n")) {
				body.append("\n> ").append(quoted);
			}
		}
		message.body = body.toString();
		List<String> attached = params.get("attach");
		for (int i = 0; attached != null && i < attached.size(); i++) {
			Attachment attachment = store.attachment(account, attached.get(i));
			if (attachment != null) {
				message.attachments.add(attachment);
			}
		}
		Conversation sent = store.send(account, thread != null ? thread.id : null, message, recipients);
		if (thread != null) {
			conversation(account, sent, new ArrayList<String>(), "", "", out);
		}
		list(account, get(params, "fl"), null, out);
	}

	private void contacts(Account account, StringBuilder out) {
		List<String[]> rows = new ArrayList<String[]>();
		for (Contact contact : account.contacts) {
			StringBuilder types = new StringBuilder();
			List<String> addresses = new ArrayList<String>();
			for (String[] field : contact.fields) {
				if (types.indexOf(field[0]) < 0) {
					types.append(field[0]);
				}
				if (field[0].equals("e")) {
					addresses.add(field[2]);
				}
			}
			if (addresses.isEmpty()) {
				addresses.add("");
			}
			for (String address : addresses) {
				int at = 0;
				while (at < rows.size() && rows.get(at)[1].compareToIgnoreCase(contact.name) <= 0) {
					at++;
				}
				rows.add(at, new String[] { contact.id, contact.name, address, types.toString() });
			}
		}
		line(out, rows.size());
		for (String[] row : rows) {
			for (String token : row) {
				line(out, token);
			}
		}
	}

	private void contact(Account account, Map<String, List<String>> params, StringBuilder out) {
		Contact contact = account.contact(value(params, "ct_id"));
		if (contact == null) {
			line(out, "ERROR:No such contact");
			return;
		}
		List<String> lines = new ArrayList<String>();
		lines.add("u" + contact.id);
		lines.add("r" + contact.name);
		byte[] photo = null;
		if (contact.photo) {
			int width = Integer.parseInt(value(params, "w"));
			int height = Integer.parseInt(value(params, "h"));
			photo = MailStore.picture(width, height, MailStore.initials(contact.name), "1".equals(get(params, "j")));
			lines.add("s" + photo.length);
		}
		for (String[] field : contact.fields) {
			lines.add("l" + field[1]);
			String value = field[2];
			if (field[0].equals("m") || field[0].equals("p")) {
				value = "<a href=\"tel:" + value.replace(" ", "") + "\">" + value + "</a>";
			}
			lines.add(field[0] + value);
		}
		line(out, lines.size());
		for (String token : lines) {
			line(out, token);
		}
		if (photo != null) {
			line(out, "-");
			line(out, hex(photo));
		}
	}

	private int attachment(Account account, Map<String, List<String>> params, StringBuilder out) {
		Attachment attachment = store.attachment(account, value(params, "attid"));
		if (attachment == null) {
			line(out, "ERROR:No such attachment");
		} else if (attachment.type.startsWith("image/")) {
			BufferedImage image;
			try {
				image = ImageIO.read(new ByteArrayInputStream(attachment.data));
			} catch (IOException e) {
				return 500;
			}
			line(out, "I");
			line(out, image.getWidth() + "x" + image.getHeight());
			line(out, get(params, "mid"));
			line(out, hex(attachment.data));
		} else if (attachment.type.equals("text/plain") || attachment.type.equals("text/html")) {
			line(out, attachment.type.equals("text/plain") ? "T" : "H");
			line(out, "UTF-8");
			line(out, get(params, "mid"));
			for (String text : new String(attachment.data, StandardCharsets.UTF_8).split("\n")) {
				line(out, ":" + text);
			}
		} else {
			return 500;
		}
		return 200;
	}

	private static String address(String text) {
		int open = text.lastIndexOf('<');
		int close = text.lastIndexOf('>');
		return (open >= 0 && close > open ? text.substring(open + 1, close) : text).trim();
	}

	private static String name(String text) {
		int open = text.lastIndexOf('<');
		String name = open > 0 ? text.substring(0, open).trim() : address(text);
		return name.replace("\"", "");
	}

	private static String snippet(String body) {
		String text = body.replace('\n', ' ').trim();
		return text.length() > 60 ? text.substring(0, 60) + "..." : text;
	}

	private static String shortDate(long time) {
		SimpleDateFormat day = format("yyyyMMdd");
		boolean today = day.format(new Date(time)).equals(day.format(new Date()));
		return format(today ? "HH:mm" : "MMM d").format(new Date(time));
	}

	private static String longDate(long time) {
		return format("MMM d, HH:mm").format(new Date(time));
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static String join(List<String> words, String separator) {
		StringBuilder joined = new StringBuilder();
		for (String word : words) {
			joined.append(joined.length() > 0 ? separator : "").append(word);
		}
		return joined.toString();
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return hex.toString();
	}

	/**
	 * Starts the server: [--port N] [--notice optional|blocking|forced] [--jad file]
	 * [-- main-class arguments...]. --jad writes a JAD whose ServerUrl points at the server, and
	 * keeps the sessions beside it so that a phone stays signed in when the server starts again;
	 * after -- the main class (MicroEmulator) is started in the same process.
	 */
	public static void main(String[] args) throws Exception {
		int port = 8089;
		String notice = null;
		String jad = null;
		int i = 0;
		for (; i < args.length && !args[i].equals("--"); i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--notice")) {
				notice = args[i + 1];
			} else if (args[i].equals("--jad")) {
				jad = args[i + 1];
			}
		}
		MailServer server = new MailServer(defaultStore(), port);
		server.notice = notice;
		System.out.println("Mail server at " + server.getUrl());
		if (jad != null) {
			File folder = new File(jad).getAbsoluteFile().getParentFile();
			folder.mkdirs();
			Writer file = new OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8);
			file.write(server.jad());
			file.close();
			server.keepSessions(new File(folder, "sessions.txt"));
		}
		if (i + 1 < args.length) {
			Method main = Class.forName(args[i + 1]).getMethod("main", String[].class);
			main.invoke(null, (Object) Arrays.copyOfRange(args, i + 2, args.length));
		}
	}
}
