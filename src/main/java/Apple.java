/*
 * A falling apple sprite with a 20-pixel collision circle; it moves one step each cycle and
 * removes itself once outside the grid.
 */
import ch.aplu.jgamegrid.Actor;

import java.awt.Point;

// --------------------- Class Apple ------------------------

class Apple extends Actor
{
  protected static int nbApple = 0;

  public Apple()
  {
    super("sprites/apple.gif");
    setCollisionCircle(new Point(0, 0), 20);
    nbApple++;
  }

  public void act()
  {
    move(1);
    if (!isInGrid())
      removeSelf();
  }
}
