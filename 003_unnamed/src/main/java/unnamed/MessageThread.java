/*
 * Models a mail conversation and its messages, and caches both on the device. load reads a
 * conversation header and its messages in order from an AppSession. It keeps the conversation's
 * raw bytes in the static "cnv" list, with a stamp and a flag, and can keep each message body's
 * bytes in the "msg" list under its key. createCache and createMessageCache must run before load
 * or the static cache methods use those lists. The same type also holds app settings, which
 * loadSettings and saveSettings write and read in a fixed binary layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageThread {
   
	/**
	 * This list is created only by the seven-argument constructor and by the copy constructor
	 * through it; instances from the other constructors keep null here.
	 */
	private Vector children;
    public String from;
    public String title;
    public String key;
    public String messageId;
    public String to;
    public String date;
    public String cc;
    public String bcc;
    public String replyTo;
    public String subject;
    public String label;
    public String mailbox;
    public String contentType;
    public String summary;
    public String status;
    public boolean active;
    public String name;
    public boolean compact;
    public boolean largeFonts;
    /**
     * Per-message store keyed by message key, holding body bytes recorded during load.
     */
    public static AccessOrderedList storeAccess;
    
	/**
	 * Highest stamp seen among cached conversations; -1 means not yet computed, so getLatestStamp
	 * scans the cache again.
	 */
	private static long latestStamp = -1L;
	private String[] mimeTypes;
	public boolean showHeaders;
	public boolean alwaysHttps;
	public String[] attachmentNames;
	public String[] attachmentPaths;
	private static AppSession sharedStore;
	public boolean notifyFeatures;
	private static final String[] EMPTY_STRINGS = { };
	/**
	 * Conversation store keyed by the cache key read in load; each entry carries its stamp under
	 * "n" and the combined flag under "*".
	 */
	private static AccessOrderedList cache;
	    
    public String getTitle() {
        return ((title.equals("")) ? Util.EMPTY : title);
    }

    public String getSummary() {
        return ((summary.equals("")) ? Util.EMPTY : summary);
    }

    public static byte[] readBytes(String key) {
        return cache.getBytes(key);
    }
    
    public static void clearStamp(String key) {
        // load stores stamps of 0 or more, so passing -1 removes any entry load wrote under this
        // key.
        updateStamp(key, -1, false);
    }

    public static void createCache(boolean isSecure) {
        // Secure mode passes 0 as the second argument, otherwise 1.
        cache = new AccessOrderedList("cnv", (isSecure ? 0 : 1));
    }
    
    public static void createMessageCache(boolean isSecure) {
		storeAccess = new AccessOrderedList("msg", (isSecure ? 0 : 1));
	}

    private MessageThread(MessageThread source) {
        // Copies only the list-level fields; load sets the title, and the child list starts empty.
        this(source.name, source.summary, source.active, source.compact, source.contentType, source.status, source.alwaysHttps);
    }

    public MessageThread getChild(int index) {
        return (MessageThread)children.elementAt(index);
    }

    public synchronized boolean sendStatus(String trace, BaseScreen screen) {
        
    	// Sends the trace, this thread's status and the current auth token as one form-style
    	// command, for example bu=T&t=5&at=A, and returns what Context.post returns.
    	String command = "bu=" + trace + "&t=" + status + "&at=" + Context.getAuthToken();
        return Context.post(command, screen, null);
    }

    public boolean isStatusZero() {
        return status.equals("0");
    }
    
	public void flushStore() {
        cache.refreshKey(status);
	}
	
	public void clearStore() {
		storeAccess.refreshKey(key);
	}
    
    public boolean hasCache() {
		// True when the per-message store holds an entry for this key; appendMessageIds lists only
		// such children.
		int i = storeAccess.findEntry(key) != null ? 0 : -1;
		return i >= 0;
	}
	
	public MessageThread() {
		// These are the settings defaults, which loadSettings may overwrite; active is turned off
		// unless the loaded locale is "en".
		active = true;
		largeFonts = true;
		compact = true;
		showHeaders = true;		
		if( !"en".equals( AppSession.getLoadedLocale() ) ) {
            active = false;
        }
	}

    public MessageThread(String name, String summary, boolean active, boolean compact, String contentType, String status, boolean alwaysHttps) {
        children = new Vector();
        this.name = name;
        this.summary = summary;
        this.active = active;
        this.compact = compact;
        this.contentType = contentType;
        this.status = status;
        this.alwaysHttps = alwaysHttps;
    }

	private MessageThread(String key, boolean alwaysHttps, boolean compact, String title, String from, String to, String date, String cc, String bcc, String replyTo, String subject, String label, String mailbox, String messageId, String contentType, String summary, String status, boolean active, String name, String[] attachmentNames, String[] attachmentPaths, String[] mimeTypes) {
		this.key = key;
		this.alwaysHttps = alwaysHttps;
		this.compact = compact;
        this.title = title;
        this.from = from;
        this.to = to;
        this.date = date;
        this.cc = cc;
        this.bcc = bcc;
        this.replyTo = replyTo;
        this.subject = subject;
        this.label = label;
        this.mailbox = mailbox;
        this.messageId = messageId;
        this.contentType = contentType;
		this.summary = summary;
        this.status = status;
		this.active = active;
        this.name = name;
		
		this.attachmentNames = attachmentNames;
		this.attachmentPaths = attachmentPaths;
		this.mimeTypes = mimeTypes;
	}

    public static void closeQuietly(InputStream in) {
        // An IOException from close is swallowed, so cleanup does not replace the caller's own
        // outcome.
        try {
            in.close();
        } catch (IOException exception) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException exception) {
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public int getAttachmentCount() {
        return attachmentNames.length;
    }

    public String getAttachmentExtension(int index) {
        // The extension is whatever follows the last underscore, so "report_pdf" gives "pdf"; a
        // path without '_' gives an empty string.
        int i = attachmentPaths[index].lastIndexOf('_');
        if (i != -1) {
            return attachmentPaths[index].substring(i + 1);
        }
        return "";
    }

    public static AppSession getSharedStore() {
        if (sharedStore == null) {
            sharedStore = new AppSession("/att.png", "gdxpthfi", false);
        }
        return sharedStore;
    }

    public static void updateStamp(String key, long stamp, boolean alwaysHttps) {
        // A cached conversation is kept only when its stored stamp (default 0) and its "*" flag
        // (default false) both match the given values. Any mismatch removes it, and a missing key
        // does nothing.
        TypedHashtable table = cache.findEntry(key);
        if (table != null) {
            if (stamp != table.getLong("n", 0) || alwaysHttps != table.getBoolean("*", false)) {
            	cache.remove(table);
            }
        }
    }

	public static long getLatestStamp() {
		// The scan runs only while the value is negative; an empty cache leaves it at -1, so the
		// next call scans again. The walk holds the cache's monitor and starts from next(null).
		if (latestStamp < 0) {
			synchronized (cache) {
				for (TypedHashtable table = cache.next(null); table != null; table = cache
						.next(table)) {
					long stamp = table.getLong("n", 0);
					if (stamp > latestStamp) {
						latestStamp = stamp;
					}
				}
			}
		}
        return latestStamp;
    }

	public char getIconType(int index) {
		// The checks run in order and the first match wins, so "application/vnd.ms-excel" ends
		// with "excel" and gives 'x'; anything unmatched gives 'g'.
		String mimeType = mimeTypes[index];
		
		if (mimeType.startsWith("image/")) {
			return 'i';
		}
		else if (mimeType.startsWith("text/html")) {
			return 'h';
		}
		else if (mimeType.startsWith("application/msword")) {
			return 'd';
		}
		else if (mimeType.startsWith("application/pdf")) {
			return 'f';
		}
		else if (mimeType.endsWith("excel")) {
			return 'x';
		}
		else if (mimeType.endsWith("powerpoint")) {
			return 'p';
		}
		else if (mimeType.startsWith("text/plain")) {
			return 't';
		}
		return 'g';		
	}

    public void appendMessageIds(StringBuffer buffer, String exclusionKey) {
        // Builds a dot-separated list of stored child keys. For example, with children a and c
        // stored and b excluded, the result is "&xmsg=a.c"; with no matches the parameter stays
        // empty.
        buffer.append("&xmsg=");

        int displayed = 0;
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            MessageThread child = getChild(i);
            String childKey = child.key;

            if( child.hasCache() && !childKey.equals(exclusionKey) ) {
            	buffer.append(childKey).append('.');
                displayed++;
            }
        }
        
        if (displayed > 0) {
            // Drops the trailing dot left after the last key.
            buffer.setLength( buffer.length() - 1 );
        }
    }
	
	public static MessageThread load(AppSession session, boolean cachingEnabled, MessageThread parent, Hashtable messageIds) throws IOException {
		Vector parentChildren = null;
		MessageThread result = null;

		// A leading "C" from requireLocale is followed by one extra flushLocale call before the
		// header fields are read.
		if ("C".equals(session.requireLocale())) {
			session.flushLocale();
		}

		DataOutput originalOutput = null;
		ByteArrayOutputStream buffer = null;

		// While caching, whatever the session writes to its output goes into buffer, which later
		// becomes the conversation's cache entry.
		if (cachingEnabled) {
            buffer = new ByteArrayOutputStream();
            originalOutput = session.swapOutput(new DataOutputStream(buffer));
		}
		// Without a parent, load returns null, but it still reads all input and still stores it
		// when caching.
		if (parent != null) {
			result = new MessageThread(parent);
			parentChildren = parent.children;
		}
		
		try {
			// Header order is cache key, title, latest stamp and child count; the last two are
			// parsed from strings.
			String cacheKey = session.flushLocale();
			String title = session.flushLocale();
			if (result != null) {
                result.title = title;
            }
			long latestStamp = AppSession.parseLong(session.flushLocale());
			int childCount = AppSession.parseInteger(session.flushLocale());
			boolean alwaysHttps = false;
			
            // Each message has an active flag, one skipped value, showHeaders, compact and
            // fourteen strings from name to status, then an optional body and attachments.
            for (int i = 0; i < childCount; i++) {
            	// The last message counts as primary, so its body is looked up in the store even
            	// when it arrives inactive.
            	boolean usePrimary = (i == childCount - 1);
				boolean active = AppSession.isTrue(session.requireLocale());
				session.setLocale("F");
				
				// value not used
				session.flushLocale();
				boolean showHeaders = AppSession.isTrue(session.flushLocale());
				boolean compact = AppSession.isTrue(session.flushLocale());
				
				String name = session.flushLocale();
                String from = session.flushLocale();
                String to = session.flushLocale();
                String date = session.flushLocale();
                String cc = session.flushLocale();
                String bcc = session.flushLocale();
                String replyTo = session.flushLocale();
                String subject = session.flushLocale();
                String label = session.flushLocale();
                String mailbox = session.flushLocale();
                String messageId = session.flushLocale();
                String contentType = session.flushLocale();
                String summary = session.flushLocale();
                String status = session.flushLocale();
				String key;
				// The key is the text after "#m_", so "t1#m_abc" gives "abc"; without that marker
				// the key is empty.
				int pos = messageId.indexOf("#m_");
                
                if (pos != -1) {
                    key = messageId.substring( pos + "#m_".length() );
                }
				else {
					key = "";
				}
				
                MessageThread next = null;
                AppSession source = session;
				
				// An inactive message is read without a body, so its body can only come from an
				// already loaded sibling or from the per-message store.
				if (!active) {
					// an already loaded child with the same key is reused as it is
					if( parentChildren != null ) {					
						for (int j = 0, l = parentChildren.size(); j < l; j++) {
							MessageThread candidate = (MessageThread) parentChildren.elementAt(j);
							// Only a candidate that was itself loaded active is reused, and its
							// alwaysHttps takes this message's showHeaders value.
							if( key.equals(candidate.key) && candidate.active ) {
								candidate.alwaysHttps = showHeaders;
								next = candidate;
								break;
							}
						}
					}
					
					// The store is consulted only for messages with showHeaders set, for the last
					// message, or for keys listed in messageIds. A stored entry makes the message
					// active and switches reading to those bytes.
					if( next == null && ( showHeaders || usePrimary || null != messageIds && null != messageIds.get( key ) ) ) {
						byte[] cacheBytes = storeAccess.getBytes(key);
						if( cacheBytes != null ) {
							active = true;
                            InputStream bytes = new ByteArrayInputStream(cacheBytes);
							source = new AppSession( new DataInputStream(bytes) );
						}
					}
				}
				
				if (next == null) {
					String[] attachmentNames = EMPTY_STRINGS;
					String[] attachmentPaths = EMPTY_STRINGS;
					String[] mimeTypes = EMPTY_STRINGS;
					StringBuffer contentBuffer = null;

					if (active) {
						// If the source has an output, it points to a private buffer while the
						// body is read. The body bytes then go to the per-message store rather
						// than to the earlier output, which is put back afterwards.
						DataOutput originalStream = source.output;
						ByteArrayOutputStream originalBytes = null;
						
		                if (originalStream != null) {
		                    originalBytes = new ByteArrayOutputStream();
		                    source.swapOutput(new DataOutputStream(originalBytes));
		                }

						contentBuffer = new StringBuffer();
								
						// Body lines are taken while the next value passes Util.isQuoteLine; each
						// one is decoded and ends with a newline.
						while( source.hasLocale() && Util.isQuoteLine(source.requireLocale()) ) {
	                        contentBuffer.append( Util.decodeLine(source.flushLocale()) ).append('\n');
						}

						// Only compact messages carry an attachment count followed by name, path
						// and MIME type triples; the others keep the shared empty arrays.
						if (compact) {
							int attachmentCount = AppSession.parseInteger(source.flushLocale());
							attachmentNames = new String[attachmentCount];
							attachmentPaths = new String[attachmentCount];
							mimeTypes = new String[attachmentCount];

							for (int j = 0; j < attachmentCount; j++) {
								attachmentNames[j] = source.flushLocale();
								attachmentPaths[j] = source.flushLocale();
								mimeTypes[j] = source.flushLocale();
							}
						}
						
						if( originalStream != null ) {
							source.swapOutput(originalStream);
							TypedHashtable entry = storeAccess.store(key, originalBytes.toByteArray());
							storeAccess.replaceEntry(entry);
							closeQuietly(originalBytes);
						}
					}

					String content;
	                if (contentBuffer != null) {
	                    content = contentBuffer.toString();
	                }
					else {
						content = "";
					}

					// The argument order follows the constructor: showHeaders fills alwaysHttps,
					// the read name fills title, and the body text fills name.
					next = new MessageThread(key, showHeaders, compact, name, from,
							to, date, cc, bcc, replyTo, subject, label, mailbox,
							messageId, contentType, summary, status, active,
							content, attachmentNames, attachmentPaths, mimeTypes);
				}

                // The running OR of all messages' alwaysHttps becomes the conversation's compact
                // value and its "*" cache flag.
                alwaysHttps |= next.alwaysHttps;
				if (result != null) {
                    result.compact = alwaysHttps;
					result.children.addElement(next);
				}
			}
			
			if (buffer != null) {
                byte[] bytes = buffer.toByteArray();
                // A negative stamp is stored as 0, so every stamp load stores is at least 0.
                if (latestStamp < 0) {
                    latestStamp = 0;
                }
				
                // The local latestStamp shadows the static field, hence the qualified name; the
                // static value only ever rises here.
                if (latestStamp > getLatestStamp()) {
                    MessageThread.latestStamp = latestStamp;
                }
				
				TypedHashtable table = cache.store(cacheKey, bytes);
				table.setLong("n", latestStamp);
				table.setBoolean("*", alwaysHttps);
				cache.replaceEntry(table);
			}
		}
		finally {
			// This runs even when reading fails; without caching, originalOutput is null and that
			// null is passed back.
			session.swapOutput(originalOutput);
		}
		return result;
	}

    public static void flushCache() {
        cache.clear();
    }
	
	public static void clearCache() {
		storeAccess.clear();
	}
	
	public final void loadSettings(boolean fromNetwork) {
		try {
			DataInput input = null;
			Vector labels = new Vector();

			if (!fromNetwork) {
	            // Local settings come from the "SettingsStore" record; a missing record leaves
	            // input null, which later sets labels to null.
	            Storage store = AppSession.getInstance().getStorage();
	            byte[] bytes = store.loadRecord("SettingsStore");
				if (bytes != null) {
	                input = new DataInputStream(new ByteArrayInputStream(bytes));
				}
			}
			else {
	            input = UrlUtil.openInput("SettingsStore");
			}
			
			if (input != null) {
	            notifyFeatures = input.readBoolean();
	            largeFonts = input.readBoolean();
	            active = input.readBoolean();
				// The layout is three booleans, a label count, that many UTF labels turned into
				// folder ids, then an optional int. A value of 2 or more means compact and
				// showHeaders follow.
				int lc = input.readInt();
				
	            for( int i = 0; i < lc; i++ ) {
	                labels.addElement( MailboxScreen.toFolderId( input.readUTF() ) );
	            }
				
				int size;
	            try {
	            	size = input.readInt();
	            } catch( Exception ignore ) {
	            	size = 0;
	            }
	    		if( size >= 2 ) {
	                compact = input.readBoolean();
	    			showHeaders = input.readBoolean();
	    		}
			}
			else {
				labels = null;
			}

			// The flag depends only on whether loading "AlwaysHTTPS" returns non-null, not on its
			// content.
			alwaysHttps = ( null != UrlUtil.loadBytes("AlwaysHTTPS") );

			FontCache.setLargeFonts( this.largeFonts );

			MailboxScreen.setSelectedLabels( labels );
			MailboxScreen.rebuildVisibleItems();
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public final void saveSettings(boolean fromNetwork) {
        // Errors while writing are swallowed, so a failed save gives the caller no sign.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(notifyFeatures);
            out.writeBoolean(largeFonts);
            out.writeBoolean(active);
			Vector userLabels = MailboxScreen.getSelectedLabels();
			int lc = (userLabels == null) ? 0 : userLabels.size();
			out.writeInt(lc);
			
            if( userLabels != null) {
                for (int i = 0; i < userLabels.size(); i++) {
                    // Labels are written as display names, and loadSettings turns them back with
                    // toFolderId.
                    out.writeUTF(MailboxScreen.toDisplayName((String)userLabels.elementAt(i)));
                }
            }

			// The 2 marks that compact and showHeaders follow, matching the size check in
			// loadSettings.
			out.writeInt(2);
            out.writeBoolean(compact);
			out.writeBoolean(showHeaders);
			
			Storage storage = AppSession.getInstance().getStorage();
			storage.saveRecord("SettingsStore", bytes.toByteArray());
            byte[] value = null;

			// True saves a one-byte record; false passes null.
			if (alwaysHttps) {
                value = new byte[1];
                value[0] = 1;
            }
            
            storage.saveRecord("AlwaysHTTPS", value);
            if (fromNetwork) {
                storage.flush();
            }

			bytes.close();
			out.close();
            if (notifyFeatures) {
                Features.refresh();
            }		
		}
		catch (Exception ignore) {
		}
	}

	// passes checked exceptions on without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
