// Stand-in for the maker's ch.aplu.util.Monitor: one thread sleeps until another wakes it.
package ch.aplu.util;

public class Monitor
{
  public static void putSleep()
  {
    synchronized (Monitor.class)
    {
      try
      {
        Monitor.class.wait();
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  public static void wakeUp()
  {
    synchronized (Monitor.class)
    {
      Monitor.class.notifyAll();
    }
  }
}
