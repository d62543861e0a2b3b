/*
 * Holds one booked action in a session: the page it was added on and its target value.
 */
package butler.server.session;

final class PendingAction
{
   String name = "";
   String target = "";
   
   private Session owner;
   
   public PendingAction(Session _owner, String _name, String _target)
   {
      this.name = _name;
      this.target = _target;
   }
}
