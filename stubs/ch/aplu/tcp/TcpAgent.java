// Stand-in for the maker's network library: a program's agent in a relay session.
package ch.aplu.tcp;

import java.util.ArrayList;

public class TcpAgent extends TcpLink
{
  private final String sessionID, bridgeName;
  private TcpAgentAdapter listener;
  private boolean isBridgeConnected = false;

  public TcpAgent(String sessionID, String bridgeName)
  {
    this.sessionID = sessionID;
    this.bridgeName = bridgeName;
  }

  public void addTcpAgentListener(TcpAgentAdapter listener)
  {
    this.listener = listener;
  }

  // Returns the names of the session's agents in connect order, this one's last.
  public ArrayList<String> connectToRelay(String nickname)
  {
    ArrayList<String> answer = open("A", sessionID, nickname, bridgeName);
    isBridgeConnected = answer.remove(0).equals("1");
    return answer;
  }

  public boolean isBridgeConnected()
  {
    return isBridgeConnected;
  }

  public void sendCommand(String destination, int... data)
  {
    write("C", destination, join(data));
  }

  void handle(String[] fields)
  {
    listener.dataReceived(fields[1], ints(fields, 2));
  }
}
