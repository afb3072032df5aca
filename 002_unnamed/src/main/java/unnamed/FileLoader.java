package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.WMLEditor;

public
final
class FileLoader implements Runnable, FileListener, CommandListener
  {
  public String path = null;
  public AppSettings view = null;
  public int mode = 0;
  // the document that the file is opened again for, until a code page is chosen
  public AppSettings reopened = null;
  
  //-------------------
  public FileLoader(String _path)
    {    
    open(_path);
    } // FileLoader() 
  //-------------------
  public FileLoader(String _path, AppSettings _reopened)
    {    
    reopened = _reopened;
    open(_path);
    } // FileLoader() 
  //-------------------
  public FileLoader()
    {    
    WMLEditor.FILESYSTEM.setListener(this);
    WMLEditor.FILESYSTEM.browse(Strings.get(16));
    } // FileLoader() 
  //-------------------
  public
  final void open(String _path)
    {
    // With no path, a screen from ScreenFactory is shown instead of a file.
    if (_path == null)
      {
      WMLEditor.DISPLAY.setCurrent(ScreenFactory.create());
      return;
      } // if
      
    try
      {
      path = _path;
      History.add(path);
      // Let user select codepage for this file
      if (Storage.instance.lookup(_path) > 0L)
        {
          // With a single entry, the list is never shown and its selection is used directly.
          List codePageChoice = (List) CodePages.getCurrentList(); 
          int codePagesLength = codePageChoice.size();
          // Show code page selection only if there is more than one choice
          if (codePagesLength > 1) 
            {
            // Back takes the non-select path in commandAction.
            codePageChoice.addCommand(new Command(Strings.get(14), Command.BACK, 2));
            codePageChoice.setCommandListener(this);
            WMLEditor.DISPLAY.setCurrent(codePageChoice);
            }
          else
            commandAction(List.SELECT_COMMAND, codePageChoice);
        } // if
      else
        {
        // Create complete view
        view = new AppSettings();
        // When lookup is not positive, an empty view is opened and nothing is read.
        view.setFileName(path);
        WMLEditor.DISPLAY.setCurrent(view);
        }
      } // try
    catch (Exception __exception)
      {
      System.out.println(__exception.toString());
      }// catch ()
    } // open()
  //-------------------
  public final void commandAction(Command c, Displayable d)
    {
    if (c == List.SELECT_COMMAND)
      {
      mode = CodePages.getSelected(d);
      // Runs before the new view is created.
      if (reopened != null)
        reopened.activate();
      // Create complete view
      view = new AppSettings();
      view.setFileName(path);
      WMLEditor.DISPLAY.setCurrent(view);
      // The view is shown before the reader starts, so appendChars has a target. Reading runs on
      // its own thread, not in the command callback.
      Thread textReader = new Thread(this);
      // Run file loader
      textReader.start();
      return;
      }
    // any other command returns to the file browser, or to the document opened again
    if (reopened != null)
      {
      WMLEditor.DISPLAY.setCurrent(reopened);
      return;
      }
    WMLEditor.FILESYSTEM.setListener(this);
    WMLEditor.FILESYSTEM.browse(Strings.get(16));
    } // commandAction()
  //---------------------
  public final void run() 
    {
    int fileConnection = 0;
    try
      {
      // open connection
      fileConnection = WMLEditor.FILESYSTEM.open(path);
      // 0 is UTF-8, 1 is bytes with numeric entities, 2 is length-prefixed records, 3 to 5 are
      // UTF-16 with the order detected, big-endian or little-endian, and any other value uses a
      // code page table.
      switch (mode)
        {
        case 0: readUtf(fileConnection); break;
        case 1: readBytesAsChars(fileConnection); break;
        case 2: readLengthPrefixed(fileConnection); break;
        case 3: readUtf16(fileConnection, (byte)0); break;
        case 4: readUtf16(fileConnection, (byte)1); break;
        case 5: readUtf16(fileConnection, (byte)2); break;
        default: readMapped(fileConnection, CodePages.getTable(mode));
        }
      } // try
    catch (Exception e) 
      {
      System.out.println("-" + e.toString());
      }
    catch (Error e) 
      {
      System.out.println("-" + e.toString());
      }
    finally
      {
      // Runs even when open threw and fileConnection is still 0. A failure to close is ignored.
      try
        {
        WMLEditor.FILESYSTEM.close(fileConnection);
        }
      catch (Exception e) 
        {}  
      } // finally block
    } // run()
  //-----------
  
  //-----------
  public
  final void readUtf(int fileconnection)
    {
    // Buffer for reading modified UTF-8 data, the first two bytes hold the length
    final byte[] buffer = new byte[5122];
    // Count of fetched bytes
    int bytesRead = 0;
    // Counter of processed bytes
    int bytesProcessed = 0;
    // Count of bytes in file
    int fileSize = 0;
    // addition offset - offset of buffered last chars
    int offset = 0;

    try
      {
      // Get count of bytes in file
      fileSize = WMLEditor.FILESYSTEM.size(fileconnection);
      } // try
    catch (Exception e) {}
    // Holds up to two bytes of a UTF-8 sequence cut by the end of a chunk, so the next chunk can
    // start with them.
    final byte [] offsets = new byte[2];
    offsets[0] = 0;
    offsets[1] = 0; 
    
    while (fileSize > bytesProcessed)
      {
      // Copy last byte(s) from last iteration to
      // this offset
      // That's cause of multi-byte coded symbols by
      // UTF-8
      int rd = 0;

      // Both slots are always copied. When only one byte is carried, the second is overwritten
      // because the next read starts at offset + 2.
      System.arraycopy(offsets,
                         0,
                         buffer,
                         2,
                         2);

      try
        {
        // Read 2 bytes less then buffer length, cause
        // the first two bytes of that buffer later
        // are used as size of string
        rd = WMLEditor.FILESYSTEM.read(fileconnection,
                                          buffer,
                                          offset + 2,
                                          buffer.length - 2 - offset);
        }
      catch (Exception e)  
        {
        System.out.println(e.toString());
        return;
        }

      bytesProcessed += rd;

      int ln = (rd + offset); // define starting offset
      offset = 0; // reset offset
      // if last byte is multicode (define it from 2 last bytes from the file)
      if ((buffer[ln + 1] & 0x80) != 0)  // means binary '1' in sign bit
        {
        if (((buffer[ln + 1] & 0xe0) ^ 0xc0) == 0x00) // if top three bits equal 110
          {
          // two bytes code
          offsets[0] = buffer[ln + 1];
          offsets[1] = 0;
          offset = 1; ln--; // split last symbol length 2. It will be processed 
                            // next iteration
          }
        else if (((buffer[ln + 1] & 0xf0) ^ 0xe0) == 0x00) // if top four bits equal 1110
          {
          // three bytes code
          offsets[0] = buffer[ln + 1];
          offsets[1] = 0;
          offset = 1; ln--; // split last symbol length 3, one byte will be in the offset and 
                            // srcLen will be reduced by that byte. Byte will be processed next
                            // iteration, cause copying byte to buffer
          }
        else if (((buffer[ln] & 0xf0) ^ 0xe0) == 0x00) // if top four bits of the previous byte equal 1110
          {                                             // means: previous byte was signaling about
                                                        // 3-byte coded char
          // three bytes code
          offsets[0] = buffer[ln];
          offsets[1] = buffer[ln + 1];
          offset = 2; ln = ln - 2; // split last symbol length 3
          }
        } // if 0x80 bit catched
 
      // Big-endian length in front of the data, the form readUTF expects. ln is at most 5120,
      // because each read is limited to buffer.length - 2 - offset.
      buffer[0] = (byte)(((ln) >> 8) & 0xFF);
      buffer[1] = (byte)((ln) & 0xFF);
      
      try
        {
        // decode the chunk
        ByteArrayInputStream inbais = new ByteArrayInputStream(buffer);
        DataInputStream dataIn = new DataInputStream(inbais);
        // readUTF decodes exactly ln bytes from index 2, so a chunk must never end inside a
        // multi-byte sequence.
        String inText = dataIn.readUTF();
        dataIn.close();
        inbais.close();
        char [] charData = new char[inText.length()];
        inText.getChars(0, inText.length(), charData, 0);
        view.appendChars(charData, 0, charData.length);
        } // try
      catch (Throwable __exception)
        {
        Alert read = new Alert(Strings.get(35));
        read.setTimeout(Alert.FOREVER);
        read.setString(__exception.toString());
        WMLEditor.DISPLAY.setCurrent(read);
        return;
        }
      } // while
    } // readUtf()
  //-----------
  public
  final void readUtf16(int fileconnection, byte borderMark)
    {
    // Buffer for reading bytes from file
    final byte[] buffer = new byte[4048];
    // Buffer for decoded unicode chars
    final char[] decodedBuffer = new char[buffer.length / 2];
    // Count of fetched bytes
    int bytesRead = 0;
    // Counter of processed bytes
    int bytesProcessed = 0;
    // Count of bytes in file
    int fileSize = 0;
    // Addition offset - offset of buffered last chars
    int offset = 0;
    // Byte order: 0 - detect from the mark, 1 - big-endian (FE FF), 2 - little-endian
    byte bigEndian = borderMark;
    byte lastByte = 0;
    
    try
      {
      // Get count of bytes in file
      fileSize = WMLEditor.FILESYSTEM.size(fileconnection);
      } // try
    catch (Exception e) {}

    while (fileSize > bytesProcessed)
      {
      // Put the byte left over from the last iteration
      // at the start of the buffer
      int rd = 0;

      // Used only when offset is 1. When offset is 0, the read overwrites index 0.
      buffer[0] = lastByte;
      
      try
        {
        rd = WMLEditor.FILESYSTEM.read(fileconnection,
                                          buffer,
                                          offset,
                                          buffer.length - offset);
        }
      catch (Exception e)  
        {
        System.out.println(e.toString());
        return;
        }

      bytesProcessed += rd;
      int ln = rd + offset;

      // Decide what byte order used. If file is unknown order (broken mark and etc.)
      // Make decision as little-endian
      if (bigEndian == 0)
        {
        System.out.println(Integer.toHexString(buffer[0]) + " " +Integer.toHexString(buffer[1]));
        // Only a first byte of 0xFE selects big-endian, so a file with no mark is read as
        // little-endian. Detection runs once, because bigEndian is nonzero afterwards.
        if ((buffer[0] & 0xFF) == 254)
          bigEndian = 1; // absolutely big-endian
        else
          bigEndian = 2;
        } // if BOM

      // ln / 2 is at most 2024, the size of decodedBuffer. An odd trailing byte is left for the
      // next iteration.
      for (int i = 0; i < (ln / 2); i++)
        {
        if (bigEndian == 1)
          decodedBuffer[i] = (char)(((buffer[2 * i] << 8) & 0xFF00) | (buffer[(2 * i) + 1] & 0xFF));
        else
          decodedBuffer[i] = (char)(((buffer[(2 * i) + 1] << 8) & 0xFF00) | (buffer[2 * i] & 0xFF));
        }
         
      if ((ln % 2) == 0)
        offset = 0;  // normal synchronized buffer length (ended by splitted symbol)
      else
        offset = 1;  // broken synchronized buffer length - split by byte of some symbol
                     // save last byte to process it next iteration

      lastByte = buffer[ln - 1];
        
      // The byte order mark is not part of the text.
      int skip = (bytesProcessed == rd && ln > 1 && decodedBuffer[0] == '\uFEFF') ? 1 : 0;
      // Only the first chunk can start with the mark, since bytesProcessed equals rd only then.
      view.appendChars(decodedBuffer, skip, ln / 2 - skip);
      } // while
    } // readUtf16()  
    
  //-----------
  public
  final void readMapped(int fileconnection, char[] table)
    {
    // Buffer for reading
    final byte[] buffer = new byte[5120];
    // Buffer for converting
    final char[] cbuffer = new char[buffer.length];
    // Counter of processed bytes
    int bytesProcessed = 0;
    // Count of bytes in file
    int fileCount = 0;
    // Addition offset - offset of buffered last chars
    int offset = 0;
    
    try
      {
      // Get count of bytes in file
      fileCount = WMLEditor.FILESYSTEM.size(fileconnection);
      } // try
    catch (Exception e) {}

    try
      {
      while (fileCount > bytesProcessed)
        {
        int b = WMLEditor.FILESYSTEM.read(fileconnection, buffer, 0, buffer.length);
        bytesProcessed += b;
        for (int i = 0; i < b; i++)
          {
          // The table must have 256 entries, indexed by the unsigned byte value.
          cbuffer[i] = table[(int)buffer[i] & 0xFF];
          }
        view.appendChars(cbuffer, 0, b);
        } // while (fileCount > bytesProcessed)
      } // try
    catch (Exception __exception)
      {
      Alert read = new Alert(Strings.get(35));
      read.setTimeout(Alert.FOREVER);
      read.setString(__exception.toString());
      WMLEditor.DISPLAY.setCurrent(read);
      } 
    } // readMapped()

  //-----------
  public
  final void readBytesAsChars(int fileconnection)
    {
    // Buffer for reading
    final byte[] buffer = new byte[5120];
    // Counter of processed bytes
    int bytesProcessed = 0;
    // Count of bytes in file
    int fileSize = 0;
    // Addition offset - offset of buffered last chars
    int offset = 0;
    
    try
      {
      // Get count of bytes in file
      fileSize = WMLEditor.FILESYSTEM.size(fileconnection);
      } // try
    catch (Exception e) {}
    char[] cbuffer;
    
    try
      {
      while (fileSize > bytesProcessed)
        {
        int b = WMLEditor.FILESYSTEM.read(fileconnection, buffer, offset, buffer.length - offset);
        bytesProcessed += b;
        b += offset;
        // an entity cut by the end of the buffer waits for the next read
        offset = 0;
        // Looks back at most 8 bytes for an '&' that has no ';' after it, and only while more of
        // the file remains. Example: b = 5120 with "&#10" at indices 5116 to 5119 gives offset =
        // 4.
        for (int i = b - 1; fileSize > bytesProcessed && i >= 0 && i >= b - 8 && buffer[i] != ';'; i--)
          if (buffer[i] == '&')
            offset = b - i;

        // decode numeric character entities
        cbuffer = decodeEntities(buffer, b - offset);
        view.appendChars(cbuffer, 0, cbuffer.length);
        // Moves the held-back entity start to the front, where the next read appends after it.
        System.arraycopy(buffer, b - offset, buffer, 0, offset);
        } // while (fileSize > bytesProcessed)
      }// try              
    catch (Exception __exception)
      {
      Alert read = new Alert(Strings.get(35));
      read.setTimeout(Alert.FOREVER);
      read.setString(__exception.toString());
      WMLEditor.DISPLAY.setCurrent(read);
      }
    } // readBytesAsChars()

  //-----------
  public
  final void readLengthPrefixed(int fileconnection)
    {
    // Counter of processed bytes
    int bytesProcessed = 0;
    // Count of bytes in file
    int fileSize = 0;
    // Addition offset - offset of buffered last chars
    int offset = 0;
    
    try
      {
      // Get count of bytes in file
      fileSize = WMLEditor.FILESYSTEM.size(fileconnection);
      } // try
    catch (Exception e) {}

    byte lengthBuf[] = new byte[2];  
    char[] lineBreak = new char[1];
    lineBreak[0] = '\n';

    try
      {
      while (fileSize > bytesProcessed)
        {
        int length = 0;

        // each record starts with its two-byte length
        WMLEditor.FILESYSTEM.read(fileconnection, lengthBuf, 0, 2);
        // Each record is a two-byte big-endian length followed by that many bytes of modified
        // UTF-8.
        length = (((lengthBuf[0] << 8) & 0xFF00) | (lengthBuf[1] & 0xFF));
        byte [] input = new byte[length + 2];
        // A record shorter than its length ends the load with the alert.
        if (WMLEditor.FILESYSTEM.read(fileconnection, input, 2, input.length - 2) < input.length - 2)
          throw new EOFException();
        // The length bytes are put back in front, because readUTF reads its own length prefix.
        input[0] = lengthBuf[0]; input[1] = lengthBuf[1];
        ByteArrayInputStream inbais = new ByteArrayInputStream(input);
        DataInputStream dataIn = new DataInputStream(inbais);
        String inText = dataIn.readUTF();
        bytesProcessed += input.length;

        char[] line = new char[inText.length()];
        inText.getChars(0, line.length, line, 0); 
        // escape line breaks inside the record
        StringBuffer shouldReplace = new StringBuffer();
        for (int i = 0; i < line.length; i++) 
          {
          if (line[i] == '\n')
            shouldReplace.append("\\n");
          else
            shouldReplace.append(line[i]);
          } // for

        dataIn.close();
        inbais.close();
        // Records are separated by a blank line, with none after the last one.
        if (fileSize > bytesProcessed)
          inText = shouldReplace.toString() + '\n' + '\n'; 
        else
          inText = shouldReplace.toString(); 
        line = new char[inText.length()];
        inText.getChars(0, line.length, line, 0);
        view.appendChars(line, 0, line.length);
        } // while
      } // try 
    catch (Exception e) 
      {
      Alert read = new Alert(Strings.get(35));
      read.setTimeout(Alert.FOREVER);
      read.setString(e.toString());
      WMLEditor.DISPLAY.setCurrent(read);
      } // catch
    } // readLengthPrefixed()
  //-----------
  public final char [] decodeEntities(byte [] input, int length)
    {
    StringBuffer out = new StringBuffer();
    int i = 0;
    while (i < length)
      {
      if (input[i] == '&')
        {
        // start of entity
        if (i + 1 < length)
          {
          i++;
          if (input[i] == '#') 
            {
            // decimal char notation
            i++; StringBuffer entity = new StringBuffer();
            if (i >= length)
              break;
            // Collects the characters between "&#" and ';', stopping early at the end of the
            // input.
            while (input[i] != ';')
              {
              entity.append((char)(input[i] & 0xFF));
              i++;
              if (i >= length)
                break;
              }
            i++;
            out.append(CodePages.decodeEntity(entity.toString()));
            }
          else
            {
            // An '&' not followed by '#' is kept together with the next byte.
            out.append((char)input[i - 1]); out.append((char)(input[i] & 0xFF));
            i++;
            }
          }
        else 
          {
          // An '&' in the last byte is kept as it is.
          out.append((char)(input[i] & 0xFF));
          i++;
          }
        
        }
      else
        {
        // Each byte becomes the char with the same value, 0 to 255.
        out.append((char)(input[i] & 0xFF));
        i++; 
        }
      } // while
    char [] destination = new char[out.length()];
    out.toString().getChars(0, destination.length, destination, 0);
    return destination;

    } // decodeEntities()
  } // class FileLoader
