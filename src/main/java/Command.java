/**
 * Message codes carried as the first int of each data array.
 */
interface Command
{
  int REPORT_DIRECTION = 0;
  int REPORT_FIRED = 1;
  int APPLE_DROPPED = 2;
  int APPLE_HIT = 3;
  int GAME_START = 4;
  int TEAMMATE_QUIT = 5;
}
