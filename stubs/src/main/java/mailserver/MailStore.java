/*
 * Part of the stand-in for the mail server the mail client (003_unnamed) was written for, which
 * can't be had: the store of the stand-in MailServer. Accounts, each with its conversations (a
 * thread of messages with labels, read and star flags, attachments) and its contacts, read from
 * a text file (mail.txt beside it) and changed by what the clients do.
 */
package mailserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class MailStore {
	public static final String INBOX = "Inbox";
	public static final String STARRED = "Starred";
	public static final String SENT = "Sent Mail";
	public static final String ALL = "All Mail";
	public static final String SPAM = "Spam";
	public static final String TRASH = "Trash";

	public static final class Account {
		public final String address;
		public final String password;
		public final String name;
		public final List<Conversation> threads = new ArrayList<Conversation>();
		public final List<Contact> contacts = new ArrayList<Contact>();

		Account(String address, String password, String name) {
			this.address = address;
			this.password = password;
			this.name = name;
		}

		public Conversation thread(String id) {
			for (Conversation thread : threads) {
				if (thread.id.equals(id)) {
					return thread;
				}
			}
			return null;
		}

		public Contact contact(String id) {
			for (Contact contact : contacts) {
				if (contact.id.equals(id)) {
					return contact;
				}
			}
			return null;
		}
	}

	public static final class Conversation {
		public final String id;
		public final Set<String> labels = new LinkedHashSet<String>();
		public final List<Message> messages = new ArrayList<Message>();

		Conversation(String id) {
			this.id = id;
		}

		/** The time of its newest message: what a client's copy is checked against. */
		public long stamp() {
			return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time;
		}

		public boolean isStarred() {
			for (Message message : messages) {
				if (message.starred) {
					return true;
				}
			}
			return false;
		}

		public boolean isUnread() {
			for (Message message : messages) {
				if (message.unread) {
					return true;
				}
			}
			return false;
		}

		public boolean hasAttachments() {
			for (Message message : messages) {
				if (!message.attachments.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		/** Whether it shows in a folder or label. */
		public boolean isIn(String folder) {
			if (STARRED.equals(folder)) {
				return isStarred() && !labels.contains(TRASH) && !labels.contains(SPAM);
			}
			if (ALL.equals(folder)) {
				return !labels.contains(TRASH) && !labels.contains(SPAM);
			}
			return labels.contains(folder);
		}

		public Message last() {
			return messages.get(messages.size() - 1);
		}
	}

	public static final class Message {
		public final String key;
		public String from = "";
		public String to = "";
		public String cc = "";
		public String bcc = "";
		public String subject = "";
		public String body = "";
		public long time;
		public boolean unread;
		public boolean starred;
		public final List<Attachment> attachments = new ArrayList<Attachment>();

		Message(String key) {
			this.key = key;
		}
	}

	public static final class Attachment {
		public final String id;
		public final String name;
		public final String type;
		public final byte[] data;

		Attachment(String id, String name, String type, byte[] data) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	public static final class Contact {
		public final String id;
		public final String name;
		/** Its fields: type, label, value. */
		public final List<String[]> fields = new ArrayList<String[]>();
		public boolean photo;

		Contact(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public final List<Account> accounts = new ArrayList<Account>();
	/** The text of each notice (optional, blocking, forced); the optional one starts with its version. */
	public final Map<String, String> notices = new HashMap<String, String>();
	private int nextId;

	/** Reads the store from the text of mail.txt. */
	public MailStore(Reader text) throws IOException {
		BufferedReader in = new BufferedReader(text);
		Account owner = null;
		Contact contact = null;
		Conversation thread = null;
		Message message = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			String[] words = line.trim().split(" ", 4);
			if (words[0].equals("notice")) {
				notices.put(words[1], line.trim().split(" ", 3)[2]);
			} else if (words[0].equals("account")) {
				accounts.add(new Account(words[1], words[2], words[3]));
				contact = null;
				thread = null;
			} else if (words[0].equals("contact")) {
				owner = account(words[1]);
				contact = new Contact(words[2], words[3]);
				owner.contacts.add(contact);
				thread = null;
			} else if (words[0].equals("thread")) {
				owner = account(words[1]);
				thread = new Conversation(words[2]);
				for (String label : words[3].split(",")) {
					thread.labels.add(label);
				}
				owner.threads.add(thread);
				contact = null;
			} else if (thread != null && line.equals("message")) {
				message = new Message(newId("m"));
				thread.messages.add(message);
			} else if (message != null && thread != null && line.startsWith("body:")) {
				StringBuilder body = new StringBuilder();
				while ((line = in.readLine()) != null && !line.equals(".")) {
					body.append(body.length() > 0 ? "\n" : "").append(line);
				}
				message.body = body.toString();
			} else if (message != null && thread != null) {
				header(message, line);
			} else if (contact != null && line.equals("photo")) {
				contact.photo = true;
			} else if (contact != null) {
				String[] field = line.split(" ", 3);
				contact.fields.add(field);
			}
		}
	}

	private void header(Message message, String line) {
		int colon = line.indexOf(':');
		String name = line.substring(0, colon);
		String value = line.substring(colon + 1).trim();
		if (name.equals("from")) {
			message.from = value;
		} else if (name.equals("to")) {
			message.to = value;
		} else if (name.equals("cc")) {
			message.cc = value;
		} else if (name.equals("date")) {
			message.time = parseDate(value);
		} else if (name.equals("subject")) {
			message.subject = value;
		} else if (name.equals("flags")) {
			message.unread = value.contains("unread");
			message.starred = value.contains("starred");
		} else if (name.equals("attach")) {
			String[] parts = value.split(" ", 3);
			byte[] data = parts.length > 2 ? parts[2].getBytes(StandardCharsets.UTF_8)
					: parts[1].startsWith("image/") ? picture(120, 90, parts[0], false) : new byte[0];
			message.attachments.add(new Attachment(newId("a") + "_" + extension(parts[0]), parts[0], parts[1], data));
		}
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	private static long parseDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(text);
		}
	}

	public synchronized String newId(String prefix) {
		return prefix + (++nextId);
	}

	/** The account of an address, or of a user name without its domain. */
	public Account account(String user) {
		for (Account account : accounts) {
			if (account.address.equalsIgnoreCase(user) || account.address.toLowerCase().startsWith(user.toLowerCase() + "@")) {
				return account;
			}
		}
		return null;
	}

	/** The conversations of a folder or label, or of a search, the newest first. */
	public List<Conversation> list(Account account, String folder, String query) {
		List<Conversation> found = new ArrayList<Conversation>();
		for (Conversation thread : account.threads) {
			if (query != null ? matches(thread, query.toLowerCase()) : thread.isIn(folder)) {
				int at = 0;
				while (at < found.size() && found.get(at).stamp() >= thread.stamp()) {
					at++;
				}
				found.add(at, thread);
			}
		}
		return found;
	}

	private static boolean matches(Conversation thread, String query) {
		if (thread.labels.contains(TRASH) || thread.labels.contains(SPAM)) {
			return false;
		}
		for (Message message : thread.messages) {
			String text = (message.subject + " " + message.body + " " + message.from + " " + message.to).toLowerCase();
			if (text.contains(query)) {
				return true;
			}
		}
		return false;
	}

	/** The labels the account's conversations carry that are not folders, then Inbox and Spam. */
	public List<String> labels(Account account) {
		Set<String> labels = new LinkedHashSet<String>();
		for (Conversation thread : account.threads) {
			for (String label : thread.labels) {
				if (!label.equals(INBOX) && !label.equals(SENT) && !label.equals(SPAM) && !label.equals(TRASH)) {
					labels.add(label);
				}
			}
		}
		labels.add(INBOX);
		labels.add(SPAM);
		return new ArrayList<String>(labels);
	}

	public int unreadCount(Account account, String label) {
		int count = 0;
		for (Conversation thread : account.threads) {
			if (thread.isIn(label) && thread.isUnread()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A thread action: ar archive, ib back to the inbox, st star, us unstar, mu mark unread,
	 * mr mark read, sp spam, ns not spam, tr trash. False for an unknown action.
	 */
	public synchronized boolean act(Conversation thread, String action) {
		if (action.equals("ar")) {
			thread.labels.remove(INBOX);
		} else if (action.equals("ib") || action.equals("ns")) {
			thread.labels.remove(SPAM);
			thread.labels.remove(TRASH);
			thread.labels.add(INBOX);
		} else if (action.equals("st")) {
			thread.last().starred = true;
		} else if (action.equals("us")) {
			for (Message message : thread.messages) {
				message.starred = false;
			}
		} else if (action.equals("mu")) {
			thread.last().unread = true;
		} else if (action.equals("mr")) {
			markRead(thread);
		} else if (action.equals("sp")) {
			thread.labels.remove(INBOX);
			thread.labels.add(SPAM);
		} else if (action.equals("tr")) {
			thread.labels.remove(INBOX);
			thread.labels.remove(SPAM);
			thread.labels.add(TRASH);
		} else {
			return false;
		}
		return true;
	}

	public synchronized void markRead(Conversation thread) {
		for (Message message : thread.messages) {
			message.unread = false;
		}
	}

	/**
	 * Sends a message: it joins the sender's conversation (a new one when threadId is null) with
	 * Sent Mail, and the conversation of the same id of every account of the store it is addressed
	 * to, in its inbox and unread. Returns the sender's conversation.
	 */
	public synchronized Conversation send(Account sender, String threadId, Message message, List<String> recipients) {
		message.time = Math.max(System.currentTimeMillis(), lastTime(sender, threadId) + 1);
		String id = threadId != null ? threadId : newId("t");
		Conversation own = copy(sender, id);
		own.messages.add(message);
		own.labels.add(SENT);
		for (String address : recipients) {
			Account recipient = account(address);
			if (recipient != null && recipient != sender) {
				Conversation theirs = copy(recipient, id);
				Message delivered = new Message(message.key);
				delivered.from = message.from;
				delivered.to = message.to;
				delivered.cc = message.cc;
				delivered.subject = message.subject;
				delivered.body = message.body;
				delivered.time = message.time;
				delivered.unread = true;
				delivered.attachments.addAll(message.attachments);
				theirs.messages.add(delivered);
				theirs.labels.add(INBOX);
			}
		}
		return own;
	}

	private static long lastTime(Account account, String threadId) {
		Conversation thread = threadId == null ? null : account.thread(threadId);
		return thread == null ? 0 : thread.stamp();
	}

	private static Conversation copy(Account account, String id) {
		Conversation thread = account.thread(id);
		if (thread == null) {
			thread = new Conversation(id);
			account.threads.add(thread);
		}
		return thread;
	}

	/** The attachment of an id among the account's messages, or null. */
	public Attachment attachment(Account account, String id) {
		for (Conversation thread : account.threads) {
			for (Message message : thread.messages) {
				for (Attachment attachment : message.attachments) {
					if (attachment.id.equals(id)) {
						return attachment;
					}
				}
			}
		}
		return null;
	}

	/** A picture of the given size with the text on it: a contact's photo or an image attached. */
	public static byte[] picture(int width, int height, String text, boolean jpeg) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x5b7fb5 + (text.hashCode() & 0x3f3f3f)));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 3)));
		g.drawString(text, 4, height / 2 + height / 8);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, jpeg ? "jpg" : "png", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** The initials of a name. */
	public static String initials(String name) {
		StringBuilder initials = new StringBuilder();
		for (String word : name.split(" ")) {
			if (word.length() > 0) {
				initials.append(word.charAt(0));
			}
		}
		return initials.toString();
	}
}
