// Stand-in for the maker's network library: hears what a TcpBridge receives.
package ch.aplu.tcp;

public class TcpBridgeAdapter
{
  public void pipeRequest(String source, String destination, int[] data)
  {
  }

  public void notifyAgentConnection(String agentName, boolean connected)
  {
  }
}
