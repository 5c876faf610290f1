/*
 * Checks BASIC's drawing, screen facts, key, clock and form statements by typing programs into the
 * console. Each check reads either the text a command prints or the pixels of the main canvas. To
 * get those pixels, the canvas is painted into an offscreen image and read back. Between steps, a
 * running program is stopped and the console is awaited before more is typed.
 */
package com.elrivan.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/*******************************************************************************
 * BASIC's drawing, screen facts, keys, clock and input forms
 ******************************************************************************/
public class ScreenTest extends Console
  {
  // What the canvas shows, as 0xRRGGBB pixels
  private int[] screen()
    {
    // Paints the canvas into a mutable image of its own size and copies it out row by row, each
    // row one width long, so x, y sits at y times width plus x.
    MainCanvas canvas = midlet.mainCanvas;
    Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(shot.getGraphics());
    int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
    shot.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return(pixels);
    }

  private int pixel(int[] pixels, int x, int y)
    {
    // The mask drops the alpha byte; on a canvas 176 wide, point 20, 20 is index 3540.
    return(pixels[y * midlet.mainCanvas.getWidth() + x] & 0xffffff);
    }

  // How many pixels of a region are not white
  private int inked(int[] pixels, int x, int y, int width, int height)
    {
    int count = 0;
    for(int i = x ; i < x + width ; i++)
      for(int j = y ; j < y + height ; j++)
        if(pixel(pixels, i, j) != 0xffffff)
          count++;
    return(count);
    }

  // Run a program that draws, then loops, and give what the screen shows
  private int[] draw(String statements)
    {
    type("NEW");
    type("10 CLS: " + statements);
    type("20 GOTO 20");
    enter("RUN");
    // The 300 ms pause gives the program time to draw before the capture; waiting after Stop keeps
    // the next typed line from reaching a running program.
    sleep(300);
    int[] pixels = screen();
    pick(midlet.mainCanvas, "Stop");
    waitReady();
    return(pixels);
    }

  @Test
  public void drawsShapesWhileProgramRuns()
    {
    int[] pixels = draw("COLOR 255,0,0: FILLRECT 10,10,50,30: BLIT 10,10,50,30,100,100: RECT 0,60,20,20: "
      + "COLOR 0,0,255: FILLARC 60,140,30,30,0,360: FILLROUNDRECT 130,10,30,30,8,8: "
      + "COLOR 0,255,0: LINE 0,170,170,170: ARC 100,50,20,20,0,360: ROUNDRECT 140,50,20,20,4,4");
    // FILLRECT at 10,10, size 50,30, covers 20,20; BLIT copies that area to 100,100, so 110,110 is
    // red and 95,95, outside both areas, stays white.
    assertEquals(0xff0000, pixel(pixels, 20, 20));
    assertEquals(0xff0000, pixel(pixels, 110, 110));
    assertEquals(0xffffff, pixel(pixels, 95, 95));
    // RECT draws only an outline, so its left edge at x 0 is red and its inside at x 10 is white.
    assertEquals(0xff0000, pixel(pixels, 0, 70));
    assertEquals(0xffffff, pixel(pixels, 10, 70));
    // 75,155 is the centre of the filled circle at 60,140 of size 30, and 145,25 is the centre of
    // the filled rounded rectangle.
    assertEquals(0x0000ff, pixel(pixels, 75, 155));
    assertEquals(0x0000ff, pixel(pixels, 145, 25));
    assertEquals(0x00ff00, pixel(pixels, 50, 170));
    // The outlined arc and rounded rectangle ink their 21-pixel boxes, which take in the far edge
    // at offset 20, yet leave their centres white.
    assertTrue(inked(pixels, 100, 50, 21, 21) > 0 && pixel(pixels, 110, 60) == 0xffffff);
    assertTrue(inked(pixels, 140, 50, 21, 21) > 0 && pixel(pixels, 150, 60) == 0xffffff);
    }

  @Test
  public void drawsTextWhileProgramRuns()
    {
    MainCanvas canvas = midlet().mainCanvas;
    int cellWidth = canvas.font.charWidth('M');
    int height = canvas.font.getHeight();
    int[] pixels = draw("DRAWSTRING \"Hi\",5,120: PRINTAT \"X\",3,2");
    // PRINTAT places text by character cell: column 3, row 2 is 3 widths of M across and 2 font
    // heights down, so the two rows above stay blank after CLS.
    assertEquals(0, inked(pixels, 0, 0, 176, 2 * height));
    assertTrue(inked(pixels, 5, 120, 20, height) > 0);
    assertTrue(inked(pixels, 3 * cellWidth, 2 * height, cellWidth, height) > 0);
    pixels = draw("TEXTBOX \"one two three four\",5,5,60,60");
    // TEXTBOX wraps within its 60-pixel width, so a second line is inked with nothing to its
    // right; with a height of 5, nothing is drawn below y 10.
    assertTrue(inked(pixels, 5, 5 + height, 60, height) > 0);
    assertEquals(0, inked(pixels, 66, 0, 110, 70));
    pixels = draw("TEXTBOX \"one two three four\",5,5,60,5");
    assertEquals(0, inked(pixels, 0, 10, 176, 60));
    pixels = draw("MESSAGE \"Title\",\"Text\"");
    // The message box is centred in height: a 208-pixel canvas with a 15-pixel font gives (208 -
    // 60 - 4) / 2 = 72; the border is black at x 4, with title and text one font height apart.
    int top = (canvas.getHeight() - height * 4 - 4) / 2;
    assertEquals(0x000000, pixel(pixels, 4, top));
    assertTrue(inked(pixels, 6, top + 2, 60, height) > 0);
    assertTrue(inked(pixels, 6, top + 2 + height, 60, height) > 0);
    }

  @Test
  public void screenFactsAndText()
    {
    MainCanvas canvas = midlet().mainCanvas;
    assertEquals(canvas.getWidth() + "," + canvas.getHeight() + "\n",
                 type("PRINT SCREENWIDTH;\",\";SCREENHEIGHT"));
    assertEquals((midlet.display.isColor() ? 1 : 0) + " " + midlet.display.numColors() + "\n",
                 type("PRINT ISCOLOR, NUMCOLORS"));
    assertEquals(canvas.font.stringWidth("MW") + " " + canvas.font.getHeight() + "\n",
                 type("PRINT STRINGWIDTH(\"MW\"), STRINGHEIGHT(\"MW\")"));
    // INSTR counts from 0, giving 2 for ll in hello and -1 when the text is absent.
    assertEquals("2 -1\n", type("PRINT INSTR(\"hello\",\"ll\"), INSTR(\"a\",\"z\")"));
    }

  @Test
  public void keyFunctionsShowKeysHeld()
    {
    MainCanvas canvas = midlet().mainCanvas;
    canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
    canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
    // While held, UP reads 1 and RIGHT 8, and both read 0 once released.
    assertEquals("1 0 0 8 0\n", type("PRINT UP, DOWN, LEFT, RIGHT, FIRE"));
    canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
    canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
    assertEquals("0 0\n", type("PRINT UP, RIGHT"));
    }

  @Test
  public void clockGivesDateParts()
    {
    Calendar now = Calendar.getInstance();
    // Semicolons print no separator and MONTH counts from 1, unlike Calendar; the comparison D=E
    // prints 1.
    assertEquals("" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH) + " 1\n",
                 type("D=NOW: E=D: PRINT YEAR(D);MONTH(D);DAY(D), D=E"));
    String printed = type("PRINT HOUR(D), MINUTE(D), SECOND(D), MILLISECOND(D)");
    assertTrue(printed, printed.startsWith(now.get(Calendar.HOUR_OF_DAY) + " " + now.get(Calendar.MINUTE) + " "));
    assertEquals("Error 2: Type mismatch\n", type("PRINT YEAR(5)"));
    }

  // Run a program that opens a form titled T, then loops, and give the form
  private Form open(String statement)
    {
    type("NEW");
    type("10 " + statement);
    type("20 GOTO 20");
    enter("RUN");
    Form form = (Form)titled("T");
    sleep(100);
    return(form);
    }

  // Answer the form, and stop the program once the console shows again
  private void answer(Form form, String command)
    {
    pick(form, command);
    back();
    pick(midlet.mainCanvas, "Stop");
    waitReady();
    }

  @Test
  public void formsReturnTheirValues()
    {
    midlet();
    Form form = open("A$=EDITFORM$(\"T\",\"OK\",\"Back\",\"Name\",\"\",10,0)");
    ((TextField)form.get(0)).setString("Ann");
    answer(form, "OK");
    assertEquals("Ann\n", type("PRINT A$"));
    answer(open("A$=EDITFORM$(\"T\",\"OK\",\"Back\",\"Name\",\"x\",10,0)"), "Back");
    // Back gives an empty string even though the field started as x.
    assertEquals("[]\n", type("PRINT \"[\";A$;\"]\""));

    form = open("D=DATEFORM(\"T\",\"OK\",\"Back\",\"When\",0,1)");
    Calendar when = Calendar.getInstance();
    // Calendar months count from 0, so 1 is February, and the expected 2024229 shows MONTH giving
    // 2.
    when.set(2024, 1, 29);
    ((DateField)form.get(0)).setDate(when.getTime());
    answer(form, "OK");
    assertEquals("2024229\n", type("PRINT YEAR(D);MONTH(D);DAY(D)"));
    answer(open("D=DATEFORM(\"T\",\"OK\",\"Back\",\"When\",NOW,1)"), "Back");
    assertEquals("0\n", type("PRINT D"));

    form = open("DIM C$(2): C$(0)=\"a\": C$(1)=\"b\": C$(2)=\"c\": C=CHOICEFORM(\"T\",\"OK\",\"Back\",\"Pick\",C$,0)");
    // DIM C$(2) gives indices 0 to 2, so the choice group holds 3 entries, and CHOICEFORM returns
    // the index that was chosen.
    assertEquals(3, ((ChoiceGroup)form.get(0)).size());
    ((ChoiceGroup)form.get(0)).setSelectedIndex(2, true);
    answer(form, "OK");
    assertEquals("2\n", type("PRINT C"));

    form = open("G=GAUGEFORM(\"T\",\"OK\",\"Back\",\"Level\",10,3,1)");
    ((Gauge)form.get(0)).setValue(7);
    answer(form, "OK");
    assertEquals("7\n", type("PRINT G"));

    answer(open("M=MESSAGEFORM(\"T\",\"OK\",\"Back\",\"Note\",\"Text\")"), "Back");
    assertEquals("-1\n", type("PRINT M"));
    }

  @Test
  public void formRulesAndErrors()
    {
    midlet();
    Form form = open("A$=EDITFORM$(\"T\",\"OK\",\"\",\"L\",\"\",10,0)");
    // An empty back label leaves the form with its OK command alone.
    assertEquals(1, commands(form).size());
    answer(form, "OK");
    assertEquals("Error 6: type must be 0..5\n", type("A$=EDITFORM$(\"T\",\"OK\",\"\",\"L\",\"\",10,9)"));
    assertEquals("Error 8: Index out of range\n", type("C=CHOICEFORM(\"T\",\"OK\",\"\",\"L\",NOPE$,0)"));
    assertEquals("Error 6: Maximum value must be >0\n", type("G=GAUGEFORM(\"T\",\"OK\",\"\",\"L\",0,0,1)"));
    }
  }
