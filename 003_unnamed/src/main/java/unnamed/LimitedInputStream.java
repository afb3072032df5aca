package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {

	private int pos;
	private int limit;
	private InputStream in;

	// The resources of the jar, each "\0<name><code>", the list ended by "\0". Code 1 is a plain
	// resource of the jar; codes from 2 would index (skip, length) pairs of the packed file PACK.
	private static final String DIRECTORY = "\0/strings.dat\1\0/keys.png\1\0/att.png\1\0/test.jpg\1"
			+ "\0/icon0.png\1\0/icon1.png\1\0/icon2.png\1\0/icon3.png\1\0/icon4.png\1\0/icon5.png\1"
			+ "\0/icon7.png\1\0/icon8.png\1\0/icon9.png\1\0";
	private static final String PACK = "/res.pak";

	/** Construct a Limited input stream
	 * @param in input stream to read from
	 * @param skip excessive bytes to skip in the front
	 * @param limit size of LimitedInputStream, in bytes.*/
	public LimitedInputStream (InputStream in, int skip, int limit) throws IOException {
		this.limit=limit;
		this.in = in;

		while (skip > 0) {
			skip -= in.skip(skip);
		}
	}

	public int read () throws IOException {
		if (pos < limit) {
			pos++;
			return in.read();
		}
		else {
			return -1;
		}
	}

	public int available() {
		return limit-pos;
	}

	public void close() throws IOException {
		in.close();
	}

	// below are some functions to replace the Class.getResource* ones

  public static Image loadImage(String fileName) {
      try {

	if (fileName.length()!=0) {
		if (fileName.charAt(0)!='/') {
			fileName="/".concat(fileName);
		}
		fileName = fileName.replace('\\', '/');

		int index;
		while( (index=fileName.indexOf("/./"))!= -1) fileName=fileName.substring(0,index).concat(fileName.substring(index+2));

		while( (index=fileName.indexOf("/../"))!= -1) {
			if (index==0) throw new IOException();
			String x = fileName.substring(0,index);
			fileName=x.substring(0, x.lastIndexOf('/')).concat(fileName.substring(index+3));
		}
	}

	int start=0;
	int end=fileName.length();

	while ( (start=DIRECTORY.indexOf(fileName,start+1))!=-1 ) {
		// must have null on the left
		if (DIRECTORY.charAt(start-1)!=0) continue;
		start += end;
		// the entry code follows the name and is followed by a null
		if (DIRECTORY.charAt(start+1)!=0) continue;
		
		char pos = DIRECTORY.charAt(start);
		
		if (pos==1) {
			return Image.createImage(fileName);
		}
		else {
			int offset = (pos-2)<<1;
			InputStream in = (fileName.getClass().getResourceAsStream(PACK));
			DataInputStream d = new DataInputStream(in);

			d.skipBytes( DIRECTORY.charAt(offset));

			int len = DIRECTORY.charAt(offset+1);
			byte[] data = new byte[len];

			d.readFully(data);

			d.close();

			return Image.createImage(data,0,len);
		}
	}

	throw new IOException();

      } catch (Throwable ex) {
	      throw rethrow(ex);
      }
  }

  public static InputStream openResource(final Class clazz, String fileName) {
	  
	if (fileName.length()!=0) {
		if (fileName.charAt(0)!='/') {
			String clazzName = clazz.getName();
			fileName = "/".concat(clazzName.substring(0, clazzName.lastIndexOf('.') + 1).replace('.', '/')).concat(fileName);
		}
		fileName = fileName.replace('\\', '/');
	
		int index;
		while( (index=fileName.indexOf("/./"))!= -1) fileName=fileName.substring(0,index).concat(fileName.substring(index+2));

		while( (index=fileName.indexOf("/../"))!= -1) {
			if (index==0) return null;
			String x = fileName.substring(0,index);
			fileName=x.substring(0, x.lastIndexOf('/')).concat(fileName.substring(index+3));
		}
	}

	int start=0;
	int end=fileName.length();

	while ( (start=DIRECTORY.indexOf(fileName,start+1))!=-1 ) {
		// must have null on the left
		if (DIRECTORY.charAt(start-1)!=0) continue;
		start += end;
		// the entry code follows the name and is followed by a null
		if (DIRECTORY.charAt(start+1)!=0) continue;
		
		char pos = DIRECTORY.charAt(start);

		if (pos==1) {

			return clazz.getResourceAsStream(fileName);
		}
		else {
			int offset = (pos-2)<<1;

			try {
				return new LimitedInputStream (clazz.getResourceAsStream(PACK), DIRECTORY.charAt(offset), DIRECTORY.charAt(offset+1));
			} catch (IOException e) {
				break;
			}
		}
	}

	return null;
      
  }

  // throws any Throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	  throw (T) thrown;
  }
}
