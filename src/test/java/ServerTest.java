/*
 * Runs the server program, each test under its own session ID on the shared relay, so the tests do
 * not depend on each other. Agents stand in for the players, and the checks cover the server's
 * console text and the messages it sends them. Refused starts are confirmed through the exit
 * counter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.aplu.tcp.TcpAgent;
import ch.aplu.tcp.TcpTools;
import ch.aplu.util.Console;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

// ---- Class ServerTest ----
// The real AppleShooterServer, a session each, with players played by agents.
public class ServerTest extends GameHarness
{
  @Test
  public void s1StartAsksAgainForAShortIdAndWaitsForPlayers()
  {
    start(() -> AppleShooterServer.main(null), "ab");
    // A two-letter ID is refused and asked for again. The padded answer is accepted trimmed, as
    // "one".
    answer(" one ");
    text(Console.class, "AppleShooterServer Version 1.01 using session ID: one\n"
         + ".*Travel time to relay and back: \\d+ ms\\.\nWaiting for players\\.\\.\\.");
    int before = exits;
    // Cancelling the ID dialog ends the server through the trapped exit.
    start(() -> AppleShooterServer.main(null), null);
    waitFor(() -> exits == before + 1);
  }

  @Test
  public void s2SessionInUseEndsTheSecondServerAfter4s()
  {
    startServer("two");
    int before = exits;
    start(() -> AppleShooterServer.main(null), "two");
    // The timer starts after the first dialog has been answered. 3500 ms leaves some margin below
    // the 4 s.
    long start = System.currentTimeMillis();
    text(Console.class, "session ID: two\n.*But session ID in use\\.");
    waitFor(() -> exits == before + 1);
    assertTrue(System.currentTimeMillis() - start >= 3500);
  }

  @Test
  public void s3PairsTellAndTell1IgnoringOthersAndReportsAQuitDuringAGame() throws Exception
  {
    startServer("three");
    Player tell = new Player("three");
    // An agent nicknamed Bob joins between the two players and is ignored. Tell(1) still pairs
    // with Tell, and Bob never appears in the console.
    new TcpAgent("appleshooter124iun&%9three", "TellServer").connectToRelay("Bob");
    Player tell1 = new Player("three");
    assertEquals("Tell [4]", tell.next());
    assertEquals("Tell(1) [4]", tell1.next());
    tell1.agent.disconnect();
    // The quit arrives with an empty source field.
    assertEquals(" [5]", tell.next());
    Player newcomer = new Player("three");
    assertEquals("Tell [4]", tell.next());
    assertEquals("Tell(1) [4]", newcomer.next());
    assertFalse(text(Console.class, "session ID: three\n").contains("Bob"));
  }

  @Test
  public void s4DropsAnAppleEvery3s200msAhead() throws Exception
  {
    startServer("four");
    Player tell = new Player("four");
    // The clock is synchronised first, so that ahead is measured against the relay's time.
    tell.agent.sendSynchRequest();
    int[] first = tell.apples.poll(5, TimeUnit.SECONDS);
    // The drop time is split over data[1] and data[2]; data[3] and data[4] are x and y.
    long time = TcpTools.toLong(first[1], first[2]);
    long ahead = time - tell.agent.getClockTime();
    int[] second = tell.apples.poll(5, TimeUnit.SECONDS);
    long period = TcpTools.toLong(second[1], second[2]) - time;
    // The bounds allow for delivery time around the 200 ms lead, and for the scheduling jitter
    // around the 3 s period.
    assertTrue("ahead " + ahead, ahead > 100 && ahead <= 201);
    assertTrue("period " + period, period >= 2950 && period < 3300);
    for (int[] apple : new int[][]{first, second})
      assertTrue(apple[3] >= 40 && apple[3] < 80 && apple[4] == 10);
  }

  @Test
  public void s5PipesCommandsUnchangedAndLogsThem() throws Exception
  {
    startServer("five");
    Player tell = new Player("five");
    Player tell1 = new Player("five");
    tell.agent.sendCommand("Tell(1)", Command.REPORT_DIRECTION, -5);
    tell1.expect("Tell [0, -5]");
    // The log line lists source, destination and each data value followed by a space.
    text(Console.class, "Pipe Request: Tell-->Tell\\(1\\) -- Data: 0 -5 \n");
  }
}
