// Stand-in for the maker's game-grid engine: hears the keys pressed in the grid's window.
package ch.aplu.jgamegrid;

import java.awt.event.KeyEvent;

public interface GGKeyListener
{
  boolean keyPressed(KeyEvent evt);

  boolean keyReleased(KeyEvent evt);
}
