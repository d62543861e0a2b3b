package butler.server.main;

import java.util.Base64;

public final class BinaryEncoder
{
  //bytes to Base64 text on one line - the wire sends its length, then the text
  public static String encode(byte[] bytes)
  {
    return(Base64.getEncoder().encodeToString(bytes));
  }

  public static byte[] decode(String text)
  {
    return(Base64.getDecoder().decode(text));
  }
}
