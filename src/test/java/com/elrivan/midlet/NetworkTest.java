/*
 * Runs the MIDlet's Network menu against a gateway server started in a separate JVM, and drives
 * its screens as a user would. startGateway starts that process on a free port before any test
 * runs and points the HTTP proxy properties at it. reply waits for each new Network form, and menu
 * and upload chain reply with command picks to walk the gateway's screens. The field last is
 * shared by every reply call.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*******************************************************************************
 * The Network menu against the gateway stand-in in stubs/, reached through the
 * proxy setting as the README starts the MIDlet
 ******************************************************************************/
public class NetworkTest extends Console
  {
  private static Process gateway;
  private static Form last;

  @BeforeClass
  public static void startGateway() throws Exception
    {
    // Binding to port 0 lets the system choose a free port, and the socket is closed at once so
    // the gateway process can bind it.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    // Runs stubs/Gateway.java as a single-file source program with the JVM that runs the tests,
    // and passes it the port; inheritIO sends its output to the test console.
    gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                 "stubs/Gateway.java", "" + port).inheritIO().start();
    // Polls up to 300 times at 100 ms apart, about 30 seconds, and stops at the first connection
    // that succeeds.
    for(int i = 0 ; i < 300 ; i++)
      {
      try { new Socket("127.0.0.1", port).close(); break; } catch(Exception e) { sleep(100); }
      }
    // These are set only after the gateway answers, and before any test opens the Network menu.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
    }

  @AfterClass
  public static void stopGateway()
    {
    gateway.destroy();
    }

  // Wait for the gateway's next reply form
  private static Form reply()
    {
    for(int i = 0 ; i < 1000 ; i++)
      {
      Displayable current = midlet.display.getCurrent();
      // A form counts only if it is a Network form that was not returned before and that already
      // has commands; anything else waits 10 ms more, for up to 1000 tries.
      if(current instanceof Form && current != last && "Network".equals(current.getTitle())
         && commands(current).size() > 0)
        {
        // NetworkTask takes no command until its worker has ended
        sleep(100);
        last = (Form)current;
        return(last);
        }
      sleep(10);
      }
    throw new AssertionError("no reply from the gateway");
    }

  /**
   * Selects an entry in the list at the top of the gateway menu and returns the form that answers
   * Select; the menu offers upload, download and register at 0, 1 and 2.
   */
  private static Form menu(int item)
    {
    Form form = reply();
    ((ChoiceGroup)form.get(0)).setSelectedIndex(item, true);
    pick(form, "Select");
    return(reply());
    }

  /**
   * Walks one upload: menu entry 0, the name form, the confirm form, then OK and Exit back to the
   * console; the result text is read after that form has been left.
   */
  private static String upload(String name)
    {
    midlet();
    pick(midlet.mainCanvas, "Network");
    Form form = menu(0);
    ((TextField)form.get(0)).setString(name);
    pick(form, "Next");
    pick(reply(), "Upload");
    form = reply();
    pick(form, "OK");
    pick(reply(), "Exit");
    back();
    return(((StringItem)form.get(0)).getText());
    }

  @Test
  public void uploadsAndDownloadsPrograms()
    {
    type("NEW");
    type("10 PRINT \"one\"");
    type("20 PRINT 2");
    // The gateway counts the non-blank lines it receives, so the two typed lines give 2.
    assertEquals("2 lines stored as first", upload("first"));
    type("30 END");
    assertEquals("3 lines stored as second", upload("second"));
    type("NEW");

    pick(midlet.mainCanvas, "Network");
    Form form = menu(1);
    ChoiceGroup programs = (ChoiceGroup)form.get(0);
    // The gateway keeps uploads for the whole class run and lists them in arrival order, so first
    // is at 0 and the count is 2 while no other test uploads.
    assertEquals(2, programs.size());
    assertEquals("first", programs.getString(0));
    programs.setSelectedIndex(0, true);
    pick(form, "Download");
    back();
    assertEquals("10 PRINT \"one\"\n20 PRINT 2\n", type("LIST"));
    }

  @Test
  public void registrationIsRefused()
    {
    midlet();
    pick(midlet.mainCanvas, "Network");
    Form form = menu(2);
    ((TextField)form.get(0)).setString("user");
    pick(form, "Next");
    form = reply();
    assertTrue((((TextField)form.get(0)).getConstraints() & TextField.PASSWORD) != 0);
    ((TextField)form.get(0)).setString("secret");
    pick(form, "Register");
    form = reply();
    assertTrue(((StringItem)form.get(0)).getText().startsWith("Registration refused"));
    pick(form, "OK");
    pick(reply(), "Exit");
    back();
    assertNull(midlet.serialNumber);
    }

  @Test
  public void deadGatewayShowsNetworkError() throws Exception
    {
    // A gateway that takes the connection and closes it unanswered. (One that
    // refuses at once can beat the wait form to the display: MicroEmulator
    // shows an alert at once but queues the form.)
    final ServerSocket dead = new ServerSocket(0);
    new Thread()
      {
      public void run()
        {
        try
          {
          Socket socket = dead.accept();
          // Inside this Thread subclass, sleep resolves to Thread.sleep; the empty catch takes its
          // InterruptedException and any socket failure.
          sleep(300);
          socket.close();
          dead.close();
          }
        catch(Exception e)
          {
          }
        }
      }.start();
    String port = System.getProperty("http.proxyPort");
    // The finally restores the gateway port even when an assertion fails, so later tests still
    // reach the gateway.
    System.setProperty("http.proxyPort", "" + dead.getLocalPort());
    try
      {
      midlet();
      pick(midlet.mainCanvas, "Network");
      Alert alert = (Alert)shown(Alert.class);
      assertEquals("Network Error", alert.getTitle());
      act(Alert.DISMISS_COMMAND, alert);
      }
    finally
      {
      System.setProperty("http.proxyPort", port);
      }
    back();
    }
  }
