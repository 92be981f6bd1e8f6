/*
 * Runs the game server as a bridge agent on the relay: it forwards every pipe request between
 * clients unchanged and logs it, and tracks which of the two player names are connected. When both
 * are present it sends each GAME_START; when one leaves during a game it sends TEAMMATE_QUIT to
 * the other. The constructor never returns, because its loop sends an APPLE_DROPPED command to all
 * players every 3 s, timed 200 ms ahead on the synchronised clock.
 */
import ch.aplu.tcp.TcpBridge;
import ch.aplu.tcp.TcpBridgeAdapter;
import ch.aplu.tcp.TcpTools;
import ch.aplu.util.Console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

public class AppleShooterServer extends Console
{
  private static final String VERSION = "1.01";
  private String sessionID = "appleshooter124iun&%9"; // Predefined session ID
  private final String bridgeName = "TellServer";     // Predefined bridge name
  private TcpBridge bridge;
  // The bridge thread changes the list while the run loop walks it, so each walk takes a copy.
  private List<String> players = new CopyOnWriteArrayList<String>();
  /**
   * Set when a game starts, so that a later drop to one player counts as a teammate quitting
   * rather than a first player arriving.
   */
  private boolean isInProgress = false;
  
  public AppleShooterServer()
  {
    String id = requestEntry("Session ID (>2 chars):");
    println("AppleShooterServer Version " + VERSION + " using session ID: " + id);
    sessionID += id;
    bridge = new TcpBridge(sessionID, bridgeName);
    bridge.addTcpBridgeListener(new TcpBridgeAdapter()
    {
      @Override
      public void pipeRequest(String source, String destination, int[] data)
      {
        bridge.send(source, destination, data);
        showRequest(source, destination, data);
      }

      @Override
      public void notifyAgentConnection(String agentName, boolean connected)
      {
        // Ignore agents other than the two players
        if (!agentName.equals("Tell") && !agentName.equals("Tell(1)"))
          return;
        
        println(agentName + (connected ? " connected" : " disconnected"));
        if (connected)
          players.add(agentName);
        else
          players.remove(agentName);
        // Runs on every connection change that leaves exactly two players, so a teammate who
        // reconnects after quitting also starts a fresh game.
        if (players.size() == 2)
        {
          // Game start
          isInProgress = true;
          // Source and destination are the same player, so each client sees its own name as source
          // and picks its side from it.
          bridge.send(players.get(0), players.get(0), new int[]{Command.GAME_START});
          bridge.send(players.get(1), players.get(1), new int[]{Command.GAME_START});
          println("Game started.");
        }
        if (isInProgress && players.size() == 1)
        {
          // Game in process and only one player left
          isInProgress = false;
          bridge.send("", players.get(0), new int[]{Command.TEAMMATE_QUIT});
          println("Teammate abandoned.");
        }
      }
    });

    print("Connecting to relay...");
    // A list with more than one entry is taken as the session ID already being in use.
    if (bridge.connectToRelay().size() > 1)
    {
      println("Connected.\nBut session ID in use.\nTerminating now...");
      TcpTools.delay(4000);
      System.exit(0);
    }
    print("done.\nRequesting clock time synchronisation...");
    // Synchronises the bridge clock with the relay; sendToAll adds its delay to this clock.
    int travelTime = bridge.sendSynchRequest();
    println("done. ");
    println("Travel time to relay and back: " + travelTime + " ms.");
    println("Waiting for players...");

    // Run loop for clock time synchronized sending of apples
    while (true)
    {
      int x = 40 + (int) (40 * Math.random()); // In the range [40, 80)
      int y = 10; // Fixed value
      sendToAll(x, y);
      // Apples are timed even with no players connected; sendToAll then loops over an empty list.
      delay(3000);
    }
  }
  
  // ------------------------- Method sendToAll() -----------------------

  private void sendToAll(int x, int y)
  {
    // Example: a clock reading T gives T + 200, split into two ints that the client joins with
    // TcpTools.toLong and waits for.
    int delay = 200; // Milliseconds from now until the apple drops
    int[] time = TcpTools.toIntAry(bridge.getClockTime() + delay);
    // Every player gets the same five-int message: the code, the two time parts, x and y.
    for (String agent : players)
      bridge.send("", agent, new int[]{Command.APPLE_DROPPED, time[0], time[1], x, y});
  }

  // ---------------------------- Method showRequest() -------------------------

  public void showRequest(String source, String destination, int[] data)
  {
    // Prints each forwarded message on one line as source-->destination followed by its ints.
    print("Pipe Request: " + source + "-->" + destination
          + " -- Data: ");
    for (int i = 0; i < data.length; i++)
      print(data[i] + " ");
    println();
  }

  // ----------------------------- Utility methods ---------------------------

  private String requestEntry(String prompt)
  {
    String entry = "";
    // Repeats the dialog until the text has at least three characters; Cancel returns null and
    // ends the program.
    while (entry.length() < 3)
    {
      entry = JOptionPane.showInputDialog(null, prompt, "");
      if (entry == null)
        System.exit(0);
    }
    return entry.trim();
  }

  public static void main(String[] args)
  {
    new AppleShooterServer();
  }
}
