// Stand-in for the maker's network library: the bridge of a relay session.
package ch.aplu.tcp;

import java.util.ArrayList;

public class TcpBridge extends TcpLink
{
  private final String sessionID, bridgeName;
  private TcpBridgeAdapter listener;

  public TcpBridge(String sessionID, String bridgeName)
  {
    this.sessionID = sessionID;
    this.bridgeName = bridgeName;
  }

  public void addTcpBridgeListener(TcpBridgeAdapter listener)
  {
    this.listener = listener;
  }

  // Returns the names of the session's bridges, this one's last.
  public ArrayList<String> connectToRelay()
  {
    return open("B", sessionID, bridgeName);
  }

  public void send(String source, String destination, int[] data)
  {
    write("S", source, destination, join(data));
  }

  void handle(String[] fields)
  {
    if (fields[0].equals("P"))
      listener.pipeRequest(fields[1], fields[2], ints(fields, 3));
    else
      listener.notifyAgentConnection(fields[1], fields[2].equals("1"));
  }
}
