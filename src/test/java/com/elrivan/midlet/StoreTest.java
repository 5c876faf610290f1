/*
 * Checks storage through BASIC: SAVE, the Load menu, DIR and DEL; numbered channels that write and
 * read values in a named store; their error codes; and BYE ending the MIDlet.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*******************************************************************************
 * Programs and data in the record store, and the file channels
 ******************************************************************************/
public class StoreTest extends Console
  {
  // The entries of the Load menu
  private String loadEntries()
    {
    midlet();
    waitReady();
    pick(midlet.mainCanvas, "Load");
    List list = (List)titled("Load");
    // Each entry ends in a newline, so a check for demo followed by a newline matches a whole
    // entry, not a longer name.
    String entries = "";
    for(int i = 0 ; i < list.size() ; i++)
      entries += list.getString(i) + "\n";
    pick(list, "Back");
    back();
    return(entries);
    }

  @Test
  public void savesListsLoadsAndDeletesPrograms()
    {
    type("NEW");
    type("10 PRINT \"saved\"");
    type("SAVE \"demo\"");
    type("NEW");
    assertEquals("", type("LIST"));
    pick(midlet.mainCanvas, "Load");
    choose("demo");
    assertEquals("10 PRINT \"saved\"\n", type("LIST"));
    // A name starting with a dot is created through a channel, and DIR and the Load menu must both
    // leave it out.
    type("OPEN #1,\".hidden\",OUTPUT: PUT #1,1: CLOSE #1");
    String dir = type("DIR");
    assertTrue(dir, dir.contains("demo\n"));
    assertFalse(dir, dir.contains(".hidden"));
    assertFalse(loadEntries().contains(".hidden"));
    type("DEL \"demo\"");
    assertFalse(type("DIR").contains("demo\n"));
    assertFalse(loadEntries().contains("demo\n"));
    }

  @Test
  public void channelsWriteAndReadRecords()
    {
    // POINT #1,2 moves the channel back so the next PUT writes 9 over an earlier value, which
    // reads back as 9 after pointing at 2 again.
    type("OPEN #1,\"data\",OUTPUT: PUT #1,42: PUT #1,\"text\": PUTBYTE #1,7: POINT #1,2: PUT #1,9: CLOSE #1");
    assertEquals("42 text 7 1\n", type("OPEN #1,\"data\",INPUT: GET #1,A: GET #1,A$: GETBYTE #1,B: NOTE #1,N: PRINT A,A$,B,N"));
    assertEquals("9 2\n", type("POINT #1,2: GET #1,C: NOTE #1,N: CLOSE #1: PRINT C,N"));
    // Pointing past the written values, or reading from a channel opened for output, fails as an
    // I/O error.
    assertEquals("Error 4101: I/O Error\n", type("OPEN #1,\"data\",INPUT: GET #1,A: POINT #1,5: GET #1,A$"));
    assertEquals("Error 4101: I/O Error\n", type("OPEN #2,\"new\",OUTPUT: GET #2,A"));
    assertEquals("Error 4101: I/O Error\n", type("PUT #2,1: GET #2,A"));
    type("NEW");
    }

  @Test
  public void channelErrors()
    {
    assertEquals("Error 4100: \"nothing\" not found\n", type("OPEN #1,\"nothing\",INPUT"));
    assertFalse(type("DIR").contains("nothing"));
    assertEquals("Error 4096: Invalid channel\n", type("OPEN #10,\"x\",OUTPUT"));
    assertEquals("Error 4099: Channel not open\n", type("PUT #3,1"));
    type("NEW");
    type("10 OPEN #2,\"f\",OUTPUT: PUT #2,5");
    type("RUN");
    // This open succeeds, so channel 2 was freed when the run ended; it then stays open, so a
    // second OPEN fails and the GET past its one value reaches end of file.
    assertEquals("5\n", type("OPEN #2,\"f\",INPUT: GET #2,F: PRINT F"));
    assertEquals("Error 4098: Channel 2 already in use\n", type("OPEN #2,\"f\",INPUT"));
    assertEquals("Error 4101: java.io.EOFException\n", type("GET #2,F"));
    type("NEW");
    // NEW closed channel 2, so this open prints nothing.
    assertEquals("", type("OPEN #2,\"f\",INPUT: CLOSE #2"));
    }

  @Test
  public void byeClosesTheMIDlet()
    {
    RecordingElriVan running = midlet();
    type("BYE");
    assertNotSame(running, MIDletBridge.getCurrentMIDlet());
    }
  }
