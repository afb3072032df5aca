/*
 * A Hashtable of keys to typed values (int, long, boolean, byte, short, char, String, byte[]) that
 * also acts as a stored record. toBytes writes the entries in a tagged binary form, and readFrom
 * reads that form back through put. Separately, the record keeps serialized contents produced
 * lazily from an EntryHandler by getData, with size and revision tracking that reset,
 * trySetRevision and takeRevision change. markDirty passes the record to the store's RmsStorage
 * backend. prev and next link records, and the one-argument constructor starts a single-element
 * ring.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class TypedHashtable extends Hashtable {
    public String recordName, name;
    /**
     * Used by put, which calls flush on it when the record has a revision, and by markDirty, which
     * needs it non-null to reach the backend.
     */
    public ResourceCache store;
    private byte[] data; // serialized record contents
    private byte[] cachedBytes; // serialized form of the table, rebuilt after put()
    // source of the record contents, serialized on demand by getData()
    public EntryHandler source;
    public int revision; // the record's revision (-1 if none)
    public int size; // the serialized size of the hashtable (-1 if uninitialized)
    public TypedHashtable prev, next;
    public TypedHashtable parent;
    /**
     * Parallel to TYPE_CLASSES: the tag at each index is written for values of the class at the
     * same index, so both arrays must keep the same order and length.
     */
    private static final byte[] TYPE_TAGS = new byte[]{'i', 'l', 'z', 'b', 's', 'c', '$', 'B'};
    /**
     * Matched by exact class identity in toBytes, so a value whose class is not one of these eight
     * is not written at all.
     */
    private static final Class[] TYPE_CLASSES = new Class[]{new Integer(0).getClass(),
                                                            new Long(0).getClass(), new Boolean(false).getClass(),
                                                            new Byte((byte) 0).getClass(),
                                                            new Short((short) 0).getClass(),
                                                            new Character('\0').getClass(), "".getClass(),
                                                            new byte[0].getClass()};

    // clears the cached contents; returns whether the record has a revision
    public final synchronized boolean resetAndCheck() {
        // Only the cached contents are cleared; unlike reset, the revision is kept so the caller
        // can test it.
        data = null;
        source = null;
        size = -1;

        if (revision < 0)
            return false;
        else
            return true;
    }

    public final synchronized void reset() {
        data = null;
        source = null;
        size = -1;
        revision = -1;
    }

    // sets a new revision if the size is known, dropping the cached data
    public synchronized boolean trySetRevision(int newRevision) {
        // A size of -1 means the contents were never serialized or were reset, and then the
        // revision is left unchanged.
        boolean isValid = size >= 0;
        if (isValid) {
            data = null;
            revision = newRevision;
        }
        return isValid;
    }

    public final synchronized byte[] getData() {
        // serialize the pending source once
        if (data == null && source != null) {
            // Serializing fixes size to the byte count and drops the source, so later calls return
            // the same array until a reset.
            data = source.serialize();
            size = data.length;
            source = null;
        }
        return data;
    }

    public final int getSize() {
        // If there is no source and no data, getData returns null and size stays -1.
        if (size == -1) {
            getData();
        }
        return size;
    }

    // hands the record to the store's backend: written if it has no
    // revision yet, otherwise added as changed
    public void markDirty() {
        ResourceCache myScheduler = store;
        RmsStorage backend = myScheduler.backend;
        // A revision of -1 is the no-revision case, so the record is written; any other value,
        // including one above -1, goes to tryAdd.
        if (revision == -1) {
            backend.writeEntry(this);
        } else {
            backend.tryAdd(this);
        }
    }

    // returns the revision and clears it to -1
    public int takeRevision() {
        int rev = revision;
        revision = -1;
        return rev;
    }

    public TypedHashtable() {
    }

    public TypedHashtable(String recordName, ResourceCache scheduler) {
        this();
        revision = -1;
        data = null;
        size = -1;
        cachedBytes = null;
        prev = null;
        next = null;
        store = scheduler;
        this.recordName = recordName;
        name = RmsStorage.stripPrefix(recordName);
    }

    public TypedHashtable(ResourceCache scheduler) {
        this(":", scheduler);
        // start as a ring linked only to itself
        prev = this;
        next = this;
    }

    public final boolean getBoolean(String key, boolean defVal) {
        Object b = get(key);
        // A value stored under the key with another type throws ClassCastException instead of
        // returning the default.
        return b != null ? ((Boolean) b).booleanValue() : defVal;
    }

    public final int getInt(String key, int defVal) {
        Object i = get(key);
        return i != null ? ((Integer) i).intValue() : defVal;
    }

    public final long getLong(String key, long defVal) {
        Object l = get(key);
        return l != null ? ((Long) l).longValue() : defVal;
    }

    public final String getString(String key, String defVal) {
        // get is called twice; a null from the first call selects the default.
        return get(key) != null ? (String) get(key) : defVal;
    }

    public synchronized Object put(Object key, Object value) {
        // Any change invalidates the bytes cached by toBytes, so the next toBytes call rebuilds
        // them.
        cachedBytes = null;

        if (revision >= 0 && store != null)
            store.flush();
        return super.put(key, value);
    }

    public final void setString(String key, String value) {
        put(key, value);
    }

    public final void setLong(String key, long value) {
        put(key, new Long(value));
    }

    public final void setBoolean(String key, boolean value) {
        put(key, new Boolean(value));
    }

    public final void setInt(String key, int value) {
        put(key, new Integer(value));
    }

    public final void readFrom(DataInput in) throws IOException {
        // read the serialized size
        size = in.readInt();
        while (true) {
            byte type = in.readByte();
            // A zero tag ends the entry list; no entry has tag zero.
            if (type == 0)
                return;
            String key = in.readUTF();
            switch (type) {
            case 'i':
                // Every value goes through put, so reading clears cachedBytes and may flush the
                // store when a revision is set.
                setInt(key, in.readInt());
                break;
            case 'l':
                setLong(key, in.readLong());
                break;
            case 'z':
                setBoolean(key, in.readBoolean());
                break;
            case '$':
                setString(key, in.readUTF());
                break;
            case 'B':
                // The length is read as an int before the contents; readFully throws if the input
                // ends early.
                byte[] contents = new byte[in.readInt()];
                in.readFully(contents);
                put(key, contents);
                break;
            case 'b':
                put(key, new Byte(in.readByte()));
                break;
            case 's':
                put(key, new Short(in.readShort()));
                break;
            case 'c':
                put(key, new Character(in.readChar()));
                break;
            default:
                // Any tag outside the eight in TYPE_TAGS aborts the read; entries read before it
                // stay in the table.
                throw new IOException("Unsupported type '" + (char) type + "'");
            }
        }
    }

    public final byte[] toBytes() throws IOException {
        if (cachedBytes == null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // The header is getSize, the size of the record contents, which may run getData and
            // serialize the source.
            out.writeInt(getSize());

            for (Enumeration e = keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object value = get(key);
                Class type = value.getClass();

                // Searches from the end; for example an Integer value stops at index 0 and is
                // written with tag 'i'.
                int index = TYPE_CLASSES.length;
                while (--index >= 0) {
                    if (TYPE_CLASSES[index] == type) {
                        break;
                    }
                }
                // index is -1 when no class matched, and then neither tag, key nor value is
                // written.
                if (index >= 0) {
                    byte typeTag = TYPE_TAGS[index];
                    out.writeByte(typeTag);
                    // For setInt("a", 5) this entry is tag 'i' (1 byte), key length and 'a' (3
                    // bytes), then the int (4 bytes); with the 4-byte header and 1-byte terminator
                    // the whole table is 13 bytes.
                    out.writeUTF(key.toString());
                    switch (typeTag) {
                    case '$':
                        out.writeUTF((String) value);
                        break;
                    case 'i':
                        out.writeInt(((Integer) value).intValue());
                        break;
                    case 'l':
                        out.writeLong(((Long) value).longValue());
                        break;
                    case 'z':
                        out.writeBoolean(((Boolean) value).booleanValue());
                        break;
                    case 'B':
                        byte[] contents = (byte[]) value;
                        out.writeInt(contents.length);
                        out.write(contents);
                        break;
                    case 'b':
                        out.writeByte(((Byte) value).byteValue());
                        break;
                    case 's':
                        out.writeShort(((Short) value).shortValue());
                        break;
                    case 'c':
                        out.writeChar(((Character) value).charValue());
                        break;
                    }
                }
            }
            // The zero terminator that readFrom stops on.
            out.writeByte(0);
            // The array is reused on later calls until put clears it.
            cachedBytes = buf.toByteArray();
        }

        return cachedBytes;
    }
}
