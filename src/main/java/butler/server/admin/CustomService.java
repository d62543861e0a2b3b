/*
 * Exposes the inherited saveDesign and readDesign under custom-design names, passing each array
 * through unchanged and returning the parent's result; both are final, so subclasses cannot
 * redirect them.
 */
package butler.server.admin;

//--------------------------------------------------------------------------
public class CustomService extends SpravService
{

  //--------------------------------------------------------------------------------
  public final String [] saveCustomDesign(String [] sourceArray)
  {
    return saveDesign(sourceArray);
  } //--------------------------------------------------------------------------------
  public final String [] readCustomDesign(String [] source)
  {
    return readDesign(source);
  } //--------------------------------------------------------------------------------


} // class
