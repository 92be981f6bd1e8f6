// Stand-in for the maker's network library: small helpers.
package ch.aplu.tcp;

public class TcpTools
{
  public static void delay(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
    }
  }

  // A long as two ints, the high half first, since commands carry ints only
  public static int[] toIntAry(long value)
  {
    return new int[]{(int) (value >> 32), (int) value};
  }

  public static long toLong(int high, int low)
  {
    return ((long) high << 32) | (low & 0xFFFFFFFFL);
  }
}
