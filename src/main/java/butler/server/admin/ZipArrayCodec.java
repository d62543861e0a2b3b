package butler.server.admin;

//--------------------------------------------------------------------------
public class ZipArrayCodec extends SpravService
{

  //--------------------------------------------------------------------------------
  public final String [] encode(String [] sourceArray)
  {
    String [] result = null;
      result = saveDesign(sourceArray);
    return result;
  } //--------------------------------------------------------------------------------
  public final String [] decode(String [] source)
  {
    String [] decoded = null;
      decoded = this.readDesign(source);
    return decoded;
  } //--------------------------------------------------------------------------------


} // class
