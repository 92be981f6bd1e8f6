// Stand-in for the maker's ch.aplu.util.Console: a window of text; closing it ends the program.
package ch.aplu.util;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Console extends JFrame
{
  private final JTextArea text = new JTextArea(25, 80);

  public Console()
  {
    super("Console");
    text.setEditable(false);
    add(new JScrollPane(text));
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    pack();
    setVisible(true);
  }

  public void print(String s)
  {
    text.append(s);
  }

  public void println(String s)
  {
    print(s + "\n");
  }

  public void println()
  {
    print("\n");
  }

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
}
