/*
 * Tests the interpreter end to end by typing BASIC lines into the console and comparing the
 * printed text. Every test shares one running MIDlet, so program tests begin with NEW;
 * exitAsksFirst ends the MIDlet and the next call to midlet() starts another.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*******************************************************************************
 * The console: typed lines, the program store, errors, Stop, INPUT and menus
 ******************************************************************************/
public class ConsoleTest extends Console
  {
  @Test
  public void startsInTrialWithAboutForm()
    {
    midlet();
    assertEquals("Mobile BASIC 1.2 (Trial)", startScreen.getTitle());
    assertTrue(startPrinted.startsWith("Mobile BASIC 1.2 (Trial)"));
    pick(startScreen, "Back");
    back();
    assertSame(midlet.mainCanvas, midlet.display.getCurrent());
    }

  @Test
  public void resumeKeepsOneRunLoop() throws Exception
    {
    midlet();
    waitReady();
    RecordingElriVan.printed.setLength(0);
    // Pausing and starting again must not start a second loop reading the console: nothing is
    // printed, and one typed line gets one answer.
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    MIDletBridge.getMIDletAccess(midlet).startApp();
    sleep(300);
    assertEquals("", printed());
    assertEquals("1\n", type("PRINT 1"));
    }

  @Test
  public void runsTypedLine()
    {
    // Multiplication binds first: 3*4 = 12, plus 2 gives 14.
    assertEquals("14\n", type("PRINT 2+3*4"));
    }

  @Test
  public void storesRunsListsAndDeletesLines()
    {
    type("NEW");
    type("10 FOR I=1 TO 3");
    type("20 PRINT I;");
    type("30 NEXT");
    assertEquals("123", type("RUN"));
    assertEquals("10 FOR I=1 TO 3\n20 PRINT I;\n30 NEXT\n", type("LIST"));
    // A line number alone deletes that line; a lower case line is listed in upper case outside its
    // quotes, and LIST 5, 20 shows the lines from 5 to 20.
    type("20");
    type("10 print \"Mixed\";x");
    assertEquals("10 PRINT \"Mixed\";X\n", type("LIST 5, 20"));
    assertEquals("30 NEXT\n", type("LIST 30"));
    }

  @Test
  public void errorsNameTheProgramLine()
    {
    type("NEW");
    type("10 GOTO 99");
    assertEquals("Error 3: Line not found in line 10\n", type("RUN"));
    assertEquals("Error 3: Line not found\n", type("GOTO 99"));
    assertEquals("Error 6: Invalid argument\n", type("65536 PRINT"));
    }

  @Test
  public void stopBreaksRunningProgram()
    {
    type("NEW");
    type("10 GOTO 10");
    enter("RUN");
    // enter does not wait for the next prompt, so the loop is still running when Stop is picked;
    // Break names the line it stopped in.
    sleep(300);
    pick(midlet.mainCanvas, "Stop");
    waitReady();
    assertEquals("Error 9: Break in line 10\n", printed());
    assertEquals("1\n", type("PRINT 1"));
    }

  @Test
  public void inputReadsTypedText()
    {
    type("INPUT \"Name\",N$");
    type("Bob");
    assertEquals("Bob\n", type("PRINT N$"));
    type("INPUT \"Age\",\"42\",A");
    // The second INPUT string appears in the edit line as if typed, and an empty Return accepts
    // it: 42+1 = 43.
    assertEquals("42", midlet.mainCanvas.editLine.toString());
    type("");
    assertEquals("43\n", type("PRINT A+1"));
    type("INPUT A");
    assertEquals("Error 2: Type mismatch\n", type("many"));
    }

  @Test
  public void keysEditTheLine()
    {
    MainCanvas canvas = midlet().mainCanvas;
    waitReady();
    RecordingElriVan.printed.setLength(0);
    keys("PRINT 12");
    // Traced: "PRINT 12", a repeated 3 gives "PRINT 123", -8 and 8 each delete one character to
    // reach "PRINT 1", then 5 gives "PRINT 15".
    canvas.keyRepeated('3');
    canvas.keyPressed(-8);
    canvas.keyPressed(8);
    keys("5");
    assertEquals("PRINT 15", canvas.editLine.toString());
    // FIRE ends the line only if the emulator's code for it is negative, 10 or 13, as keyPressed
    // requires.
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
    waitReady();
    assertEquals("15\n", printed());
    }

  @Test
  public void menusTypeTheirWords()
    {
    midlet();
    waitReady();
    pick(midlet.mainCanvas, "Commands");
    choose("PRINT");
    // Menu words arrive with no trailing space, so the test types the spaces; ABS(-6) AND 3 is 6
    // AND 3 = 2.
    keys(" ");
    pick(midlet.mainCanvas, "Functions");
    choose("ABS");
    keys("(-6) ");
    pick(midlet.mainCanvas, "Keywords");
    choose("AND");
    assertEquals("PRINT ABS(-6) AND", midlet.mainCanvas.editLine.toString());
    assertEquals("2\n", type(" 3"));
    }

  @Test
  public void exitAsksFirst()
    {
    midlet();
    pick(midlet.mainCanvas, "Exit");
    List ask = (List)shown(List.class);
    assertEquals("Exit BASIC?", ask.getTitle());
    assertEquals(0, ask.getSelectedIndex());
    choose("No");
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    pick(midlet.mainCanvas, "Exit");
    choose("Yes");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

  @Test
  public void expressionRules()
    {
    assertEquals("ab 1 0 1 0\n", type("PRINT \"a\"+\"b\", \"A\"<\"B\", 2<=1, 1<>2, 2>=3"));
    // -3 MOD 2 keeps the dividend's sign, giving -1; NOT 0 is -1; bitwise 6 AND 3 = 2 and 4 OR 1 =
    // 5; -(1+2)*2-1 = -7.
    assertEquals("-1 -1 2 5 -7\n", type("PRINT -3 MOD 2, NOT 0, 6 AND 3, 4 OR 1, -(1+2)*2-1"));
    assertEquals("Error 2: Type mismatch\n", type("PRINT \"a\"+1"));
    assertEquals("Error 7: Division by zero\n", type("PRINT 1/0"));
    assertEquals("Error 1: Syntax error\n", type("PRINT (1"));
    }

  @Test
  public void variablesAndArrays()
    {
    type("NEW");
    assertEquals("0[]\n", type("PRINT Q;\"[\";Q$;\"]\""));
    // DIM A(3) makes index 3 valid and A(4) out of range; an array never dimensioned is out of
    // range as well.
    assertEquals("7 0 x\n", type("DIM A(3): A(2)=7: DIM B$(1): B$(1)=\"x\": PRINT A(2), A(3), B$(1)"));
    assertEquals("Error 8: Index out of range\n", type("PRINT A(4)"));
    assertEquals("Error 8: Index out of range\n", type("C(0)=1"));
    assertEquals("Error 2: Type mismatch\n", type("A$=1"));
    assertEquals("Error 2: Type mismatch\n", type("A=\"1\""));
    }

  @Test
  public void controlFlow()
    {
    type("NEW");
    type("10 GOSUB 100: PRINT \"back\"");
    type("20 IF 1 THEN 40");
    type("30 PRINT \"skipped\"");
    type("40 IF 0 THEN PRINT \"no\": PRINT \"no\"");
    type("50 FOR I=10 TO 1 STEP -4: PRINT I;: NEXT I");
    type("60 END: PRINT \"after\"");
    type("100 PRINT \"sub\": RETURN");
    assertEquals("sub\nback\n1062", type("RUN"));
    assertEquals("Error 4: RETURN without GOSUB\n", type("RETURN"));
    assertEquals("Error 5: NEXT without FOR\n", type("NEXT"));
    }

  @Test
  public void functions()
    {
    // MID$ counts from 0 and cuts the length at the end: "hello" from 1 for 3 is "ell", from 3 for
    // 9 is "lo"; VAL skips a leading space, stops at a letter, and gives 0 with no digits.
    assertEquals("4 3 ell lo 12 42 0\n",
      type("PRINT ABS(-4), LEN(\"abc\"), MID$(\"hello\",1,3), MID$(\"hello\",3,9), STR$(12), VAL(\" 42x\"), VAL(\"x\")"));
    assertEquals("1\n", type("R=RND(3): PRINT R>=0 AND R<3"));
    assertEquals("Error 6: Invalid argument\n", type("PRINT RND(0)"));
    assertEquals("Error 8: Index out of range\n", type("PRINT MID$(\"ab\",3,1)"));
    }
  }
