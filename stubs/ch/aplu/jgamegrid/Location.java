// Stand-in for the maker's game-grid engine: a cell of the grid.
package ch.aplu.jgamegrid;

public class Location
{
  public final int x, y;

  public Location(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
