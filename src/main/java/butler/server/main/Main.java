/*
 * Starts the enforcer, records the start time, opens the feedback server on adminPort, then
 * accepts connections on serverPort forever, handing each socket to ClientHandler.
 */
package butler.server.main;

import butler.server.admin.FeedbackServer;
import butler.server.session.Enforcer;

import java.net.ServerSocket;
import java.net.Socket;

public final class Main
{
  public static void main(String[] args) throws Exception
  {
    Enforcer.startEnforcer();
    ServerConfig.uptimeCounter = System.currentTimeMillis();
    
    new FeedbackServer(ServerConfig.adminPort, ServerConfig.maxClients); /*feedback channel*/
    
    // maxClients is the backlog of pending connections here, not a cap on active clients.
    ServerSocket serverSocket = new ServerSocket(ServerConfig.serverPort, ServerConfig.maxClients);
    while (true)
    {
      Socket socket = serverSocket.accept();
      ClientHandler.acquire(socket).attach();
    }
  }
}
