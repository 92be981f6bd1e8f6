// Stand-in for the maker's game-grid engine: a Swing window of cells with a simulation loop.
package ch.aplu.jgamegrid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GameGrid extends JFrame
{
  final int nbHorzCells, nbVertCells, cellSize;
  // Copy-on-write: the network thread adds and removes actors while the simulation runs.
  final List<Actor> actors = new CopyOnWriteArrayList<Actor>();
  private final List<GGKeyListener> keyListeners = new CopyOnWriteArrayList<GGKeyListener>();
  private final Image background;
  private final JLabel statusBar = new JLabel();
  private volatile int simulationPeriod = 200;
  private volatile boolean running = false;
  private final JPanel canvas = new JPanel()
  {
    protected void paintComponent(Graphics g)
    {
      g.drawImage(background, 0, 0, null);
      for (Actor actor : actors)
        actor.draw((Graphics2D) g.create());
    }
  };

  // The grid colour and the navigation bar are not drawn by this stand-in.
  public GameGrid(int nbHorzCells, int nbVertCells, int cellSize, Color gridColor,
                  String bgImagePath, boolean isNavigationBar)
  {
    this.nbHorzCells = nbHorzCells;
    this.nbVertCells = nbVertCells;
    this.cellSize = cellSize;
    background = load(bgImagePath);
    canvas.setPreferredSize(new Dimension(nbHorzCells * cellSize, nbVertCells * cellSize));
    add(canvas);
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent evt)
      {
        for (GGKeyListener listener : keyListeners)
          listener.keyPressed(evt);
      }

      public void keyReleased(KeyEvent evt)
      {
        for (GGKeyListener listener : keyListeners)
          listener.keyReleased(evt);
      }
    });
    pack();
  }

  static Image load(String path)
  {
    return new ImageIcon(GameGrid.class.getClassLoader().getResource(path)).getImage();
  }

  public void addActor(Actor actor, Location location)
  {
    addActor(actor, location, 0);
  }

  public void addActor(Actor actor, Location location, double direction)
  {
    actor.gameGrid = this;
    actor.setX(location.x);
    actor.setY(location.y);
    actor.setDirection(direction);
    actors.add(actor);
  }

  public ArrayList<Actor> getActors(Class<?> actorClass)
  {
    ArrayList<Actor> found = new ArrayList<Actor>();
    for (Actor actor : actors)
      if (actorClass.isInstance(actor))
        found.add(actor);
    return found;
  }

  public Actor getOneActor(Class<?> actorClass)
  {
    return getActors(actorClass).stream().findFirst().orElse(null);
  }

  public void addStatusBar(int height)
  {
    statusBar.setPreferredSize(new Dimension(0, height));
    add(statusBar, BorderLayout.SOUTH);
    pack();
  }

  public void setStatusText(String text)
  {
    statusBar.setText(text);
  }

  public void addKeyListener(GGKeyListener listener)
  {
    keyListeners.add(listener);
  }

  public void setSimulationPeriod(int period)
  {
    simulationPeriod = period;
  }

  public void refresh()
  {
    canvas.repaint();
  }

  public boolean isRunning()
  {
    return running && isDisplayable();
  }

  // Called every simulation period before the actors act.
  public void act()
  {
  }

  public void doRun()
  {
    running = true;
    new Thread(() ->
    {
      for (long cycle = 0; isDisplayable(); cycle++)
      {
        act();
        for (Actor actor : actors)
          if (cycle % actor.slowDown == 0 && actors.contains(actor))
            actor.act();
        for (Actor actor : actors)
          actor.checkCollisions();
        refresh();
        try
        {
          Thread.sleep(simulationPeriod);
        }
        catch (InterruptedException ex)
        {
          return;
        }
      }
    }).start();
  }
}
