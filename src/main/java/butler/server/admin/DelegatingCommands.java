package butler.server.admin;

public final class DelegatingCommands extends SpravService {

	public final String[] delegateFirst(String[] params) {
		
		return saveDesign(params);
	}
	
	public final String[] delegateSecond(String[] params) {
		
		return readDesign(params);
	}
	
}
