/*
 * Plays one whole game against the left-side program, with the tests run in name order. Each test
 * starts from the state the previous one left: the shared static grid, the crossbows and the
 * teammate agent. The tests read, and sometimes write, the game's static counters (Crossbow.nbShot
 * and Crossbow.nbHit) and the AppleShooter.isOver flag. The game goes from waiting alone, to a
 * teammate joining, then aiming, shooting, apples, a hit and game over, and finally the teammate
 * leaving and a new one joining. The last test closes the window, which ends in the trapped exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.aplu.jgamegrid.Actor;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// ---- Class PlayerTest ----
// One game, in order: the real AppleShooter as "Tell", who plays left,
// with the real server and a teammate "Tell(1)" played by an agent.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest extends GameHarness
{
  static AppleShooter grid;
  static Player teammate;
  /**
   * Taken in the grid's actor order: index 0 is this player's crossbow and index 1 the teammate's,
   * which is mirrored (p1 checks this).
   */
  static Actor left, right;

  @BeforeClass
  public static void startPlayer()
  {
    // The server comes first, because without one the player is refused (see RightPlayerTest p2).
    startServer("left");
    start(() -> AppleShooter.main(null), "left");
    grid = window("LeftPlayer. Shooting disabled.");
    left = grid.getActors(Crossbow.class).get(0);
    right = grid.getActors(Crossbow.class).get(1);
  }

  @Test
  public void p1StartShowsTheGridAndWaitsForATeammate()
  {
    text(AppleShooter.class, "^Connected and waiting for teammate\\.\\.\\.$");
    // The canvas is the content pane's first component. In the GameGrid stub its size is the
    // number of cells times the cell size.
    assertEquals(new Dimension(600, 500), grid.getContentPane().getComponent(0).getSize());
    assertFalse(left.isHorzMirror());
    assertTrue(right.isHorzMirror());
    // Space while alone fires nothing, so the shot count stays 0.
    press(grid, KeyEvent.VK_SPACE);
    assertEquals(0, Crossbow.nbShot);
  }

  @Test
  public void p3GameStartPutsTellLeftAndStartsAfter2s() throws Exception
  {
    // Timed from just before the teammate connects. isOver must stay set for at least 2000 ms
    // after that.
    long start = System.currentTimeMillis();
    teammate = new Player("left");
    window("LeftPlayer. Cursor up/down to target. <space> to shoot.");
    waitFor(() -> !AppleShooter.isOver);
    assertTrue(System.currentTimeMillis() - start >= 2000);
    // The teammate's first message carries Tell(1) as its source field.
    assertEquals("Tell(1) [4]", teammate.next());
  }

  @Test
  public void p4AimTurns5DegreesAPressAndFollowsTheTeammate() throws Exception
  {
    press(grid, KeyEvent.VK_UP);
    // Negative angles point up, because y grows downward in the stub's move. One press turns the
    // crossbow 5°.
    assertEquals(-5, left.getDirection(), 0);
    teammate.expect("Tell [0, -5]");
    key(grid, KeyEvent.VK_DOWN, KeyEvent.KEY_PRESSED);
    key(grid, KeyEvent.VK_DOWN, KeyEvent.KEY_PRESSED); // held: no repeat
    key(grid, KeyEvent.VK_DOWN, KeyEvent.KEY_RELEASED);
    // One press was counted and one release, which gives -5 + 5 = 0.
    assertEquals(0, left.getDirection(), 0);
    teammate.agent.sendCommand("Tell", Command.REPORT_DIRECTION, 10);
    // The teammate's aim arrives on the network thread, so the test polls for it.
    waitFor(() -> right.getDirection() == 10);
  }

  @Test
  public void p5ShootFiresAlongTheAimAndShowsTheTeammatesBolt() throws Exception
  {
    // Straight up, where no apple falls, so that no hit comes by chance
    while (left.getDirection() > -90)
      press(grid, KeyEvent.VK_UP);
    press(grid, KeyEvent.VK_SPACE);
    teammate.expect("Tell [1]");
    // The player's own bolt leaves at the crossbow's angle, -90.
    assertEquals(-90, waitFor(() -> grid.getOneActor(MyBolt.class)).getDirection(), 0);
    teammate.agent.sendCommand("Tell", Command.REPORT_FIRED);
    // 170 is 180 - 10: the teammate's aim of 10 from p4, seen through the mirrored crossbow.
    assertEquals(170, waitFor(() -> grid.getOneActor(YourBolt.class)).getDirection(), 0);
    // Each side starts with 20 bolts, so one shot leaves 19.
    text(AppleShooter.class, "My score: Shots 1 \\(Bolts in Quiver: 19\\) Hits: 0"
         + " --- Teammate score: Shots: 1 \\(Bolts in Quiver: 19\\) Hits: 0");
  }

  @Test
  public void p6ApplesDropAtTheSynchronisedTimeFallAndLeave()
  {
    // The moment of the drop on the relay's clock, 500 ms ahead. The apple must not appear before
    // it.
    long time = teammate.agent.getClockTime() + 500;
    teammate.dropApple("Tell", 500, 30, 10);
    // The apple is picked out by x = 30, since the server's own drops land at x 40 to 79 (see
    // ServerTest s4).
    Actor apple = waitFor(() -> grid.getActors(Apple.class).stream()
                          .filter(a -> a.getX() == 30).findFirst().orElse(null));
    assertTrue(teammate.agent.getClockTime() >= time);
    // Waits for this exact object to leave the grid, not for some apple at that position.
    waitFor(() -> !grid.getActors(Apple.class).contains(apple));
  }

  @Test
  public void p7HitThrowsTheAppleAndTellsTheTeammate() throws Exception
  {
    // The apple is there before the bolt, and falls into its path.
    teammate.dropApple("Tell", 0, 15, 70);
    waitFor(() -> grid.getActors(Apple.class).stream().anyMatch(a -> a.getX() == 15));
    // The crossbow still aims at -90, as p5 left it.
    press(grid, KeyEvent.VK_SPACE);
    teammate.expect("Tell [3]");
    waitFor(() -> Crossbow.nbHit == 1 && grid.getOneActor(AppleHit.class) != null);
    // The teammate's hit
    teammate.agent.sendCommand("Tell", Command.REPORT_FIRED);
    teammate.dropApple("Tell", 0, 60, 10);
    teammate.agent.sendCommand("Tell", Command.APPLE_HIT);
    // Two shots (p5 and the one above) leave 18 bolts, with 1 hit.
    text(AppleShooter.class, "Teammate score: Shots: 2 \\(Bolts in Quiver: 18\\) Hits: 1$");
  }

  @Test
  public void p8GameOverWhenBothQuiversAreEmptyThenANewRound()
  {
    // Keeps shooting until the count reaches the quiver's 20.
    while (Crossbow.nbShot < 20)
      press(grid, KeyEvent.VK_SPACE);
    // i runs from 2 to 19, which sends 18 reports and brings the teammate's 2 shots up to 20.
    for (int i = 2; i < 20; i++)
      teammate.agent.sendCommand("Tell", Command.REPORT_FIRED);
    // Both sides have 1 hit, so the game ends in a tie.
    text(AppleShooter.class, "^Game over\\. Tie! \\(My score: 1\\. Teammate score: 1\\)");
    press(grid, KeyEvent.VK_SPACE);
    // Space after game over fires nothing, so the count stays 20.
    assertEquals(20, Crossbow.nbShot);
    // The other outcomes, judged again by act() before the new round
    Crossbow.nbHit = 2;
    AppleShooter.isOver = false;
    text(AppleShooter.class, "^Game over\\. I am the winner! \\(My score: 2\\.");
    Crossbow.nbHit = 0;
    AppleShooter.isOver = false;
    text(AppleShooter.class, "^Game over\\. Teammate won! \\(My score: 0\\.");
    // The new round resets the shot count to 0 and clears isOver.
    waitFor(() -> Crossbow.nbShot == 0 && !AppleShooter.isOver);
  }

  @Test
  public void p9TeammateQuitsStopsShootingAndANewTeammateStartsAGame() throws Exception
  {
    teammate.agent.disconnect();
    text(AppleShooter.class, "^Teammate abandoned\\. Waiting for teammate\\.\\.\\.$");
    press(grid, KeyEvent.VK_SPACE);
    assertEquals(0, Crossbow.nbShot);
    // The new agent takes the free name Tell(1) and gets the same first message the old teammate
    // got.
    assertEquals("Tell(1) [4]", new Player("left").next());
    waitFor(() -> !AppleShooter.isOver);
    int before = exits;
    try
    {
      // Runs on this thread, so EXIT_ON_CLOSE calls System.exit here. The trap counts the call and
      // throws out of dispatchEvent.
      grid.dispatchEvent(new WindowEvent(grid, WindowEvent.WINDOW_CLOSING));
    }
    catch (SecurityException ex)
    {
      // The trapped exit
    }
    assertEquals(before + 1, exits);
  }
}
