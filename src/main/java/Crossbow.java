/*
 * Turns one player's keys into aim changes and shots and sends each to the teammate named at
 * construction; AppleShooter also calls fire to mirror the teammate's shots. Local shots are
 * MyBolts that report apple hits to collide, which tells the teammate, replaces both actors with
 * an AppleHit and counts the hit in the static counters AppleShooter reads.
 */
import ch.aplu.jgamegrid.Actor;
import ch.aplu.jgamegrid.GGKeyListener;
import ch.aplu.tcp.TcpAgent;
import ch.aplu.tcp.TcpTools;

import java.awt.event.KeyEvent;

// -------------------------- Class Crossbow -----------------------

class Crossbow extends Actor implements GGKeyListener
{
  protected static int nbShot = 0;
  protected static int nbHit = 0;
  private TcpAgent agent;
  private String teammate;
  private boolean isReleased = true;

  public Crossbow(TcpAgent agent, String teammate)
  {
    super(true, "sprites/crossbow.gif");
    this.agent = agent;
    this.teammate = teammate;
  }

  public boolean keyPressed(KeyEvent evt)
  {  

    // Key auto-repeat is ignored: a press acts only once until keyReleased sets the flag again.
    if (!isReleased)
      return true;
    isReleased = false;
    switch (evt.getKeyCode())
    {
      case KeyEvent.VK_UP:
        // Each press turns the aim by 5 degrees and sends the new angle so the teammate's copy
        // matches.
        setDirection(getDirection() - 5);
        agent.sendCommand(teammate, Command.REPORT_DIRECTION, (int) getDirection());
        break;
      case KeyEvent.VK_DOWN:
        setDirection(getDirection() + 5);
        agent.sendCommand(teammate, Command.REPORT_DIRECTION, (int) getDirection());
        break;
      case KeyEvent.VK_SPACE:
        if (AppleShooter.isQuiverEmpty || AppleShooter.isOver) return false;
        // The local bolt appears 100 ms after REPORT_FIRED goes out, on a separate thread so the
        // key handler does not wait.
        new Thread() {
          public void run()
          {
            TcpTools.delay(100);
            fire(true);
          }}.start();
        // Send fired command to teammate
        agent.sendCommand(teammate, Command.REPORT_FIRED);
        nbShot++;
        break;
    }
    return false;
  }

  public boolean keyReleased(KeyEvent evt)
  {
    isReleased = true;
    return true;
  }

  protected void fire(boolean local)
  {
    Bolt bolt;
    if (local)
    {
      bolt = new MyBolt();
      bolt.addCollisionActors(gameGrid.getActors(Apple.class));
      bolt.addActorCollisionListener(this);
    }
    else
    {
      bolt = new YourBolt();
    }
    bolt.setSlowDown(2);
    // A direction d becomes 180 - d, mirroring the aim across the vertical: 350, 10 degrees above
    // east, becomes -170, 10 degrees above west.
    if (isHorzMirror()) // Mirrored crossbow shoots to the left
      gameGrid.addActor(bolt, getLocation(), 180 - getDirection());
    else
      gameGrid.addActor(bolt, getLocation(), getDirection());
  }

  public int collide(Actor first, Actor second)
  {
    // Bolt hits apple
    agent.sendCommand(teammate, Command.APPLE_HIT);
    Actor apple, bolt;
    if (first instanceof Apple)
    {
      apple = first;
      bolt = second;
    }
    else
    {
      apple = second;
      bolt = first;
    }
    gameGrid.addActor(new AppleHit(), apple.getLocation(), bolt.getDirection());
    first.removeSelf();
    second.removeSelf();
    nbHit++;
    return 0;
  }
}
