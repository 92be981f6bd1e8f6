// Stand-in for the maker's network library: hears what a TcpAgent receives.
package ch.aplu.tcp;

public class TcpAgentAdapter
{
  public void dataReceived(String source, int[] data)
  {
  }
}
