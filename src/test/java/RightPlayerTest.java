/*
 * Runs the program that joins second, so it plays the right side, together with its refusals. p2
 * starts it without a server and then as a third agent, and in each case waits for the program to
 * exit through the trap. p7 starts a server, connects the test's agent first as Tell, and then
 * starts the program, so the program becomes Tell(1). Each test uses its own session ID on the
 * relay that the class shares.
 */
import static org.junit.Assert.assertEquals;

import ch.aplu.jgamegrid.Actor;

import java.awt.event.KeyEvent;

import org.junit.Test;

// ---- Class RightPlayerTest ----
// Refusals, then a game from the right: the real AppleShooter as "Tell(1)", with the real
// server and a teammate "Tell" played by an agent.
public class RightPlayerTest extends GameHarness
{
  @Test
  public void p2RefusedWithoutServerOrAsThirdPlayer()
  {
    // Measured against the count before the test, so exits from earlier tests do not count.
    int before = exits;
    start(() -> AppleShooter.main(null), "nobody");
    text(AppleShooter.class, "^Connected, but game server in session ID nobody not found\\.");
    waitFor(() -> exits == before + 1);
    startServer("full");
    // Two agents fill the session, so the program arrives as the third.
    new Player("full");
    new Player("full");
    start(() -> AppleShooter.main(null), "full");
    text(AppleShooter.class, "^Connected, but game already in process\\.");
    waitFor(() -> exits == before + 2);
  }

  @Test
  public void p7BoltOfTheRightPlayerHitsAnAppleDroppedLaterAndTellsTell() throws Exception
  {
    startServer("right");
    Player teammate = new Player("right");
    start(() -> AppleShooter.main(null), "right");
    AppleShooter grid = window("RightPlayer. Cursor up/down to target. <space> to shoot.");
    waitFor(() -> !AppleShooter.isOver);
    press(grid, KeyEvent.VK_UP);
    // The program's aim report reaches the agent with Tell(1) as its source.
    teammate.expect("Tell(1) [0, -5]");
    press(grid, KeyEvent.VK_SPACE);
    Actor bolt = waitFor(() -> grid.getOneActor(MyBolt.class));
    assertEquals(185, bolt.getDirection(), 0); // the mirrored crossbow shoots leftwards
    // Dropped ahead of the bolt and above it, the apple falls into its path.
    teammate.dropApple("Tell(1)", 0, bolt.getX() - 12, bolt.getY() - 12);
    teammate.expect("Tell(1) [3]");
    // The shared static hit count shows that the bolt hit the apple.
    waitFor(() -> Crossbow.nbHit == 1);
  }
}
