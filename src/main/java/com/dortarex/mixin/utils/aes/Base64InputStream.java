/*
 * Decodes Base64 text from a wrapped stream one byte at a time. read hands out bytes from a small
 * int buffer. When that buffer is missing or used up, read calls fillBuffer, which turns the next
 * group of four characters into one to three bytes. The eof flag stops further refills once the
 * source ends or a padded group has been decoded.
 */
package com.dortarex.mixin.utils.aes;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream
  extends InputStream
{
  private InputStream source = null;
  private int[] buffer;
  private int bufferPos = 0;
  private boolean eof = false;
  
  public Base64InputStream(InputStream paramInputStream)
  {
    this.source = paramInputStream;
  }
  
  @Override
  public int read()
    throws IOException
  {
    if ((this.buffer == null) || (this.bufferPos == this.buffer.length))
    {
      if (this.eof) {
        return -1;
      }
      fillBuffer();
      // An empty buffer means the source ended cleanly between groups; resetting it to null keeps
      // later calls on the eof path.
      if (this.buffer.length == 0)
      {
        this.buffer = null;
        return -1;
      }
      this.bufferPos = 0;
    }
    return this.buffer[this.bufferPos++];
  }
  
  /*
   * Reads the next four base64 characters (skipping line breaks) and
   * decodes them into up to three bytes.
   */
  private void fillBuffer()
    throws IOException
  {
    char[] arrayOfChar = new char[4];
    int count = 0;
    int decodedLength;
    do
    {
      int i = this.source.read();
      decodedLength = 1;
      if (i == -1)
      {
        // Input that ends partway through a group of four is rejected.
        if (count != 0) {
          throw new IOException("Bad base64 stream");
        }
        this.buffer = new int[0];
        this.eof = true;
        return;
      }
      char c = (char)i;
      if ((Shared.alphabet.indexOf(c) == -1) && (c != Shared.padChar))
      {
        if ((c != '\r') && (c != '\n')) {
          throw new IOException("Bad base64 stream");
        }
      }
      else
      {
        arrayOfChar[count++] = c;
      }
    } while (count < 4);
    boolean padSeen = false;
    // Once a pad is seen, every later character in the group must also be a pad, so "T=E=" fails.
    for (int j = 0; j < 4; j++)
    {
      if (arrayOfChar[j] != Shared.padChar)
      {
        if (padSeen) {
          throw new IOException("Bad base64 stream");
        }
      }
      else if (!padSeen)
      {
        padSeen = true;
      }
    }
    if (arrayOfChar[3] == Shared.padChar)
    {
      // A padded group must be the last one: any further character, even a line break, is an
      // error.
      if (this.source.read() != -1) {
        throw new IOException("Bad base64 stream");
      }
      this.eof = true;
      if (arrayOfChar[2] != Shared.padChar) {
        decodedLength = 2;
      }
    }
    else
    {
      decodedLength = 3;
    }
    int value = 0;
    for (int k = 0; k < 4; k++)
    {
      if (arrayOfChar[k] != Shared.padChar) {
        // Packs the four 6-bit values from high to low; "TWE=" gives 19<<18 | 22<<12 | 4<<6 =
        // 0x4D6100, which the loop below splits into 0x4D and 0x61.
        value |= Shared.alphabet.indexOf(arrayOfChar[k]) << (3 - k) * 6;
      }
    }
    this.buffer = new int[decodedLength];
    for (int m = 0; m < decodedLength; m++) {
      this.buffer[m] = (value >>> (2 - m) * 8 & 0xFF);
    }
  }
  
  @Override
  public void close()
    throws IOException
  {
    this.source.close();
  }
}
