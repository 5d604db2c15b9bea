package com.lanvebex.com.backbone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The header which comes after the length of each message: version, specifiers,
 * extension length, then the message class, the source and the destination, each
 * in a zero-padded field of NameSize bytes.
 */
public class CATBackboneHeader
{
  /** The size of each text field. */
  public static final int NameSize = 64;
  public static final int HeaderSize = 12 + 3 * NameSize;

  int    _Version;
  int    _Specifiers;
  int    _ExtensionLength;
  String _MessageClass;
  String _Source;
  String _Destination;
  String _FullMessageClass;

  /**
   * Reads a header.
   * @exception com.lanvebex.com.backbone.CATBackboneException
   *   The header cannot be read.
   */
  public CATBackboneHeader(DataInputStream in) throws CATBackboneException
  {
    try
    {
      _Version = in.readInt();
      _Specifiers = in.readInt();
      _ExtensionLength = in.readInt();
      _MessageClass = readName(in);
      _Source = readName(in);
      _Destination = readName(in);
    }
    catch (IOException e)
    {
      throw new CATBackboneException("Cannot read header", CATBackboneException.S_InternalError, e);
    }
  }

  /** Writes a header, with no source: the backbone fills it in. */
  static void write(DataOutputStream out, int Specifiers, String className, String dest)
    throws IOException
  {
    out.writeInt(CATCommunicator._Ver_em);
    out.writeInt(Specifiers);
    out.writeInt(0);
    writeName(out, className.substring(className.lastIndexOf('.') + 1));
    writeName(out, "");
    writeName(out, dest);
  }

  private static String readName(DataInputStream in) throws IOException
  {
    byte field[] = new byte[NameSize];
    in.readFully(field);
    int len = 0;
    while (len < NameSize && field[len] != 0)
      len++;
    return new String(field, 0, len, StandardCharsets.ISO_8859_1);
  }

  private static void writeName(DataOutputStream out, String name) throws IOException
  {
    byte field[] = new byte[NameSize];
    byte bytes[] = name.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, NameSize));
    out.write(field);
  }

  /** The short message class, as sent. */
  public String getMessageClass()
  {
    return _MessageClass;
  }

  /** The application which sent the message. */
  public String getSource()
  {
    return _Source;
  }

  public void setFullMessageClass(String className)
  {
    _FullMessageClass = className;
  }

  /**
   * Creates a message of the full message class.
   * @exception com.lanvebex.com.backbone.CATBackboneException
   *   The class is unknown or cannot be created.
   */
  public CATBBMessage createMessage() throws CATBackboneException
  {
    try
    {
      CATBBMessage msg = (CATBBMessage) Class.forName(_FullMessageClass).getConstructor().newInstance();
      msg.setMessageClass(_FullMessageClass);
      return msg;
    }
    catch (Exception e)
    {
      throw new CATBackboneException("Cannot create message " + _MessageClass,
        CATBackboneException.S_InternalError, e);
    }
  }

  /** Skips the extension which follows the header. */
  public void readExtension(CATBBMessage message, DataInputStream in) throws IOException
  {
    in.skipBytes(_ExtensionLength);
  }
}
