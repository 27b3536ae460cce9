/*
 * Loads a whole source file into memory and reads unsigned little-endian values from a cursor that
 * seek moves and each read advances. Wider reads are built from narrower ones, so every bounds
 * check happens in readByte.
 */
package archive;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Random-access reader of little-endian, unsigned values in a source file.
 */
public class ArchiveInput
{
   private final byte[] data;

   private int position;


   public ArchiveInput(File file) throws IOException
   {
      // Read the whole source file.
      data = Files.readAllBytes(file.toPath());
   }

   public void seek(long position)
   {
      this.position = (int)position;
   }

   public int readByte() throws IOException
   {
      if (position < 0 || position >= data.length)
      {
         throw new EOFException();
      }

      // The mask turns a signed byte into 0 to 255; byte -1 becomes 255.
      return data[position++] & 0xff;
   }

   public int readShort() throws IOException
   {
      // Java evaluates the left operand first, so the first byte read is the low one: bytes 0x34,
      // 0x12 give 0x1234.
      return readByte() | (readByte() << 8);
   }

   public char readChar() throws IOException
   {
      return (char)readShort();
   }

   public long readInt() throws IOException
   {
      // A long result keeps values up to 0xffffffff non-negative.
      return readShort() | ((long)readShort() << 16);
   }

   public String readString(int count) throws IOException
   {
      // Read count UTF-16 characters.
      StringBuilder s = new StringBuilder(count);
      for (int i = 0; i < count; i++)
      {
         s.append(readChar());
      }

      return s.toString();
   }

   public String readAsciiString(int count) throws IOException
   {
      // Read count one-byte characters.
      StringBuilder s = new StringBuilder(count);
      for (int i = 0; i < count; i++)
      {
         s.append((char)readByte());
      }

      return s.toString();
   }
}
