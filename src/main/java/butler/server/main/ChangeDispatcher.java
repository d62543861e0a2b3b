/*
 * Picks a service by the prefix of the request's first field and returns that service's reply
 * array unchanged. The checks run top to bottom, so the first matching prefix wins. A command that
 * matches none of them reaches the backup call at the end.
 */
package butler.server.main;

//routes the requests that change a layer or an application to the service that does them
final class ChangeDispatcher
{
  /**
   * The request must hold at least one field, or reading request[0] throws. The handler supplies
   * the four services, and only the one that matches is asked for.
   */
  static String[] execute(String[] request, ClientHandler handler)
  {
    String command = request[0];
    
    // startsWith also accepts any longer command text that begins with one of these prefixes, and
    // routes it the same way.
    if (command.startsWith("Add Sprav Record"))
      return(handler.getSpravService().addRecord(request));
    
    if (command.startsWith("Append Sprav Record"))
      return(handler.getSpravService().appendRecord(request));
    
    if (command.startsWith("Delete All Sprav Content"))
      return(handler.getSpravService().deleteAllContent(request));
    
    if (command.startsWith("Delete Sprav Record"))
      return(handler.getSpravService().deleteRecord(request));
    
    if (command.startsWith("Change Sprav Record Order"))
      return(handler.getSpravService().changeRecordOrder(request));
    
    if (command.startsWith("Replace Sprav Record"))
      return(handler.getSpravService().replaceRecord(request));
    
    if (command.startsWith("Add Docs Record"))
      return(handler.getDocsService().addDocsRecord(request));
    
    if (command.startsWith("Start Long Transaction"))
      return(handler.getDataService().startLongTransaction(request));
    
    if (command.startsWith("Release Layer Lock"))
      return(handler.getDataService().releaseLayerLock(request));
    
    if (command.startsWith("Delete Layer"))
      return(handler.getDataService().deleteLayer(request));
    
    if (command.startsWith("Lock Layer For Construction"))
      return(handler.getDataService().lockLayerForDesign(request));
    
    if (command.startsWith("Lock Record To Edit"))
      return(handler.getDataService().lockRecordToEdit(request));
    
    if (command.startsWith("Save Sorted Content"))
      return(handler.getDataService().saveSortedContent(request));
    
    if (command.startsWith("Remove Application"))
      return(handler.getServerService().removeApplication(request));
    
    //"Backup DB"
    return(handler.getServerService().backupApplication(request));
  }
}
