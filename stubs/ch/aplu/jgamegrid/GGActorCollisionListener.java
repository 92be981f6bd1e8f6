// Stand-in for the maker's game-grid engine: hears an actor meeting one of its collision actors.
package ch.aplu.jgamegrid;

public interface GGActorCollisionListener
{
  int collide(Actor actor1, Actor actor2);
}
