// Stand-in for the relay server of the maker's network library: keeps sessions of agents and
// bridges on this machine. Start: java ch.aplu.tcp.TcpRelay (port: setting tcp.relay.port).
package ch.aplu.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TcpRelay
{
  // An agent or a bridge, by its unique name in its session
  private static class Peer
  {
    String sessionID, name, bridgeName; // bridgeName: the agent's bridge; null for a bridge
    PrintWriter out;
  }

  private final List<Peer> peers = new ArrayList<Peer>();

  public TcpRelay(int port) throws IOException
  {
    ServerSocket server = new ServerSocket(port);
    new Thread(() ->
    {
      try
      {
        while (true)
        {
          Socket socket = server.accept();
          new Thread(() -> serve(socket)).start();
        }
      }
      catch (IOException ex)
      {
        // The relay is closed
      }
    }).start();
  }

  private void serve(Socket socket)
  {
    Peer peer = new Peer();
    try
    {
      peer.out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      for (String line = in.readLine(); line != null; line = in.readLine())
        handle(peer, line.split("\t", -1));
    }
    catch (IOException ex)
    {
      // A closed program leaves its session
    }
    leave(peer);
  }

  private synchronized void handle(Peer peer, String[] fields)
  {
    switch (fields[0])
    {
      case "A": // Agent: session, name, bridge name
      case "B": // Bridge: session, name
        peer.sessionID = fields[1];
        peer.name = fields[2];
        for (int i = 1; find(peer.sessionID, peer.name) != null; i++)
          peer.name = fields[2] + "(" + i + ")";
        peer.bridgeName = fields.length > 3 ? fields[3] : null;
        peers.add(peer);
        String names = peers.stream().filter(p -> p.sessionID.equals(peer.sessionID)
                                             && (p.bridgeName == null) == (peer.bridgeName == null))
          .map(p -> p.name).collect(Collectors.joining("\t"));
        if (peer.bridgeName == null)
          peer.out.println("L\t" + names);
        else
        {
          Peer bridge = find(peer.sessionID, peer.bridgeName);
          boolean isBridge = bridge != null && bridge.bridgeName == null;
          peer.out.println("L\t" + (isBridge ? 1 : 0) + "\t" + names);
          notifyBridges(peer, 1);
        }
        break;
      case "C": // Agent's command: destination, data
        send(find(peer.sessionID, peer.bridgeName), "P\t" + peer.name + "\t" + from(fields, 1));
        break;
      case "S": // Bridge's data: source, destination, data
        send(find(peer.sessionID, fields[2]), "D\t" + fields[1] + "\t" + from(fields, 3));
        break;
      case "T": // Clock time
        send(peer, "T\t" + System.currentTimeMillis());
        break;
    }
  }

  private synchronized void leave(Peer peer)
  {
    if (peers.remove(peer) && peer.bridgeName != null)
      notifyBridges(peer, 0);
  }

  private Peer find(String sessionID, String name)
  {
    for (Peer peer : peers)
      if (peer.sessionID.equals(sessionID) && peer.name.equals(name))
        return peer;
    return null;
  }

  private static String from(String[] fields, int index)
  {
    return String.join("\t", Arrays.copyOfRange(fields, index, fields.length));
  }

  private static void send(Peer peer, String line)
  {
    if (peer != null)
      peer.out.println(line);
  }

  private void notifyBridges(Peer agent, int connected)
  {
    for (Peer peer : peers)
      if (peer.sessionID.equals(agent.sessionID) && peer.bridgeName == null)
        send(peer, "N\t" + agent.name + "\t" + connected);
  }

  public static void main(String[] args) throws IOException
  {
    int port = Integer.getInteger("tcp.relay.port", 5000);
    new TcpRelay(port);
    System.out.println("Relay listening on port " + port);
  }
}
