/*
 * Packs an array of strings into one text token and unpacks it again. encode joins the items with
 * newline bytes, deflates them at best compression into a single zip entry, and Base64-encodes the
 * zip bytes; decode reverses each step and can then split the text on newlines. Both directions
 * convert between text and bytes with the platform default charset, so a token decodes to the same
 * strings on a platform with the same default. The private pair does the same work with a
 * separator chosen by the caller. Exceptions caught inside either direction are printed to
 * standard output.
 */
package butler.server.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

//-----------------------------------------------------------------------------
public final class Codec
{

  //--------------------------------------------------------------------------
  private static byte []     zeroByte = {0};
  private static String      placeholder     = new String(zeroByte);
  /**
   * Byte placed between items by encode; decode splits on separator, so both must stay the same
   * single character for a round trip.
   */
  private static byte []     newlineBytes    = "\n".getBytes();
  private static String      separator       = "\n";

  //--------------------------------------------------------------------------------
  public static String encode(String [] list)
  {
    // A single empty item encodes to the empty string; decoding "" finds no zip entry, reads
    // nothing and yields [""] again, so this case round-trips without a zip container.
    if (list.length == 1 && list[0].length()==0)  return "";
    byte []         encodedBytes = null;
    int             byteCount = 0;
    int             count     = 0;
    int             offset    = 0;

    // One separator byte between each pair of items plus every item's bytes, e.g. {"ab","c"} gives
    // 1 + 2 + 1 = 4 bytes laid out as "ab\nc"; list[length-1] is read below, so at least one item
    // is expected.
    byteCount = list.length-1;
    for (int z=0; z<list.length; z++)
      byteCount += list[z].getBytes().length;

    encodedBytes = new byte[byteCount];

    // Every item but the last is followed by a separator; the last is copied after the loop so no
    // trailing separator is written.
    for (int i = 0, stop = list.length-1; i < stop; i++)
    {
      byte [] itemBytes = list[i].getBytes();
      count = itemBytes.length;
      System.arraycopy( itemBytes, 0, encodedBytes, offset, count);
      offset += count;
      System.arraycopy( newlineBytes, 0, encodedBytes, offset++, 1);
    }
    byte [] lastBytes = list[list.length-1].getBytes();
    System.arraycopy( lastBytes, 0, encodedBytes, offset, lastBytes.length);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ZipOutputStream zipOutputStream             = null;

    zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
    zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);

    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(encodedBytes));
    ZipEntry zipEntry = new ZipEntry("b");

    // The joined array doubles as the read buffer, so the payload is normally moved in one read
    // without allocating another array.
    byte []  writeBuffer = encodedBytes;
    try
    {
      zipOutputStream.putNextEntry(zipEntry);
      int r;
      while ((r = in.read(writeBuffer, 0, writeBuffer.length)) != -1)
      {
        // Write from the writeBuffer
        zipOutputStream.write(writeBuffer, 0, r);
      }
      in.close();
      // Closing the zip stream finishes the entry and writes the zip directory; this must happen
      // before toByteArray below, or the token would hold an incomplete archive.
      zipOutputStream.close();
    } catch (Exception ex)
    {
      // On failure the exception is only printed, and the Base64 of whatever bytes reached the
      // buffer is still returned.
      System.out.println("Codec : encode : zipping : e = " + ex);
    }
    encodedBytes = byteArrayOutputStream.toByteArray();

    return Base64.getEncoder().encodeToString(encodedBytes);
  } //--------------------------------------------------------------------------
  /**
   * Reverses encode: Base64-decodes, inflates the first zip entry, and turns the bytes into text
   * with the default charset before any split.
   */
  public static String [] decode(String source, int items)
  {
    byte [] sourceBytes = null;
    try
    {
      sourceBytes   = Base64.getDecoder().decode(source);
    } catch (Exception ex)
    {
      System.out.println("Codec : decode : unBase64 : e = " + ex);
    }

    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sourceBytes);
    ZipInputStream       zipInputStream       = null;
    ByteArrayOutputStream outputBytes         = new ByteArrayOutputStream();
    BufferedOutputStream out                  = null;

    zipInputStream = new ZipInputStream(new BufferedInputStream(byteArrayInputStream));

    ZipEntry zipEntry = null;
    int count;

    try
    {
      // Only the first entry is read and its name is not checked, so tokens from either encoder
      // inflate here.
      zipEntry = zipInputStream.getNextEntry();
      byte data[] = new byte[2048];
      out = new BufferedOutputStream(outputBytes);
      while ((count = zipInputStream.read(data, 0, 2048)) != -1)
      {
        out.write(data, 0, count);
      }
      // Flushing and closing the buffered stream pushes the last chunk into outputBytes before it
      // is read as text.
      out.flush();
      out.close();
      zipInputStream.close();

    } catch (Exception ex)
    {
      System.out.println("Codec : decode : e = " + ex);
    }
    String o = outputBytes.toString();

    String [] list;
    // items == 0 returns the whole text as one element; a positive items caps the result at that
    // many elements, the last holding the remainder, e.g. "a\nb\nc" with items 2 gives ["a",
    // "b\nc"].
    if (items == 0)
    {
      list = new String[1];
      list[0] = o;
    }
    else
    {
      // split reads separator as a regular expression, and a newline matches itself; with a
      // positive limit trailing empty strings are kept, so "a\n" with items 2 gives ["a", ""].
      list = o.split(separator, items);
    }

    return list;
  }

  //--------------------------------------------------------------------------------
  private static String encodeWithSeparator(String [] list, byte [] separator)
  {
    // Same steps as encode, but only separator[0] is copied between items, so a separator longer
    // than one byte contributes just its first byte; the entry name differs, which the decoders
    // ignore.
    if (list.length == 1 && list[0].length()==0)  return "";
    byte []         encodedBytes = null;
    int             byteCount = 0;
    int             count     = 0;
    int             offset    = 0;

    byteCount = list.length-1;
    for (int z=0; z<list.length; z++)
      byteCount += list[z].getBytes().length;

    encodedBytes = new byte[byteCount];

    for (int i = 0, stop = list.length-1; i < stop; i++)
    {
      byte [] itemBytes = list[i].getBytes();
      count = itemBytes.length;
      System.arraycopy( itemBytes, 0, encodedBytes, offset, count);
      offset += count;
      System.arraycopy( separator, 0, encodedBytes, offset++, 1);
    }
    byte [] lastBytes = list[list.length-1].getBytes();
    System.arraycopy( lastBytes, 0, encodedBytes, offset, lastBytes.length);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ZipOutputStream zipOutputStream             = null;

    zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
    zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);

    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(encodedBytes));
    ZipEntry zipEntry = new ZipEntry("Server Zip Entry");

    byte []  writeBuffer = encodedBytes;
    try
    {
      zipOutputStream.putNextEntry(zipEntry);
      int r;
      while ((r = in.read(writeBuffer, 0, writeBuffer.length)) != -1)
      {
        // Write from the writeBuffer
        zipOutputStream.write(writeBuffer, 0, r);
      }
      in.close();
      zipOutputStream.close();
    } catch (Exception ex)
    {
      System.out.println("Codec : encode : zipping : e = " + ex);
    }
    encodedBytes = byteArrayOutputStream.toByteArray();

    return Base64.getEncoder().encodeToString(encodedBytes);
  } //--------------------------------------------------------------------------
  /**
   * Same as decode except the split pattern comes from the caller and is read as a regular
   * expression, so characters such as '|' or '.' need escaping to match literally.
   */
  private static String [] decodeWithSeparator(String source, int items, String separator)
  {
    byte [] sourceBytes = null;
    try
    {
      sourceBytes   = Base64.getDecoder().decode(source);
    } catch (Exception ex)
    {
      System.out.println("Codec : decode : unBase64 : e = " + ex);
    }

    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sourceBytes);
    ZipInputStream       zipInputStream       = null;
    ByteArrayOutputStream outputBytes         = new ByteArrayOutputStream();
    BufferedOutputStream out                  = null;

    zipInputStream = new ZipInputStream(new BufferedInputStream(byteArrayInputStream));

    ZipEntry zipEntry = null;
    int count;

    try
    {
      zipEntry = zipInputStream.getNextEntry();
      byte data[] = new byte[2048];
      out = new BufferedOutputStream(outputBytes);
      while ((count = zipInputStream.read(data, 0, 2048)) != -1)
      {
        out.write(data, 0, count);
      }
      out.flush();
      out.close();
      zipInputStream.close();

    } catch (Exception ex)
    {
      System.out.println("Codec : decode : e = " + ex);
    }
    String o = outputBytes.toString();

    String [] list;
    if (items == 0)
    {
      list = new String[1];
      list[0] = o;
    }
    else
    {
      list = o.split(separator, items);
    }

    return list;
  } //--------------------------------------------------------------------------

} // class
