/*
 * Splash sprite for a hit apple: it flies off along its starting direction at speed 2, falls under
 * a pull of 0.1 per cycle and tilts as it goes.
 */
import ch.aplu.jgamegrid.Actor;

// ------------------- Class AppleHit -----------------------

class AppleHit extends Actor
{
  private double vx, vy;
  private int t = 0;

  public AppleHit()
  {
    super(true, "sprites/applehit.gif");
  }

  public void act()
  {
    if (t == 0)
    {
      vx = 2 * Math.cos(Math.toRadians(getDirection()));
      vy = 2 * Math.sin(Math.toRadians(getDirection()));
    }
    setX((int) (getX() + vx));
    vy += 0.1;
    setY((int) (getY() + vy));
    t++;
    setDirection(getDirection() + Math.signum(vx));
    if (!isInGrid())
      removeSelf();
  }
}
