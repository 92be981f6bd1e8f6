/*
 * Runs the game programs in the test's JVM and drives them the way a user would. It starts a relay
 * on a free port and keeps System.exit from ending the JVM, counting each refused exit in exits
 * instead. It answers the programs' Swing dialogs, reads the text of their consoles and status
 * bars, and feeds key events to their windows. Results arrive on other threads, so nearly every
 * check goes through waitFor, which polls until a value is ready. Player wraps a relay agent that
 * stands in for a teammate or a second player, and queues whatever it receives so a test can read
 * it later.
 */
import static org.junit.Assert.assertNotNull;

import ch.aplu.tcp.TcpAgent;
import ch.aplu.tcp.TcpAgentAdapter;
import ch.aplu.tcp.TcpRelay;
import ch.aplu.tcp.TcpTools;
import ch.aplu.util.Console;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;

// ---- Class GameHarness ----
// Runs the programs in the test's JVM beside a relay on a free port, answers their dialogs, and
// traps and counts System.exit.
abstract class GameHarness
{
  /**
   * Counts refused exits. It is volatile because programs exit from their own threads while the
   * tests poll the count. Tests compare it with a value read just before they act, so exits from
   * earlier tests never matter.
   */
  static volatile int exits = 0;

  @BeforeClass
  public static void startRelay() throws Exception
  {
    // Port 0 makes the system choose a free port. The socket closes at the end of the try block,
    // before the relay binds that port. The port goes into tcp.relay.port, which TcpLink reads
    // whenever an agent or a bridge opens its link.
    try (ServerSocket socket = new ServerSocket(0))
    {
      System.setProperty("tcp.relay.port", "" + socket.getLocalPort());
    }
    new TcpRelay(Integer.getInteger("tcp.relay.port"));
    // Every permission is allowed except exit. A refused exit throws out of System.exit on the
    // calling thread, so that thread unwinds while the JVM and the other tests keep running.
    System.setSecurityManager(new SecurityManager()
    {
      public void checkPermission(Permission perm)
      {
      }

      // When a window close triggers the exit, the SecurityException is thrown on the thread that
      // dispatched the event. PlayerTest p9 relies on this to catch it.
      public void checkExit(int status)
      {
        // Setting EXIT_ON_CLOSE asks too
        if (Arrays.stream(new Throwable().getStackTrace())
            .noneMatch(f -> f.getMethodName().equals("setDefaultCloseOperation")))
        {
          exits++;
          throw new SecurityException("exit");
        }
      }
    });
  }

  @AfterClass
  public static void stopTrap()
  {
    // Runs once per test class. The next class's startRelay installs a new trap, and exits keeps
    // counting across classes.
    System.setSecurityManager(null);
  }

  // Polls for up to 15 s until the value is neither null nor false.
  static <T> T waitFor(Supplier<T> value)
  {
    // Makes 300 tries 50 ms apart, which gives the 15 s. The supplier is always called at least
    // once before the first delay.
    for (int i = 0; i < 300; i++)
    {
      T v = value.get();
      // Boolean.FALSE counts as "not yet", so a boolean condition can be waited on. Any other
      // non-null value ends the wait, even 0 or an empty string.
      if (v != null && !Boolean.FALSE.equals(v))
        return v;
      TcpTools.delay(50);
    }
    throw new AssertionError("timed out");
  }

  // Starts a program and answers its session-ID dialog.
  static void start(Runnable main, String id)
  {
    // main gets its own thread because it blocks in its modal dialog. The test thread meanwhile
    // finds that dialog and answers it.
    new Thread(main).start();
    answer(id);
  }

  // null cancels the dialog
  static void answer(String id)
  {
    // Takes the first JOptionPane found in any showing window, in the order Window.getWindows
    // lists them.
    JOptionPane pane = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
      .map(w -> find(w, JOptionPane.class)).filter(p -> p != null).findFirst().orElse(null));
    // The input value is set first because setting the value closes the dialog, and the program
    // then reads the input.
    pane.setInputValue(id);
    pane.setValue(id == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
  }

  /**
   * Returns only when the server's console shows the session ID and then the waiting line. Agents
   * connected after this find a session that is already served.
   */
  static void startServer(String id)
  {
    start(() -> AppleShooterServer.main(null), id);
    text(Console.class, "session ID: " + id + "\n.*Waiting for players");
  }

  /**
   * Searches the component tree depth first and returns the first component of the type, or null
   * if there is none.
   */
  static <T> T find(Container container, Class<T> type)
  {
    for (Component child : container.getComponents())
    {
      T found = type.isInstance(child) ? type.cast(child)
        : child instanceof Container ? find((Container) child, type) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  // The text of an open console, or the status bar of a game window, where regex is found
  static String text(Class<? extends Window> type, String regex)
  {
    // DOTALL lets .* span the lines of a console. Without MULTILINE, ^ and $ anchor to the start
    // and end of the whole text, so "^…$" demands the entire status text.
    Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
    // A console gives the text of its text area, and any other window gives its first label's
    // text; a window without a label is skipped. The whole matching text is returned, which lets
    // ServerTest s3 look at more than the match.
    return waitFor(() -> Arrays.stream(Window.getWindows()).filter(type::isInstance)
      .map(w -> w instanceof Console ? find(w, JTextArea.class).getText()
           : find(w, JLabel.class) == null ? null : find(w, JLabel.class).getText())
      .filter(t -> t != null && pattern.matcher(t).find()).findFirst().orElse(null));
  }

  /**
   * Matches the exact title. The tests use the title to wait for a side and for shooting to be
   * enabled or disabled.
   */
  static AppleShooter window(String title)
  {
    return (AppleShooter) waitFor(() -> Arrays.stream(Window.getWindows())
      .filter(w -> w instanceof AppleShooter && title.equals(((AppleShooter) w).getTitle()))
      .findFirst().orElse(null));
  }

  // Hands a key press or release to the window's key listeners, as the window does.
  static void key(Window window, int keyCode, int id)
  {
    // The event has no timestamp, no modifiers and no key character. It goes straight to the
    // listeners rather than through the AWT event queue, so it needs no focus, and the listeners
    // have run by the time this returns.
    KeyEvent evt = new KeyEvent(window, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    for (KeyListener listener : window.getKeyListeners())
      if (id == KeyEvent.KEY_PRESSED)
        listener.keyPressed(evt);
      else
        listener.keyReleased(evt);
  }

  static void press(Window window, int keyCode)
  {
    key(window, keyCode, KeyEvent.KEY_PRESSED);
    key(window, keyCode, KeyEvent.KEY_RELEASED);
  }

  // ---- Class Player ----
  // A player played by the test: an agent that keeps what it receives, apple drops apart.
  static class Player
  {
    /**
     * Connects in its constructor, so a Player is in the session as soon as it is built.
     */
    final TcpAgent agent;
    /**
     * Holds every message except apple drops, each as "source [data]".
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * Holds the raw data of each apple drop; element 0 is the command.
     */
    final BlockingQueue<int[]> apples = new LinkedBlockingQueue<int[]>();

    Player(String id)
    {
      // The relay session is the fixed prefix followed by id, with TellServer as the bridge name.
      agent = new TcpAgent("appleshooter124iun&%9" + id, "TellServer");
      agent.addTcpAgentListener(new TcpAgentAdapter()
      {
        public void dataReceived(String source, int[] data)
        {
          // Apple drops get their own queue because the server keeps sending them (one every 3 s
          // in s4). Otherwise they would bury the messages that next and expect look for.
          if (data[0] == Command.APPLE_DROPPED)
            apples.add(data);
          else
            received.add(source + " " + Arrays.toString(data));
        }
      });
      // Every Player asks for the nickname Tell. The tests expect the second agent in a session to
      // show up as Tell(1).
      agent.connectToRelay("Tell");
    }

    // The next message but apple drops, as "source [data]"
    String next() throws InterruptedException
    {
      // Fails the test after 10 s without a message instead of hanging.
      String message = received.poll(10, TimeUnit.SECONDS);
      assertNotNull("no message", message);
      return message;
    }

    // Drops an apple on the player's window, through the server, delay ms from now
    void dropApple(String player, int delay, int x, int y)
    {
      // Splits the relay-clock time in ms into two ints. ServerTest s4 joins such a pair back with
      // TcpTools.toLong.
      int[] at = TcpTools.toIntAry(agent.getClockTime() + delay);
      agent.sendCommand(player, Command.APPLE_DROPPED, at[0], at[1], x, y);
    }

    // Skips what comes before the message
    void expect(String message) throws InterruptedException
    {
      // Discards every message that does not match. If the match never comes, next fails once 10 s
      // pass with nothing new.
      while (!next().equals(message))
        ;
    }
  }
}
