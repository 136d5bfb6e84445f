/*
 * Converts whole byte arrays to and from Base64 text bytes by wrapping them in in-memory streams
 * and pumping them through Base64OutputStream or Base64InputStream. encodeLines and decode drive
 * encodeStream or decodeStream, which share the private copy loop. An IOException from those
 * calls, such as the decoder rejecting malformed input, reaches callers as a RuntimeException.
 */
package com.dortarex.mixin.utils.aes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64
{
  /**
   * A line length of 0 turns off line breaks, so the output is one unbroken run; for example
   * {0x4D,0x61,0x6E} gives "TWFu".
   */
  public static byte[] encode(byte[] paramArrayOfByte)
  {
    return encodeLines(paramArrayOfByte, 0);
  }
  
  public static byte[] encodeLines(byte[] paramArrayOfByte, int paramInt)
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    try
    {
      encodeStream(localByteArrayInputStream, localByteArrayOutputStream, paramInt);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException)
    {
      throw new RuntimeException("Unexpected I/O error", localIOException);
    }
    finally
    {
      // Close failures are ignored so that they cannot replace the returned result or the
      // exception already in flight.
      try
      {
        localByteArrayInputStream.close();
      }
      catch (Throwable localThrowable1) {}
      try
      {
        localByteArrayOutputStream.close();
      }
      catch (Throwable localThrowable2) {}
    }
  }
  
  public static byte[] decode(byte[] paramArrayOfByte)
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    try
    {
      decodeStream(localByteArrayInputStream, localByteArrayOutputStream);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException)
    {
      // Reached when the decoder rejects the input, so malformed Base64 surfaces as an unchecked
      // exception.
      throw new RuntimeException("Unexpected I/O error", localIOException);
    }
    finally
    {
      try
      {
        localByteArrayInputStream.close();
      }
      catch (Throwable localThrowable1) {}
      try
      {
        localByteArrayOutputStream.close();
      }
      catch (Throwable localThrowable2) {}
    }
  }
  
  public static void encodeStream(InputStream paramInputStream, OutputStream paramOutputStream, int paramInt)
    throws IOException
  {
    Base64OutputStream localBase64OutputStream = new Base64OutputStream(paramOutputStream, paramInt);
    copy(paramInputStream, localBase64OutputStream);
    // flushBlock emits the one or two leftover bytes with padding; the output stream is not
    // closed, so the caller's stream stays usable.
    localBase64OutputStream.flushBlock();
  }
  
  public static void decodeStream(InputStream paramInputStream, OutputStream paramOutputStream)
    throws IOException
  {
    copy(new Base64InputStream(paramInputStream), paramOutputStream);
  }
  
  private static void copy(InputStream paramInputStream, OutputStream paramOutputStream)
    throws IOException
  {
    // Reads up to 1024 bytes per pass and writes only the count actually read, stopping when read
    // returns -1.
    byte[] arrayOfByte = new byte[1024];
    for (;;)
    {
      int i = paramInputStream.read(arrayOfByte);
      if (i == -1) {
        break;
      }
      paramOutputStream.write(arrayOfByte, 0, i);
    }
  }
}
