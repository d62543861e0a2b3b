/*
 * Hands menu design save and read requests straight to the inherited design methods.
 */
package butler.server.admin;

public final class MenuService extends SpravService {

	public final String[] saveMenuDesign(String[] params) {
		
		return saveDesign(params);
	}
	
	public final String[] readMenuDesign(String[] params) {
		
		return readDesign(params);
	}
	
}
