package com.lanvebex.com.backbone;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream from the communication backbone. It counts the bytes read, so that
 * what a message class leaves unread can be skipped.
 */
public class CATBackboneInputStream extends FilterInputStream
{
  private long _Count = 0;
  private long _End = -1;

  public CATBackboneInputStream(InputStream in)
  {
    super(in);
  }

  public int read() throws IOException
  {
    int b = in.read();
    if (b >= 0)
      _Count++;
    return b;
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    int n = in.read(b, off, len);
    if (n > 0)
      _Count += n;
    return n;
  }

  public long skip(long n) throws IOException
  {
    long skipped = in.skip(n);
    _Count += skipped;
    return skipped;
  }

  /**
   * The current message ends Limit bytes after the start of its length field,
   * which has just been read.
   */
  public void SetReadLimit(int Limit)
  {
    _End = _Count - 4 + Limit;
  }

  /** Ends the current message. */
  public void ResetReadLimit()
  {
    _End = -1;
  }

  /** The bytes of the current message not read yet. */
  public int GetUnreadDataLength()
  {
    return _End < _Count ? 0 : (int) (_End - _Count);
  }
}
