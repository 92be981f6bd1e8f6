// Stand-in for the maker's network library: the link to the relay (TcpRelay), found through
// the settings tcp.relay.host and tcp.relay.port.
package ch.aplu.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

abstract class TcpLink
{
  private Socket socket;
  private PrintWriter out;
  private final BlockingQueue<Long> relayTimes = new LinkedBlockingQueue<Long>();
  // Listener calls run here in arrival order; a listener that waits holds up no clock reply.
  private final ExecutorService listenerThread = Executors.newSingleThreadExecutor();
  private volatile long clockOffset = 0;

  abstract void handle(String[] fields);

  // Returns the relay's answer to the hello, past its "L", read before any other line
  ArrayList<String> open(String... hello)
  {
    try
    {
      socket = new Socket(System.getProperty("tcp.relay.host", "localhost"),
                          Integer.getInteger("tcp.relay.port", 5000));
      out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      write(hello);
      String[] answer = in.readLine().split("\t");
      new Thread(() -> read(in)).start();
      return new ArrayList<String>(Arrays.asList(answer).subList(1, answer.length));
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  private void read(BufferedReader in)
  {
    try
    {
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        String[] fields = line.split("\t", -1);
        if (fields[0].equals("T"))
          relayTimes.add(Long.parseLong(fields[1]));
        else
          listenerThread.execute(() -> handle(fields));
      }
    }
    catch (IOException ex)
    {
      // The link is closed
    }
  }

  void write(String... fields)
  {
    out.println(String.join("\t", fields));
  }

  static String join(int[] data)
  {
    return Arrays.stream(data).mapToObj(String::valueOf).collect(Collectors.joining("\t"));
  }

  static int[] ints(String[] fields, int from)
  {
    return Arrays.stream(fields, from, fields.length).mapToInt(Integer::parseInt).toArray();
  }

  // Sets the clock to the relay's, half the round trip ahead; returns the round trip in ms.
  public int sendSynchRequest()
  {
    long start = System.currentTimeMillis();
    write("T");
    try
    {
      long relayTime = relayTimes.take();
      long now = System.currentTimeMillis();
      clockOffset = relayTime + (now - start) / 2 - now;
      return (int) (now - start);
    }
    catch (InterruptedException ex)
    {
      return -1;
    }
  }

  // Milliseconds on the relay's clock
  public long getClockTime()
  {
    return System.currentTimeMillis() + clockOffset;
  }

  public void disconnect()
  {
    try
    {
      socket.close();
    }
    catch (IOException ex)
    {
      // Already closed
    }
  }
}
