/*
 * Drives the real MIDlet from JUnit: it starts RecordingElriVan in a headless MicroEmulator and
 * keeps that instance in static fields shared by every test, starting another only after a test
 * has ended it. Tests type by calling the canvas key handlers, then poll until the console reads
 * again and compare what the MIDlet printed in between. Every wait polls each 10 ms and gives up
 * after 10 seconds.
 */
package com.elrivan.midlet;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*******************************************************************************
 * Runs ElriVan in MicroEmulator headless, types into its console and picks
 * commands, as a user would
 ******************************************************************************/
public abstract class Console
  {
  static RecordingElriVan midlet;

  // The form the MIDlet showed and what it printed when it started
  static Displayable startScreen;
  static String startPrinted;

  /***************************************************************************
   * The running MIDlet, started again when a test has closed it
   ***************************************************************************/
  static synchronized RecordingElriVan midlet()
    {
    // After a test has chosen Exit, a different MIDlet or none is current, so a fresh one starts
    // and its start screen and start text are recorded again.
    if(midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
      {
      // Headless mode is set before MicroEmulator starts, so AWT opens no window.
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--rms", "memory", "--appclassloader",
                                  "system", RecordingElriVan.class.getName() });
      midlet = (RecordingElriVan)MIDletBridge.getCurrentMIDlet();
      // The start text is taken only after the console waits for a line, so it holds everything
      // printed at start-up.
      waitReady();
      startScreen = shown(Form.class);
      startPrinted = printed();
      }
    return(midlet);
    }

  /***************************************************************************
   * Wait until the BASIC thread reads a line from the console
   ***************************************************************************/
  static void waitReady()
    {
    long end = System.currentTimeMillis() + 10000;
    // editLine is non-null only while readLine waits, so this returns once the BASIC side has
    // finished what ran before and is blocked for input.
    while(midlet.mainCanvas.editLine == null)
      {
      if(System.currentTimeMillis() > end)
        throw new AssertionError("the console reads no line");
      sleep(10);
      }
    }

  static void sleep(long millis)
    {
    try { Thread.sleep(millis); } catch(InterruptedException e) { }
    }

  // What printText got since the last line was typed
  static String printed()
    {
    synchronized(RecordingElriVan.printed)
      {
      return(RecordingElriVan.printed.toString());
      }
    }

  /***************************************************************************
   * Type keys, type a line and Return, or do that and wait for what it prints
   ***************************************************************************/
  static void keys(String text)
    {
    for(int i = 0 ; i < text.length() ; i++)
      {
      // Each character's value is used as its key code, and its release follows at once so no bit
      // stays held in keyState; '\r' is 13, which ends the line.
      midlet.mainCanvas.keyPressed(text.charAt(i));
      midlet.mainCanvas.keyReleased(text.charAt(i));
      }
    }

  static void enter(String line)
    {
    midlet();
    waitReady();
    // printed is cleared under its lock just before typing, so printed() later holds only what
    // this line caused.
    synchronized(RecordingElriVan.printed)
      {
      RecordingElriVan.printed.setLength(0);
      }
    keys(line + "\r");
    }

  static String type(String line)
    {
    enter(line);
    // Waiting for the next read means the line has finished running before its output is taken.
    waitReady();
    return(printed());
    }

  /***************************************************************************
   * The commands a screen offers, and picking one once it is offered
   ***************************************************************************/
  static Vector commands(Displayable screen)
    {
    try
      {
      // getCommands is not public, so it is reached by reflection; any failure becomes an
      // AssertionError and fails the test.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      return((Vector)commands.invoke(screen));
      }
    catch(Exception e)
      {
      throw new AssertionError(e);
      }
    }

  static void pick(Displayable screen, String label)
    {
    long end = System.currentTimeMillis() + 10000;
    // The commands are fetched again on every pass, since a screen can gain one later, such as
    // Stop once a program runs.
    while(System.currentTimeMillis() < end)
      {
      Vector list = commands(screen);
      for(int i = 0 ; i < list.size() ; i++)
        {
        Command command = (Command)list.elementAt(i);
        if(command.getLabel().equals(label))
          {
          act(command, screen);
          return;
          }
        }
      sleep(10);
      }
    throw new AssertionError("no command " + label);
    }

  static void act(Command command, Displayable screen)
    {
    // Hands the command to the MIDlet through MicroEmulator's display access, as pressing that
    // soft key would.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen);
    }

  /***************************************************************************
   * Wait until the console shows again. MicroEmulator 2.0.4 updates the soft
   * key commands from its event thread without a lock, and its event thread
   * dies when the run loop changes the console's commands at the same time,
   * so a test lets that update end before a line ends.
   ***************************************************************************/
  static void back()
    {
    shown(MainCanvas.class);
    sleep(100);
    }

  /***************************************************************************
   * Wait for the display to show a screen of a type, and give it
   ***************************************************************************/
  static Displayable shown(Class type)
    {
    long end = System.currentTimeMillis() + 10000;
    // Unlike titled and choose this raises no error on timeout: it returns the current screen
    // anyway, and the caller's cast or assertion then fails.
    while(!type.isInstance(midlet.display.getCurrent()) &&
                                          System.currentTimeMillis() < end)
      sleep(10);
    return(midlet.display.getCurrent());
    }

  /***************************************************************************
   * Wait for the display to show a screen with this title, and give it
   ***************************************************************************/
  static Displayable titled(String title)
    {
    long end = System.currentTimeMillis() + 10000;
    while(System.currentTimeMillis() < end)
      {
      Displayable current = midlet.display.getCurrent();
      if(current != null && title.equals(current.getTitle()))
        return(current);
      sleep(10);
      }
    throw new AssertionError("no screen " + title);
    }

  /***************************************************************************
   * Select an entry of the list on the display, once it shows one that has it
   ***************************************************************************/
  static void choose(String entry)
    {
    long end = System.currentTimeMillis() + 10000;
    while(System.currentTimeMillis() < end)
      {
      Displayable current = midlet.display.getCurrent();
      if(current instanceof List)
        {
        List list = (List)current;
        for(int i = 0 ; i < list.size() ; i++)
          if(list.getString(i).equals(entry))
            {
            list.setSelectedIndex(i, true);
            act(List.SELECT_COMMAND, list);
            // After Yes on the exit list the MIDlet is no longer current, so there is no console
            // to wait for.
            if(MIDletBridge.getCurrentMIDlet() == midlet)
              back();
            return;
            }
        }
      sleep(10);
      }
    throw new AssertionError("no list with " + entry);
    }
  }
