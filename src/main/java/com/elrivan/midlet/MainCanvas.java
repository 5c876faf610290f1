/*
 * Keeps a console on a MIDP canvas: all text and drawing go into one off-screen image, and paint
 * only copies that image to the screen when the timer or refresh asks for it. print moves a pixel
 * cursor, wrapping at the right edge and scrolling the image up at the bottom. readLine blocks its
 * caller on lineLock while keyPressed, on the key event thread, appends to, deletes from or ends
 * the edited line and wakes it. Presses and releases also keep a bit mask of held game actions.
 */
package com.elrivan.midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
 * Console canvas: an off-screen image that BASIC prints and draws into
 ******************************************************************************/
public class MainCanvas extends Canvas
  {
  // Off-screen image, and the graphics that all printing and drawing use
  private Image image;
  Graphics graphics;

  // The font the console writes in
  Font font = Font.getDefaultFont();

  // One bit for each game action held down: UP 1, DOWN 2, LEFT 4, RIGHT 8,
  // FIRE 16, GAME_A 32, GAME_B 64, GAME_C 128, GAME_D 256
  int keyState = 0;

  // Console cursor, in pixels
  private int cursorX = 0;
  private int cursorY = 0;

  // The line being edited (null while no line is read), where it starts, and
  // the text once the line is ended
  StringBuffer editLine = null;
  private int editX = 0;
  private int editY = 0;
  private String endedLine = null;
  /**
   * Guards editLine, endedLine, editX and editY between the thread blocked in readLine and the key
   * event thread.
   */
  private Object lineLock = new Object();

  // Repaints the canvas while enabled
  private Timer timer = null;

  /***************************************************************************
   * Constructor
   ***************************************************************************/
  public MainCanvas()
    {
    // A white image the size of the canvas
    image = Image.createImage(getWidth(), getHeight());
    graphics = image.getGraphics();
    graphics.setFont(font);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(0x000000);
    }

  /***************************************************************************
   * Paint the off-screen image
   ***************************************************************************/
  protected void paint(Graphics g)
    {
    g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

  /***************************************************************************
   * Start and stop repainting about ten times a second
   ***************************************************************************/
  public synchronized void enableRepaint()
    {
    // A second enable while the timer runs is ignored, so there is at most one repaint task; both
    // methods lock the canvas, so enable and disable cannot interleave.
    if(timer == null)
      {
      timer = new Timer();
      timer.schedule(new TimerTask()
        {
        public void run()
          {
          repaint();
          }
        }, 100, 100);
      }
    }

  public synchronized void disableRepaint()
    {
    if(timer != null)
      {
      // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
      // enableRepaint builds a new one.
      timer.cancel();
      timer = null;
      }
    }

  /***************************************************************************
   * Repaint once, or repaint and wait for it
   ***************************************************************************/
  public void refresh()
    {
    repaint();
    }

  public void flush()
    {
    // repaint only queues a paint; serviceRepaints then blocks until it is done, so the screen
    // shows everything drawn so far once flush returns.
    repaint();
    serviceRepaints();
    }

  /***************************************************************************
   * Print text at the cursor in black on white, wrapping and scrolling
   ***************************************************************************/
  public void print(String text)
    {
    int color = graphics.getColor();
    int height = font.getHeight();
    for(int i = 0 ; i < text.length() ; i++)
      {
      char c = text.charAt(i);
      int width = font.charWidth(c);
      // A newline, or a character that would cross the right edge, starts a new line; on a 176
      // wide image a 6 pixel character at x 172 gives 172+6 = 178 > 176, so it is drawn at x 0 one
      // row down.
      if(c == '\n' || cursorX + width > image.getWidth())
        newLine();
      if(c != '\n')
        {
        graphics.setColor(0xffffff);
        graphics.fillRect(cursorX, cursorY, width, height);
        graphics.setColor(0x000000);
        graphics.drawChar(c, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
        cursorX += width;
        }
      }
    graphics.setColor(color);
    }

  /***************************************************************************
   * Move the cursor to the next line, scrolling up past the bottom
   ***************************************************************************/
  private void newLine()
    {
    int height = font.getHeight();
    cursorX = 0;
    cursorY += height;
    // Scrolls when the next row would not fit whole: with height 12 on a 208 high image, y 192
    // becomes 204 and 204+12 = 216 > 208, so the picture moves up 12 and y returns to 192.
    if(cursorY + height > image.getHeight())
      {
      // MIDP 1.0 has no copyArea, so the image is drawn up from a copy of it
      graphics.drawImage(Image.createImage(image), 0, -height,
                                              Graphics.TOP | Graphics.LEFT);
      // editY moves with the picture, so the start of a line being edited still matches its pixels
      // when deleteChar reprints it.
      cursorY -= height;
      editY -= height;
      graphics.setColor(0xffffff);
      graphics.fillRect(0, cursorY, image.getWidth(),
                                              image.getHeight() - cursorY);
      }
    }

  /***************************************************************************
   * Print the prompt and block until a line is typed
   ***************************************************************************/
  public String readLine(String prompt, String defaultText)
    {
    String line;
    print(prompt);
    synchronized(lineLock)
      {
      editX = cursorX;
      editY = cursorY;
      endedLine = null;
      editLine = new StringBuffer();
      // Default text goes in through addChar, so it is echoed and can be deleted like typed keys;
      // the monitor is reentrant, so addChar's own lock on lineLock does not block here.
      if(defaultText != null)
        for(int i = 0 ; i < defaultText.length() ; i++)
          addChar(defaultText.charAt(i));
      refresh();

      // keyPressed ends the line
      while(endedLine == null)
        try { lineLock.wait(); } catch(InterruptedException e) { }
      // Reached only after keyPressed has set endedLine and notified; the wait releases lineLock
      // meanwhile, and the loop waits again after an interrupt or a wake-up with no line.
      line = endedLine;
      }
    print("\n");
    refresh();
    return(line);
    }

  /***************************************************************************
   * Add a character to the line being edited
   ***************************************************************************/
  public void addChar(char c)
    {
    synchronized(lineLock)
      {
      // With no line being read the character is dropped, so keys pressed while a program runs are
      // neither echoed nor queued.
      if(editLine != null)
        {
        editLine.append(c);
        print(String.valueOf(c));
        refresh();
        }
      }
    }

  /***************************************************************************
   * Take the last character off the line being edited and wipe its cell
   ***************************************************************************/
  private void deleteChar()
    {
    // Called only from keyPressed, inside lineLock with editLine set; on an empty line last is -1
    // and nothing changes.
    int last = editLine.length() - 1;
    if(last >= 0)
      {
      char c = editLine.charAt(last);
      editLine.setLength(last);

      // Printing the rest again puts the cursor where c was drawn
      cursorX = editX;
      cursorY = editY;
      print(editLine.toString());
      int width = font.charWidth(c);
      int x = cursorX;
      int y = cursorY;
      // If c did not fit after the reprinted text, print had wrapped it to the start of the next
      // row, so that cell is wiped; at x 172 with width 6 on a 176 wide image it is x 0, one font
      // height lower.
      if(x + width > image.getWidth())
        {
        x = 0;
        y += font.getHeight();
        }
      int color = graphics.getColor();
      graphics.setColor(0xffffff);
      graphics.fillRect(x, y, width, font.getHeight());
      graphics.setColor(color);
      refresh();
      }
    }

  /***************************************************************************
   * Key handling: the game action bits, and editing the line being read
   ***************************************************************************/
  protected void keyPressed(int keyCode)
    {
    int action = getGameAction(keyCode);
    // keyState is updated for every key, whether or not a line is being read; a key with no game
    // action adds 0 and leaves it unchanged.
    keyState |= actionBit(action);
    synchronized(lineLock)
      {
      if(editLine != null)
        {
        // Codes of 32 and up are typed as that character, and this test comes first, so a key the
        // device also maps to FIRE still types if its code is 32 or more; 8 and -8 delete the last
        // character.
        if(keyCode >= 32)
          addChar((char)keyCode);
        else if(keyCode == -8 || keyCode == 8)
          deleteChar();
        else if(keyCode == 10 || keyCode == 13 ||
                                          (keyCode < 0 && action == FIRE))
          {
          // Return (10 or 13), or a negative key whose action is FIRE, ends the line: the text
          // goes to readLine, editLine becomes null so later keys are not typed, and notify wakes
          // the waiting reader.
          endedLine = editLine.toString();
          editLine = null;
          lineLock.notify();
          }
        }
      }
    }

  // A key held down repeats. MicroEmulator also sends an upper case letter
  // typed again on the PC keyboard as a repeat.
  protected void keyRepeated(int keyCode)
    {
    keyPressed(keyCode);
    }

  protected void keyReleased(int keyCode)
    {
    // Clears only this key's action bit, so other keys still held keep theirs.
    keyState &= ~actionBit(getGameAction(keyCode));
    }

  private int actionBit(int action)
    {
    switch(action)
      {
      case UP:
        return(1);
      case DOWN:
        return(2);
      case LEFT:
        return(4);
      case RIGHT:
        return(8);
      case FIRE:
        return(16);
      case GAME_A:
        return(32);
      case GAME_B:
        return(64);
      case GAME_C:
        return(128);
      case GAME_D:
        return(256);
      default:
        return(0);
      }
    }

  /***************************************************************************
   * Print at a text cell: column times the width of "M", row times the
   * font height
   ***************************************************************************/
  public void printAt(String text, int column, int row)
    {
    // A cell is as wide as 'M': with 'M' 8 pixels wide and a font height of 12, column 3 row 2 is
    // x 24, y 24. The console cursor itself moves, so later printing continues after this text.
    cursorX = column * font.charWidth('M');
    cursorY = row * font.getHeight();
    print(text);
    }

  /***************************************************************************
   * Draw a message in the current colour, broken at spaces to fit the box
   ***************************************************************************/
  public void drawTextBox(String message, int x, int y, int width, int height)
    {
    graphics.setClip(x, y, width, height);
    String line = "";
    int start = 0;
    // Testing start <= length lets a message ending in a space, or an empty one, still take one
    // last empty word; the loop ends once start passes the end by one.
    while(start <= message.length())
      {
      int end = message.indexOf(' ', start);
      if(end < 0)
        end = message.length();
      String word = message.substring(start, end);
      String joined = (line.length() == 0) ? word : line + " " + word;
      // A line is drawn once adding the next word would make it too wide; if "ab cd" fits and "ab
      // cd ef" does not, "ab cd" is drawn and "ef" starts the next row. A first word is never
      // split, even when wider than the box.
      if(line.length() > 0 && font.stringWidth(joined) > width)
        {
        graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight();
        line = word;
        }
      else
        line = joined;
      start = end + 1;
      }
    graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, image.getWidth(), image.getHeight());
    }

  /***************************************************************************
   * Show a titled message in a framed box across the middle of the screen
   ***************************************************************************/
  public void showMessage(String title, String message)
    {
    int color = graphics.getColor();
    int height = font.getHeight();
    // The box is 4 pixels in from each side and four font lines plus 4 high, centred; on a 176 by
    // 208 image with height 12 it is 168 by 52 at y 78, leaving 52-12-4 = 36 pixels, three lines,
    // for the message.
    int boxWidth = image.getWidth() - 8;
    int boxHeight = height * 4 + 4;
    int x = 4;
    int y = (image.getHeight() - boxHeight) / 2;
    graphics.setColor(0xffffff);
    graphics.fillRect(x, y, boxWidth, boxHeight);
    graphics.setColor(0x000000);
    graphics.drawRect(x, y, boxWidth, boxHeight);
    graphics.drawString(title, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    drawTextBox(message, x + 2, y + 2 + height, boxWidth - 4,
                                                          boxHeight - height - 4);
    graphics.setColor(color);
    }

  /***************************************************************************
   * Copy a region of the image to x2, y2
   ***************************************************************************/
  public void paintRegion(int x1, int y1, int width, int height, int x2, int y2)
    {
    // MIDP 1.0 has no copyArea: draw a copy of the image, clipped to the target
    graphics.setClip(x2, y2, width, height);
    // The image cannot be drawn onto itself, so a copy is drawn shifted by x2-x1, y2-y1, putting
    // the pixel at x1, y1 on x2, y2; from 10, 0 to 30, 40 the copy lands at 20, 40 and the clip
    // keeps only the target block.
    graphics.drawImage(Image.createImage(image), x2 - x1, y2 - y1,
                                              Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, image.getWidth(), image.getHeight());
    }

  /***************************************************************************
   * Find text in text
   ***************************************************************************/
  public int searchText(String text, String find)
    {
    // The index of the first match, or -1 when find does not occur.
    return(text.indexOf(find));
    }
  }
