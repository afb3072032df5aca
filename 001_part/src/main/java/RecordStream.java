/*
 * Wraps a byte buffer for a named record store entry whose first 4 bytes hold a checksum. Type 0
 * loads the newest record and marks it valid only when the CRC32 of the remaining bytes matches.
 * Types 1 and 2 start an empty buffer with the position already past the header.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStream extends StreamBase
{
	public byte[] data;
	public byte type;
	public int size;
	public int pos;
	public boolean valid;
	public int recordSize;
	public int length;

	public CharBuffer name;
    public byte[] header = new byte[4];

	// there are 4 bytes at the beginning of a saved stream, holding a checksum of the rest.
	
	public RecordStream(CharBuffer streamName, byte bufferSize) {
		// Default payload room is 1024 bytes, so the buffer holds 1028 with the header.
		this(streamName, bufferSize, 1024);
	}

	private RecordStream(CharBuffer streamName, byte bufferSize, int recordId) {
		this(streamName, bufferSize, recordId, true);
	}

	private RecordStream(CharBuffer streamName, byte bufferSize, int packSize, boolean clearBuffer) {
		this.type = bufferSize;
		this.recordSize = -1;
		this.name = new CharBuffer(streamName);

		switch (this.type)
		{
			case 0:
			// Always true here, since recordSize was just set to -1.
			if (this.recordSize < 0)
			{
				CharBuffer bufferName = this.name;

				boolean createIfNecessary =  true;
				
				int lastSize = 0;
				RecordStore record = null;

				try {
					record = RecordStore.openRecordStore(SudokuGame2.toJavaString(bufferName), createIfNecessary);
					// Size of the newest record; any failure, such as an empty store, leaves
					// lastSize at 0.
					lastSize = record.getRecordSize(record.getNextRecordID() - 1);
				} catch (Throwable e) {
				}

				try {
					if (record != null)
					{
						record.closeRecordStore();
					}
				} catch (Throwable e) {
				}

				if (lastSize > 0)
				{
					this.recordSize = lastSize;
				}

			}

			this.size = this.recordSize;

			if (this.size > 0)
			{
				// This array only gates the load below, which replaces it.
				this.data = new byte[this.size];
			}

			if (this.data != null)
			{
				this.data = SudokuGame2.accessRecordStore(this.name, null, 0, false);

				int size;

				if (this.data == null)
				{
					size = -1;
				}
				else
				{
					this.size = this.data.length;
					this.recordSize = this.size;
					size = this.size;
					this.length = size;
					this.pos = 4;
				}

				if (size != -1)
				{
					boolean value;

					if (this.recordSize > 4)
					{
						// For a 10-byte record this covers bytes 4 through 9.
						long checksum = SudokuGame2.crc32(this.data, 4, this.length - 4);
						this.pos = 0;
						// pos is moved to 0 to read the stored value, then set back to 4 so
						// reading starts after the header.
						int stored = SudokuGame2.readInt(this);
						this.pos = 4;
						
						// The long CRC is cut to 32 bits to match the stored int.
						if ((int)checksum == stored)
						{
							value = true;
						}
						else
						{
							value = false;
						}
					}
					else
					{
						value = false;
					}

					this.valid = value;
					break;
				}
			}

			// Reached when no record was found or loading returned null.
			this.valid = false;
			break;

			case 1:

			// Type 1 falls through to here.
			case 2:
			this.size = packSize + 4;
			this.data = new byte[this.size];
			this.recordSize = 4;
			this.pos = 4;
			this.length = 4;
			this.valid = true;
		}
	}
}
