// Stand-in for the maker's game-grid engine: an actor on a cell, acting and colliding.
package ch.aplu.jgamegrid;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Actor implements GGActorCollisionListener
{
  protected GameGrid gameGrid;
  int slowDown = 1;
  private final boolean isRotatable;
  private final Image image;
  // Kept as fractions of cells so that a slanted path stays straight.
  private volatile double x, y, direction;
  private volatile boolean isVisible = true;
  private boolean isHorzMirror = false;
  private Shape collisionShape;
  private final List<Actor> collisionActors = new CopyOnWriteArrayList<Actor>();
  private final List<GGActorCollisionListener> collisionListeners =
    new CopyOnWriteArrayList<GGActorCollisionListener>();

  public Actor(String spriteImagePath)
  {
    this(false, spriteImagePath);
  }

  public Actor(boolean isRotatable, String spriteImagePath)
  {
    this.isRotatable = isRotatable;
    image = GameGrid.load(spriteImagePath);
  }

  public void act()
  {
  }

  public int collide(Actor actor1, Actor actor2)
  {
    return 0;
  }

  public void move()
  {
    move(1);
  }

  public void move(int distance)
  {
    x += distance * Math.cos(Math.toRadians(direction));
    y += distance * Math.sin(Math.toRadians(direction));
  }

  public int getX()
  {
    return (int) Math.round(x);
  }

  public int getY()
  {
    return (int) Math.round(y);
  }

  public void setX(int x)
  {
    this.x = x;
  }

  public void setY(int y)
  {
    this.y = y;
  }

  public Location getLocation()
  {
    return new Location(getX(), getY());
  }

  public double getDirection()
  {
    return direction;
  }

  public void setDirection(double direction)
  {
    this.direction = direction;
  }

  public boolean isInGrid()
  {
    return getX() >= 0 && getX() < gameGrid.nbHorzCells
      && getY() >= 0 && getY() < gameGrid.nbVertCells;
  }

  public void removeSelf()
  {
    gameGrid.actors.remove(this);
  }

  public void hide()
  {
    isVisible = false;
  }

  public void show()
  {
    isVisible = true;
  }

  public void setHorzMirror(boolean isMirror)
  {
    isHorzMirror = isMirror;
  }

  public boolean isHorzMirror()
  {
    return isHorzMirror;
  }

  // Acts every factor-th simulation cycle only.
  public void setSlowDown(int factor)
  {
    slowDown = factor;
  }

  public void setCollisionCircle(Point center, int radius)
  {
    collisionShape = new Ellipse2D.Double(center.x - radius, center.y - radius,
                                          2 * radius, 2 * radius);
  }

  public void setCollisionRectangle(Point center, int width, int height)
  {
    collisionShape = new Rectangle2D.Double(center.x - width / 2.0, center.y - height / 2.0,
                                            width, height);
  }

  public void addCollisionActors(List<? extends Actor> partners)
  {
    collisionActors.addAll(partners);
  }

  public void addActorCollisionListener(GGActorCollisionListener listener)
  {
    collisionListeners.add(listener);
  }

  // Each listener is asked only while both are still on the grid, so a pair that an earlier
  // listener removed is not reported again.
  void checkCollisions()
  {
    // This stub ignores the value that collide returns. In JGameGrid, that value holds off further
    // reports for the pair for that many simulation cycles.
    for (Actor partner : collisionActors)
      for (GGActorCollisionListener listener : collisionListeners)
        if (touches(partner))
          listener.collide(this, partner);
  }

  private boolean touches(Actor partner)
  {
    if (!isShown() || !partner.isShown())
      return false;
    Area area = new Area(outline());
    area.intersect(new Area(partner.outline()));
    return !area.isEmpty();
  }

  private boolean isShown()
  {
    return isVisible && gameGrid != null && gameGrid.actors.contains(this);
  }

  // The collision shape in pixels of the grid, turned with a rotatable actor's direction.
  private Shape outline()
  {
    AffineTransform at = AffineTransform.getTranslateInstance(pixel(x), pixel(y));
    if (isRotatable)
      at.rotate(Math.toRadians(direction));
    return at.createTransformedShape(collisionShape);
  }

  private double pixel(double cell)
  {
    return (cell + 0.5) * gameGrid.cellSize;
  }

  void draw(Graphics2D g2D)
  {
    if (!isVisible)
      return;
    g2D.translate(pixel(x), pixel(y));
    if (isHorzMirror)
      g2D.scale(-1, 1);
    if (isRotatable)
      g2D.rotate(Math.toRadians(direction));
    g2D.drawImage(image, -image.getWidth(null) / 2, -image.getHeight(null) / 2, null);
  }
}
