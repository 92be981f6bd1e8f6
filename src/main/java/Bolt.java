/*
 * Rotatable bolt sprite with a 10 by 40 collision rectangle offset 20 pixels from its centre; it
 * moves each cycle and is removed outside the grid.
 */
import ch.aplu.jgamegrid.Actor;

import java.awt.Point;

// ---------------------- Class Bolt ---------------------------

class Bolt extends Actor
{
  public Bolt()
  {
    super(true, "sprites/bolt.gif");
    setCollisionRectangle(new Point(20,0), 10, 40);
  }

  public void act()
  {
    move();
    if (!isInGrid())
    {
      removeSelf();
    }
  }
}
