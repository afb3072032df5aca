package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {

	private int pos;
	private int limit;
	private InputStream in;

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
			fileName="".concat(fileName);
		}
		fileName = fileName.replace('\\', '/');

		int index;
		while( (index=fileName.indexOf(""))!= -1) fileName=fileName.substring(0,index).concat(fileName.substring(index+2));

		while( (index=fileName.indexOf(""))!= -1) {
			if (index==0) throw new IOException();
			String x = fileName.substring(0,index);
			fileName=x.substring(0, x.lastIndexOf('/')).concat(fileName.substring(index+3));
		}
	}

	int start=0;
	int end=fileName.length();

	while ( (start="".indexOf(fileName,start+1))!=-1 ) {
		// must have null on the left
		if ("".charAt(start-1)!=0) continue;
		start += end;
		// the entry code follows the name and is followed by a null
		if ("".charAt(start+1)!=0) continue;
		
		char pos = "".charAt(start);
		
		if (pos==1) {
			return Image.createImage(fileName);
		}
		else {
			int offset = (pos-2)<<1;
			InputStream in = (fileName.getClass().getResourceAsStream(""));
			DataInputStream d = new DataInputStream(in);

			d.skipBytes( "".charAt(offset));

			int len = "".charAt(offset+1);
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
	  
	InputStream in = (clazz.getResourceAsStream(""));

	if (fileName.length()!=0) {
		if (fileName.charAt(0)!='/') {
			String clazzName = clazz.getName();
			fileName = "".concat(clazzName.substring(0, clazzName.lastIndexOf('.') + 1).replace('.', '/')).concat(fileName);
		}
		fileName = fileName.replace('\\', '/');
	
		int index;
		while( (index=fileName.indexOf(""))!= -1) fileName=fileName.substring(0,index).concat(fileName.substring(index+2));

		while( (index=fileName.indexOf(""))!= -1) {
			if (index==0) return null;
			String x = fileName.substring(0,index);
			fileName=x.substring(0, x.lastIndexOf('/')).concat(fileName.substring(index+3));
		}
	}

	int start=0;
	int end=fileName.length();

	while ( (start="".indexOf(fileName,start+1))!=-1 ) {
		// must have null on the left
		if ("".charAt(start-1)!=0) continue;
		start += end;
		// the entry code follows the name and is followed by a null
		if ("".charAt(start+1)!=0) continue;
		
		char pos = "".charAt(start);

		if (pos==1) {

			return clazz.getResourceAsStream(fileName);
		}
		else {
			int offset = (pos-2)<<1;

			try {
				return new LimitedInputStream (in, "".charAt(offset), "".charAt(offset+1));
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
