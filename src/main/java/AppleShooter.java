/*
 * Runs one player's client of a two-player crossbow game, joined to the server through a relay
 * session. The server's GAME_START tells it whether it owns the left or right crossbow, and its
 * own aim, shots and hits go to the teammate as int-array commands. Incoming commands mirror the
 * teammate's crossbow, bolts and hits, and create apples at clock times the server chose. The
 * static flags and Crossbow's static counters are read each cycle by act, which ends the game once
 * both quivers are empty. The constructor then sleeps until that moment, waits 10 s and resets.
 */
import ch.aplu.jgamegrid.Actor;
import ch.aplu.jgamegrid.GameGrid;
import ch.aplu.jgamegrid.Location;
import ch.aplu.tcp.TcpAgent;
import ch.aplu.tcp.TcpAgentAdapter;
import ch.aplu.tcp.TcpTools;
import ch.aplu.util.Monitor;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/** Multiplayer game over network for two players.
 */

public class AppleShooter extends GameGrid
{
  private static final String VERSION = "1.01";
  /**
   * Bolts per player per game; a quiver counts as empty once its shot count reaches this value.
   */
  private static final int nbBolt = 20;

  /**
   * The typed session ID is appended to this prefix, so client and server meet only when given the
   * same ID.
   */
  private String sessionID = "appleshooter124iun&%9"; // Predefined session ID
  private final String bridgeName = "TellServer";     // Predefined bridge name
  /**
   * Set only on GAME_START: true when the server addressed this player by the plain nickname,
   * which makes its crossbow the left one.
   */
  private boolean isLeft;
  private String nickname = "Tell";  // Predefined name
  private String myName;
  private String teammate;
  private TcpAgent agent;
  private Crossbow leftCrossbow, rightCrossbow;
  private int nbShotTeammate = 0;
  private int nbHitTeammate = 0;
  /**
   * Starts true, so act and the space key do nothing until GAME_START or a restart runs
   * initialize.
   */
  protected static volatile boolean isOver = true;
  protected static volatile boolean isQuiverEmpty = false;
  protected static volatile boolean isQuiverTeammateEmpty = false;
  /**
   * Game-over image, kept hidden except while a finished game waits for its restart.
   */
  private Actor isOverActor = new Actor("sprites/gameover.gif");

  public AppleShooter()
  {
    super(120, 100, 5, null, "sprites/forest.gif", false); // Window size with status bar

    String id = requestEntry("Session ID (>2 chars):");
    sessionID += id;
    agent = new TcpAgent(sessionID, bridgeName);
    addActor(isOverActor, new Location(50, 50));
    isOverActor.hide();
    setSimulationPeriod(20);
    addStatusBar(30);
    setTitle("AppleShooter Version " + VERSION);
    // Each crossbow gets the name of the player on the other side as its message target: the left
    // one sends to the "(1)" name, the right one to the plain nickname.
    leftCrossbow = new Crossbow(agent, nickname + "(1)");
    addActor(leftCrossbow, new Location(15, 85));
    rightCrossbow = new Crossbow(agent, nickname);
    addActor(rightCrossbow, new Location(105, 85));
    // Mirroring makes Crossbow.fire reflect this crossbow's shot direction so its bolts fly left.
    rightCrossbow.setHorzMirror(true);
    show();
    agent.addTcpAgentListener(new MyTcpAgentAdapter());
    // Both clients register under the same nickname; the returned list's size tells below whether
    // this client is alone, paired or one too many.
    ArrayList<String> connectList = agent.connectToRelay(nickname);
    if (!agent.isBridgeConnected())
    {
      setStatusText("Connected, but game server in session ID " + id
                    + " not found. Terminating now...");
      TcpTools.delay(3000);
      System.exit(0);
      return;
    }
    if (connectList.size() > 2)
    {
      setStatusText("Connected, but game already in process. Terminating now...");
      TcpTools.delay(3000);
      System.exit(0);
      return;
    }
    else if (connectList.size() == 1)
    {
      // No teammate yet: this player takes the left crossbow
      setTitle("LeftPlayer. Shooting disabled.");
      setStatusText("Connected and waiting for teammate...");
      addKeyListener(leftCrossbow);
    }
    // Synchronises with the relay clock, which APPLE_DROPPED later compares against the server's
    // target time.
    agent.sendSynchRequest();
    doRun();
    while (true)
    {
      // Blocks until act calls Monitor.wakeUp at game over, then leaves the result on screen for
      // 10 s before the reset; the loop never ends.
      Monitor.putSleep();
      TcpTools.delay(10000);
      initialize();
    }
  }

  /**
   * Clears both scores, both quiver flags and both aims and re-enables play by clearing isOver;
   * used by the restart loop, GAME_START and TEAMMATE_QUIT.
   */
  private void initialize()
  {
    isOverActor.hide();
    isOver = false;
    isQuiverEmpty = false;
    isQuiverTeammateEmpty = false;
    Crossbow.nbShot = 0;
    Crossbow.nbHit = 0;
    nbShotTeammate = 0;
    nbHitTeammate = 0;
    leftCrossbow.setDirection(0);
    rightCrossbow.setDirection(0);
    refresh();
  }

  private void createApple(Location loc)
  {
    if (!isRunning()) // Window has already closed
      return;

    Apple apfel = new Apple();
    // Heading 90 makes Apple.act move it straight down, one step per cycle.
    addActor(apfel, loc, 90);
    // Only MyBolts already on the grid are registered here; bolts fired later register the apples
    // then present in Crossbow.fire, so each bolt-apple pair is registered from one side only.
    apfel.addCollisionActors(getActors(MyBolt.class));
    // Only this player's crossbow may handle the hit: it tells the teammate, not this player.
    apfel.addActorCollisionListener(isLeft ? leftCrossbow : rightCrossbow);
  }

  /**
   * Runs every simulation period of 20 ms; after game over it returns at once, so the final status
   * text stays visible.
   */
  public void act()
  {
    if (isOver)
      return;
    setStatusText("My score: Shots " + Crossbow.nbShot
                  + (isQuiverEmpty ? " (Quiver empty!)" : " (Bolts in Quiver: "
                    + (nbBolt - Crossbow.nbShot) + ")")
                  + " Hits: " + Crossbow.nbHit
                  + " --- Teammate score: Shots: "
                  + nbShotTeammate
                  + (isQuiverTeammateEmpty ? " (Quiver empty!)" : " (Bolts in Quiver: "
                    + (nbBolt - nbShotTeammate) + ")")
                  + " Hits: " + nbHitTeammate);

    // Check game over conditions
    if (!isQuiverEmpty && Crossbow.nbShot >= nbBolt)
      isQuiverEmpty = true;
    // The teammate's count comes from REPORT_FIRED messages; with 20 bolts, the 20th received
    // message empties the teammate's quiver just as the 20th own shot empties this one.
    if (!isQuiverTeammateEmpty && nbShotTeammate >= nbBolt)
      isQuiverTeammateEmpty = true;
    if (isQuiverEmpty && isQuiverTeammateEmpty)
    {
      // Game over
      isOver = true;
      isOverActor.show();
      int myHits = Crossbow.nbHit;
      int teammateHits = nbHitTeammate;
      String msg = "";
      if (myHits > teammateHits)
        msg = "I am the winner!";
      if (myHits < teammateHits)
        msg = "Teammate won!";
      if (myHits == teammateHits)
        msg = "Tie!";
      setStatusText("Game over. " + msg + " (My score: " + myHits + ". Teammate score: "
                    + teammateHits + ")  "
                    + "Game will restart in 10 s. Please wait...");
      Monitor.wakeUp(); // Wake up the restart loop in the constructor
    }
  }

  // ------------------------- Inner class MyTcpAgentAdapter ------------------------

  private class MyTcpAgentAdapter extends TcpAgentAdapter
  {
    /**
     * Called for each message from the relay; data[0] holds a Command code and the following
     * elements its arguments.
     */
    public void dataReceived(String source, int[] data)
    {
      switch (data[0])
      {
        case Command.REPORT_DIRECTION: // Position of crossbow of other player
          // The incoming angle belongs to the teammate, so it goes to whichever crossbow this
          // player does not own.
          if (isLeft)
            rightCrossbow.setDirection(data[1]);
          else
            leftCrossbow.setDirection(data[1]);
          refresh();
          break;

        case Command.REPORT_FIRED: // Shot of other player
          // fire(false) creates a YourBolt, which has no collision checks, so teammate hits are
          // counted only through APPLE_HIT.
          if (isLeft)
            rightCrossbow.fire(false);
          else
            leftCrossbow.fire(false);
          nbShotTeammate++;
          break;

        case Command.APPLE_DROPPED: // Apple dropped
          // The server splits a long clock time into two ints; this joins them and spins until the
          // synchronised clock reaches it, so both clients create the apple at about the same
          // moment, 200 ms after the server's send.
          long clockTime = TcpTools.toLong(data[1], data[2]);
          while (agent.getClockTime() < clockTime)
          {
          }
          createApple(new Location(data[3], data[4]));
          break;

        case Command.APPLE_HIT: // Apple hit
          nbHitTeammate++;
          // getOneActor supplies one Apple and one YourBolt from the grid; the splash is drawn
          // only if both exist, and each one present is removed.
          Actor apple = getOneActor(Apple.class);
          Actor bolt = getOneActor(YourBolt.class);
          if (apple != null && bolt != null)
            addActor(new AppleHit(), apple.getLocation(), bolt.getDirection());
          if (apple != null)
            apple.removeSelf();
          if (bolt != null)
            bolt.removeSelf();
          refresh();
          break;

          case Command.GAME_START:
            // The server sends GAME_START with each player's own name as source, so this is true
            // only for the player registered under the plain nickname.
            isLeft = source.equals(nickname);
            String msg = "Cursor up/down to target. <space> to shoot.";
            if (isLeft)
            {
              setTitle("LeftPlayer. " + msg);
              myName = nickname;
              teammate = nickname + "(1)";
              addKeyListener(leftCrossbow);
            }
            else
            {
              setTitle("RightPlayer. " + msg);
              myName = nickname + "(1)";
              teammate = nickname;
              addKeyListener(rightCrossbow);
            }
            setStatusText("Game started. You have " + nbBolt + " bolts in your quiver.");
            // Leaves the start message visible for 2 s before initialize resets the game state.
            TcpTools.delay(2000);
            initialize(); // Initialize new game
            isOver = false;
            break;

          case Command.TEAMMATE_QUIT: // Teammate quit
            // Scores are cleared, but isOver is set back to true afterwards, so play stays
            // disabled until the next GAME_START.
            initialize();
            setTitle((isLeft ? "LeftPlayer. " : "RightPlayer. ") + "Shooting disabled.");
            isOver = true;
            setStatusText("Teammate abandoned. Waiting for teammate...");
          break;
      }
    }
  }

// ---------------------------- Utility methods ---------------------------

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

// --------------------------- main ---------------------------

  public static void main(String[] args)
  {
    new AppleShooter();
  }
}
