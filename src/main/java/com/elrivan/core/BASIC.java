/*
 * A line-oriented BASIC interpreter that keeps one program and its variables in static fields
 * shared by every call. A typed line enters through executeLine, which either stores or deletes a
 * numbered line or hands the text to execute. execute runs statements one at a time and moves
 * through the program's lines until END, an error or the last line. Statements parse their own
 * operands through the expression chain expression, relation, additive, term, unary and primary,
 * each calling the next and sharing the scan position pos over text. Values are Integer, String or
 * Date, and every screen, store, input or clock operation goes through the BASICHost passed to the
 * constructor.
 */
package com.elrivan.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/*******************************************************************************
 * Mobile BASIC interpreter: the program store, variables, expressions and
 * statements. Everything outside the program's own values goes through the host.
 ******************************************************************************/
public class BASIC
  {
  // Messages of BASIC's own error codes, indexed by code
  private static final String[] MESSAGES = { "", "Syntax error",
      "Type mismatch", "Line not found", "RETURN without GOSUB",
      "NEXT without FOR", "Invalid argument", "Division by zero",
      "Index out of range", "Break" };
  /**
   * The shared zero returned for unset numeric variables, empty VAL results and cancelled
   * DATEFORMs, and compared against DATEFORM's initial-date argument.
   */
  private static final Integer ZERO = new Integer(0);

  // The application that prints, draws and stores for BASIC
  private static BASICHost host;

  // Program lines in line number order: numbers (Integer) and upper case text
  private static Vector lineNumbers = new Vector();
  /**
   * Always the same length as lineNumbers: element i of each describes the same line, and both
   * stay sorted by number because storeLine inserts in place.
   */
  private static Vector lineTexts = new Vector();

  // Variables and arrays (Object[]) by name
  private static Hashtable variables = new Hashtable();
  /**
   * Maps a name to an Object[] made by DIM, separate from variables, so A and A(3) name different
   * things.
   */
  private static Hashtable arrays = new Hashtable();

  // GOSUB return points and FOR loops as {line index, position} and
  // {limit, step, line index, position}, innermost last
  private static Vector gosubStack = new Vector();
  /**
   * Kept parallel to forStack: entry i is the loop variable whose frame is forStack element i.
   */
  private static Vector forNames = new Vector();
  private static Vector forStack = new Vector();

  // Set by stop() from another thread, and read before each statement
  private static volatile boolean stopRequested = false;

  // The line running: its index in the program (-1 for the typed line), its
  // text and the position reached in it
  private static int lineIndex = -1;
  /**
   * The typed line being run, which jump uses whenever it is given index -1, including on a RETURN
   * to a GOSUB made from the typed line.
   */
  private static String immediateText;
  private static String text;
  /**
   * Index into text of the next character to scan; every scanning helper starts by skipping spaces
   * from here.
   */
  private static int pos;

  // END was met, or the program was closed or cleared
  private static boolean ended;

  // RUN was met, so all channels close when the line ends
  private static boolean programRan;

  // The variable that parseTarget read, and its array index if any
  private static String targetName;
  private static boolean targetElement;
  /**
   * Filled in by parseTarget and read by setTarget, so each statement must call setTarget before
   * anything else calls parseTarget.
   */
  private static int targetIndex;

  /**
   * One generator for the whole session, used only by RND.
   */
  private static Random random = new Random();

  /***************************************************************************
   * Constructor
   ***************************************************************************/
  public BASIC(BASICHost host)
    {
    // The host is static, so this constructor must run before any line is executed, and a second
    // instance replaces the host for all callers.
    BASIC.host = host;
    }

  /***************************************************************************
   * Clear the stop flag before the READY loop
   ***************************************************************************/
  public static void start()
    {
    // Clears a request made while no program ran, which would otherwise raise Break on the very
    // next statement.
    stopRequested = false;
    }

  /***************************************************************************
   * Ask a running program to stop before its next statement
   ***************************************************************************/
  public static void stop()
    {
    // Only sets the volatile flag; execute raises Break when it next checks it, before starting a
    // statement, so a statement already waiting in the host finishes first.
    stopRequested = true;
    }

  /***************************************************************************
   * Store, delete or run a line of text
   ***************************************************************************/
  public static void executeLine(String line)
    {
    // Marks no program line as current, so an error while storing a line prints no line number.
    lineIndex = -1;
    try
      {
      // Upper-cased before anything else, so keywords, names and the A..Z checks in isLetter work
      // on any input case while quoted text keeps its case.
      line = upperCase(line).trim();
      int digits = 0;
      while(digits < line.length() && isDigit(line.charAt(digits)))
        digits++;

      // A leading number stores the line, or deletes it when nothing follows
      if(digits > 0)
        {
        // Error code 6 is raised when the digits do not fit an int; for example "99999999999
        // PRINT" fails here and never reaches the 65535 check.
        int number = parseInt(line.substring(0, digits), 6);
        if(number > 65535)
          throw error(6);
        storeLine(number, line.substring(digits).trim());
        }
      else if(line.length() > 0)
        {
        try
          {
          // Errors from the running line propagate out of execute to the catch blocks below, which
          // end the run.
          execute(line);
          }
        finally
          {
          // A program started by RUN leaves no channel open, however it ends
          if(programRan)
            {
            programRan = false;
            // Runs on normal ends and on errors alike, because it is in the finally block.
            host.closeAllChannels();
            }
          }
        }
      }
    catch(BASICException e)
      {
      printError(e.getCode(), e.getMessage());
      }
    catch(RuntimeException e)
      {
      // Any other runtime failure, such as a host call throwing, is reported as code 0 with the
      // exception's class name instead of ending the READY loop.
      printError(0, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Print an error, with the program line that raised it
   ***************************************************************************/
  private static void printError(int code, String message)
    {
    String where = "";
    // lineIndex is checked against the size because NEW may have emptied the program before the
    // error was raised.
    if(lineIndex >= 0 && lineIndex < lineNumbers.size())
      where = " in line " + lineNumbers.elementAt(lineIndex);
    host.printText("Error " + code + ": " + message + where + "\n");
    }

  /***************************************************************************
   * Upper case a line outside its string literals
   ***************************************************************************/
  private static String upperCase(String line)
    {
    StringBuffer buffer = new StringBuffer(line.length());
    boolean quoted = false;
    for(int i = 0 ; i < line.length() ; i++)
      {
      char c = line.charAt(i);
      // Each quote toggles the state, so text between a pair of quotes keeps its case; an
      // unmatched quote leaves the rest of the line unchanged.
      if(c == '"')
        quoted = !quoted;
      buffer.append(quoted ? c : Character.toUpperCase(c));
      }
    return(buffer.toString());
    }

  /***************************************************************************
   * Replace, insert or delete a numbered program line
   ***************************************************************************/
  private static void storeLine(int number, String line)
    {
    // Find the first line numbered the same or higher
    int index = 0;
    // A linear scan; index ends at the first line numbered >= number, or at the size when all
    // lines are lower.
    while(index < lineNumbers.size() && lineNumber(index) < number)
      index++;
    boolean exists = index < lineNumbers.size() && lineNumber(index) == number;

    // An empty text deletes the line if it exists and silently does nothing otherwise.
    if(line.length() == 0)
      {
      if(exists)
        {
        lineNumbers.removeElementAt(index);
        lineTexts.removeElementAt(index);
        }
      }
    else if(exists)
      lineTexts.setElementAt(line, index);
    else
      {
      // Inserting at the same index in both vectors keeps them parallel and sorted, e.g. adding 15
      // between 10 and 20 puts it at index 1.
      lineNumbers.insertElementAt(new Integer(number), index);
      lineTexts.insertElementAt(line, index);
      }
    }

  private static int lineNumber(int index)
    {
    return(((Integer)lineNumbers.elementAt(index)).intValue());
    }

  /***************************************************************************
   * Empty the program
   ***************************************************************************/
  public static void clearProgram()
    {
    // Variables, arrays and channels are left alone here; NEW clears them separately.
    lineNumbers.removeAllElements();
    lineTexts.removeAllElements();
    }

  /***************************************************************************
   * Clear variables, arrays and the GOSUB and FOR stacks
   ***************************************************************************/
  private static void clearVariables()
    {
    // Both maps and both stacks are emptied together so no FOR or GOSUB frame can point into a
    // program whose variables were reset.
    variables.clear();
    arrays.clear();
    clearStacks();
    }

  private static void clearStacks()
    {
    gosubStack.removeAllElements();
    forNames.removeAllElements();
    forStack.removeAllElements();
    }

  /***************************************************************************
   * Read program text, entering each line as if typed
   ***************************************************************************/
  public static void loadProgram(InputStream in)
    {
    String line;
    // Each line goes through executeLine, so numbered lines are stored, unnumbered ones run
    // immediately, and errors are printed per line instead of stopping the load.
    while((line = readLine(in)) != null)
      executeLine(line);
    }

  /***************************************************************************
   * Write the lines numbered from..to, to the stream or to the screen
   ***************************************************************************/
  public static void saveProgram(OutputStream out, int from, int to,
                                                              boolean screen)
    {
    for(int i = 0 ; i < lineNumbers.size() ; i++)
      {
      int number = lineNumber(i);
      if(number >= from && number <= to)
        {
        // Lines are written as "number text", the same form executeLine reads back, so a saved
        // program reloads with loadProgram.
        String line = number + " " + lineTexts.elementAt(i) + "\n";
        if(screen)
          host.printText(line);
        else
          {
          try
            {
            // out may be null when screen is true, since this branch is then never reached; LIST
            // relies on that.
            out.write(line.getBytes("UTF-8"));
            }
          catch(IOException e)
            {
            // An I/O failure becomes a BASICException with its own code, so executeLine prints it
            // like any BASIC error.
            throw new BASICException(4101, e.getClass().getName());
            }
          }
        }
      }
    }

  /***************************************************************************
   * Read a line of UTF-8 text, or null at the end of the stream
   ***************************************************************************/
  public static String readLine(InputStream in)
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
      {
      // Byte by byte, so that nothing after the line is taken from the stream
      int c = in.read();
      // null only when the stream is at its end before any byte; an empty line between two
      // newlines returns "".
      if(c < 0)
        return(null);
      while(c >= 0 && c != '\n')
        {
        bytes.write(c);
        c = in.read();
        }
      // Bytes are collected for the whole line and decoded once, so a multi-byte UTF-8 character
      // is never split across reads.
      String line = new String(bytes.toByteArray(), "UTF-8");
      // Drops the carriage return of a CRLF ending, so text saved with either ending reads the
      // same.
      if(line.endsWith("\r"))
        line = line.substring(0, line.length() - 1);
      return(line);
      }
    catch(IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Read all the lines of a stream
   ***************************************************************************/
  public static Vector readList(InputStream in)
    {
    Vector list = new Vector();
    String line;
    while((line = readLine(in)) != null)
      list.addElement(line);
    return(list);
    }

  /***************************************************************************
   * Read lines up to an empty line or the end, or null when there are none
   ***************************************************************************/
  public static Vector readStringList(InputStream in)
    {
    Vector list = null;
    String line;
    // Stops at the first empty line, which is consumed; list stays null when that first line is
    // empty or the stream is already at its end.
    while((line = readLine(in)) != null && line.length() > 0)
      {
      if(list == null)
        list = new Vector();
      list.addElement(line);
      }
    return(list);
    }

  /***************************************************************************
   * Run a typed line, and the program lines it goes on to
   ***************************************************************************/
  private static void execute(String line)
    {
    // Saved so that jump(-1, ...) can come back to this text after a GOSUB or a FOR made on the
    // typed line.
    immediateText = line;
    jump(-1, 0);
    // Variables survive between typed lines, but GOSUB and FOR frames from an earlier line are
    // cleared, since their indices may no longer be valid.
    ended = false;
    clearStacks();

    while(!ended)
      {
      skipSpaces();
      // When a program line runs out, control falls through to the next stored line; the typed
      // line, or the last program line, ends the run.
      if(pos >= text.length())
        {
        // The typed line ends here, a program goes on to its next line
        if(lineIndex < 0 || lineIndex + 1 >= lineTexts.size())
          break;
        jump(lineIndex + 1, 0);
        }
      else if(text.charAt(pos) == ':')
        pos++;
      else
        {
        // The stop request is checked only here, before a statement, and is cleared so the next
        // run is not broken at once.
        if(stopRequested)
          {
          stopRequested = false;
          throw error(9);
          }
        statement();
        }
      }
    }

  /***************************************************************************
   * Go on at a position of a program line, or of the typed line (index -1)
   ***************************************************************************/
  private static void jump(int index, int position)
    {
    lineIndex = index;
    // Callers pass an index from findLine, a saved frame or lineIndex + 1 below the size, so
    // elementAt stays within range.
    text = (index < 0) ? immediateText : (String)lineTexts.elementAt(index);
    pos = position;
    }

  /***************************************************************************
   * Find the index of a line number, or raise Line not found
   ***************************************************************************/
  private static int findLine(int number)
    {
    for(int i = 0 ; i < lineNumbers.size() ; i++)
      if(lineNumber(i) == number)
        return(i);
    throw error(3);
    }

  /***************************************************************************
   * Execute one statement
   ***************************************************************************/
  private static void statement()
    {
    // Saved so an unknown word can be re-read from the start as an assignment target.
    int start = pos;
    String word = readWord();
    // A statement starting with a digit or symbol has no word and is a syntax error.
    if(word == null)
      throw error(1);

    // REM moves to the end of the whole line, so statements after a colon on a REM line never run.
    if(word.equals("REM"))
      pos = text.length();
    else if(word.equals("LET"))
      let();
    else if(word.equals("PRINT"))
      print();
    else if(word.equals("INPUT"))
      input();
    else if(word.equals("IF"))
      {
      // The condition must be an Integer; a string or date raises Type mismatch in toInt.
      Object condition = expression();
      if(!acceptWord("THEN"))
        throw error(1);
      // False skips the rest of the line; true runs it, or goes to a number
      skipSpaces();
      // A false condition discards the rest of the line, including statements after colons; a true
      // one with a digit after THEN jumps, as in IF X > 1 THEN 100, and otherwise the following
      // statements run in place.
      if(toInt(condition) == 0)
        pos = text.length();
      else if(pos < text.length() && isDigit(text.charAt(pos)))
        jump(findLine(toInt(expression())), 0);
      }
    else if(word.equals("GOTO"))
      jump(findLine(toInt(expression())), 0);
    else if(word.equals("GOSUB"))
      {
      int target = findLine(toInt(expression()));
      // The saved position is just after the GOSUB's target expression, so RETURN continues with
      // any statements that follow it after a colon.
      gosubStack.addElement(new int[] { lineIndex, pos });
      jump(target, 0);
      }
    else if(word.equals("RETURN"))
      {
      if(gosubStack.isEmpty())
        throw error(4);
      int[] frame = (int[])gosubStack.lastElement();
      gosubStack.removeElementAt(gosubStack.size() - 1);
      // The frame may hold -1 for the typed line, which jump maps back to immediateText.
      jump(frame[0], frame[1]);
      }
    else if(word.equals("END"))
      ended = true;
    else if(word.equals("FOR"))
      forStatement();
    else if(word.equals("NEXT"))
      next();
    else if(word.equals("DIM"))
      {
      String name = name();
      expect('(');
      int size = toInt(expression());
      expect(')');
      if(size < 0)
        throw error(6);
      // Indices run from 0 to size, so DIM A(10) makes 11 elements, and re-running DIM replaces
      // the array with fresh default values.
      Object[] array = new Object[size + 1];
      for(int i = 0 ; i <= size ; i++)
        array[i] = defaultValue(name);
      // Each element starts as "" or 0 depending on whether the name ends in $.
      arrays.put(name, array);
      }
    else if(word.equals("RUN"))
      {
      // RUN starts with no variables, arrays, stacks or open channels; programRan makes
      // executeLine close channels again once the run ends.
      clearVariables();
      host.closeAllChannels();
      programRan = true;
      if(lineTexts.isEmpty())
        ended = true;
      else
        jump(0, 0);
      }
    else if(word.equals("LIST"))
      {
      int from = 0, to = 65535;
      skipSpaces();
      if(pos < text.length() && text.charAt(pos) != ':')
        {
        from = toInt(expression());
        to = accept(',') ? toInt(expression()) : from;
        }
      saveProgram(null, from, to, true);
      }
    else if(word.equals("NEW"))
      {
      clearProgram();
      clearVariables();
      host.closeAllChannels();
      // Ending here keeps the rest of the typed line from running against the now empty program.
      ended = true;
      }
    else if(!drawing(word) && !storage(word))
      {
      // Anything else assigns a variable
      pos = start;
      // An unknown word followed by anything but = fails in let with a syntax error; a variable
      // can't be assigned without LET when its name is a statement word such as CLS.
      let();
      }
    }

  /***************************************************************************
   * Drawing statements, false when the word is not one
   ***************************************************************************/
  private static boolean drawing(String word)
    {
    int[] a;
    if(word.equals("CLS"))
      host.clearScreen();
    else if(word.equals("COLOR"))
      {
      // Drawing arguments are a bare comma list without brackets, e.g. COLOR 255, 0, 0.
      a = intArguments(3);
      host.setColor(a[0], a[1], a[2]);
      }
    else if(word.equals("LINE"))
      {
      a = intArguments(4);
      host.drawLine(a[0], a[1], a[2], a[3]);
      }
    else if(word.equals("RECT"))
      {
      a = intArguments(4);
      host.drawRect(a[0], a[1], a[2], a[3]);
      }
    else if(word.equals("FILLRECT"))
      {
      a = intArguments(4);
      host.fillRect(a[0], a[1], a[2], a[3]);
      }
    else if(word.equals("ROUNDRECT"))
      {
      a = intArguments(6);
      host.drawRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
      }
    else if(word.equals("FILLROUNDRECT"))
      {
      a = intArguments(6);
      host.fillRoundRect(a[0], a[1], a[2], a[3], a[4], a[5]);
      }
    else if(word.equals("ARC"))
      {
      a = intArguments(6);
      host.drawArc(a[0], a[1], a[2], a[3], a[4], a[5]);
      }
    else if(word.equals("FILLARC"))
      {
      a = intArguments(6);
      host.fillArc(a[0], a[1], a[2], a[3], a[4], a[5]);
      }
    else if(word.equals("BLIT"))
      {
      a = intArguments(6);
      host.paintRegion(a[0], a[1], a[2], a[3], a[4], a[5]);
      }
    else if(word.equals("DRAWSTRING"))
      {
      // The string comes first and stringArgument consumes its comma, so DRAWSTRING "HI", 10, 20
      // draws at (10, 20).
      String s = stringArgument();
      a = intArguments(2);
      host.drawText(s, a[0], a[1]);
      }
    else if(word.equals("TEXTBOX"))
      {
      String s = stringArgument();
      a = intArguments(4);
      host.drawTextBox(s, a[0], a[1], a[2], a[3]);
      }
    else if(word.equals("MESSAGE"))
      {
      String title = stringArgument();
      // Takes title and text separated by a comma: MESSAGE "TITLE", "TEXT".
      host.showMessage(title, toStr(expression()));
      }
    else if(word.equals("PRINTAT"))
      {
      String s = stringArgument();
      a = intArguments(2);
      host.printAt(s, a[0], a[1]);
      }
    else
      return(false);
    return(true);
    }

  /***************************************************************************
   * Statements for stored programs and channels, false when the word is not
   * one
   ***************************************************************************/
  private static boolean storage(String word)
    {
    int channel;
    if(word.equals("SAVE"))
      {
      // SAVE always writes through channel 0, opened for output.
      host.openChannel(0, toStr(expression()), true);
      try
        {
        saveProgram(host.getDataOutput(0), 0, 65535, false);
        }
      finally
        {
        // Channel 0 is closed even when writing fails, so a failed SAVE leaves no channel open.
        host.closeChannel(0);
        }
      }
    else if(word.equals("DIR"))
      {
      String[] names = host.listStoreNames();
      // Names starting with a dot are left out of the listing; a null result from the host lists
      // nothing.
      for(int i = 0 ; names != null && i < names.length ; i++)
        if(!names[i].startsWith("."))
          host.printText(names[i] + "\n");
      }
    else if(word.equals("DEL"))
      host.deleteStore(toStr(expression()));
    else if(word.equals("BYE"))
      {
      // Setting ended stops execute after the host is asked to quit, so no later statement on the
      // line runs.
      host.quit();
      ended = true;
      }
    else if(word.equals("OPEN"))
      {
      channel = channel();
      String name = stringArgument();
      // The mode word is required: OPEN #1, "DATA", OUTPUT or OPEN #1, "DATA", INPUT.
      boolean write = acceptWord("OUTPUT");
      if(!write && !acceptWord("INPUT"))
        throw error(1);
      host.openChannel(channel, name, write);
      }
    else if(word.equals("CLOSE"))
      host.closeChannel(channel());
    else if(word.equals("PUT"))
      {
      channel = channel();
      Object value = expression();
      // The value's type picks the host's string or integer writer; a Date reaches toInt and
      // raises Type mismatch.
      if(value instanceof String)
        host.writeUTF2(channel, (String)value);
      else
        host.writeInt2(channel, toInt(value));
      }
    else if(word.equals("GET"))
      {
      channel = channel();
      parseTarget();
      // The target's name chooses what is read: a $ name takes a string, any other name an
      // integer.
      if(targetName.endsWith("$"))
        setTarget(host.readUTF2(channel));
      else
        setTarget(new Integer(host.readInt2(channel)));
      }
    else if(word.equals("PUTBYTE"))
      {
      channel = channel();
      host.writeByte2(channel, toInt(expression()));
      }
    else if(word.equals("GETBYTE"))
      {
      channel = channel();
      parseTarget();
      // The byte read becomes an Integer; the target must not be a $ name or setTarget raises Type
      // mismatch.
      setTarget(new Integer(host.readByte2(channel)));
      }
    else if(word.equals("NOTE"))
      {
      channel = channel();
      parseTarget();
      setTarget(new Integer(host.getPosition(channel)));
      }
    else if(word.equals("POINT"))
      {
      channel = channel();
      host.setRecordIndex(channel, toInt(expression()));
      }
    else
      return(false);
    return(true);
    }

  /***************************************************************************
   * Read a channel number, #c, and the comma after it unless the statement
   * ends there
   ***************************************************************************/
  private static int channel()
    {
    // The # is required, and the channel may be any integer expression, e.g. #N + 1.
    expect('#');
    int channel = toInt(expression());
    skipSpaces();
    // The comma is needed only when more follows, so CLOSE #1 works alone while PUT #1, X needs
    // it.
    if(pos < text.length() && text.charAt(pos) != ':')
      expect(',');
    return(channel);
    }

  /***************************************************************************
   * [LET] v = e
   ***************************************************************************/
  private static void let()
    {
    // An array element must already exist from DIM, because setTarget checks the index against the
    // array.
    parseTarget();
    expect('=');
    setTarget(expression());
    }

  /***************************************************************************
   * PRINT e ; e , e
   ***************************************************************************/
  private static void print()
    {
    StringBuffer out = new StringBuffer();
    // Stays true unless the last item is followed by ; or , so a trailing separator keeps the
    // cursor on the same line.
    boolean newLine = true;
    for(;;)
      {
      skipSpaces();
      if(pos >= text.length() || text.charAt(pos) == ':')
        break;
      Object value = expression();
      // toString is used for every value, so a Date prints in Java's Date text form rather than
      // failing.
      out.append(value.toString());
      newLine = true;
      // ; joins items directly and , puts one space between them: PRINT "A";1,"B" prints "A1 B"
      // and a newline.
      if(accept(';'))
        newLine = false;
      else if(accept(','))
        {
        out.append(' ');
        newLine = false;
        }
      else
        break;
      }
    // A bare PRINT has no items, so newLine is still true and only a newline is printed.
    if(newLine)
      out.append('\n');
    host.printText(out.toString());
    }

  /***************************************************************************
   * INPUT [prompt$ ,[default$ ,]] v
   ***************************************************************************/
  private static void input()
    {
    // Every item but the last is a value; the last is the variable
    Object[] values = new Object[2];
    // At most two values may come before the variable; the third comma raises a syntax error.
    int count = 0;
    int start;
    for(;;)
      {
      skipSpaces();
      start = pos;
      Object value = expression();
      if(!accept(','))
        break;
      // count reaching 2 with another comma means a third value, which is a syntax error.
      if(count == 2)
        throw error(1);
      values[count++] = value;
      }
    // The last item was read as an expression; rewinding to its start re-reads it as the variable
    // to set.
    pos = start;
    parseTarget();

    String prompt = (count > 0) ? toStr(values[0]) : "";
    String defaultText = (count > 1) ? toStr(values[1]) : null;
    String reply = host.promptInput(prompt, defaultText);
    // The reply is stored as text for $ names; otherwise it must parse as an integer, or Type
    // mismatch (code 2) is raised.
    if(targetName.endsWith("$"))
      setTarget(reply);
    else
      setTarget(new Integer(parseInt(reply, 2)));
    }

  /***************************************************************************
   * FOR v = a TO b [STEP s]
   ***************************************************************************/
  private static void forStatement()
    {
    parseTarget();
    // Only a plain variable can be a loop variable, since NEXT stores its value into variables by
    // name.
    if(targetElement)
      throw error(1);
    String name = targetName;
    expect('=');
    // The start value is stored before TO is read, so the body runs at least once whatever the
    // limit.
    setTarget(expression());
    if(!acceptWord("TO"))
      throw error(1);
    int limit = toInt(expression());
    // The limit and step are evaluated once here and kept in the frame; changing their variables
    // inside the loop has no effect.
    int step = acceptWord("STEP") ? toInt(expression()) : 1;

    // A loop on the same variable that is still open is dropped
    int index = forNames.indexOf(name);
    if(index >= 0)
      {
      forNames.setSize(index);
      forStack.setSize(index);
      }
    forNames.addElement(name);
    // The frame records the position just after the FOR statement, so each pass resumes there,
    // even mid-line after a colon.
    forStack.addElement(new int[] { limit, step, lineIndex, pos });
    }

  /***************************************************************************
   * NEXT [v]
   ***************************************************************************/
  private static void next()
    {
    String name = readWord();
    // A bare NEXT closes the innermost loop; a named one looks for the most recent loop on that
    // name.
    int index = forNames.size() - 1;
    if(name != null)
      index = forNames.lastIndexOf(name);
    if(index < 0)
      throw error(5);

    // Loops inside this one are closed
    forNames.setSize(index + 1);
    forStack.setSize(index + 1);
    name = (String)forNames.elementAt(index);
    int[] loop = (int[])forStack.elementAt(index);
    // If the loop variable was cleared by RUN or NEW, variable gives its default 0 and counting
    // starts over from there.
    int value = toInt(variable(name)) + loop[1];
    variables.put(name, new Integer(value));

    if((loop[1] >= 0) ? (value > loop[0]) : (value < loop[0]))
      {
      forNames.setSize(index);
      forStack.setSize(index);
      }
    else
      jump(loop[2], loop[3]);
    }

  /***************************************************************************
   * Read a variable or array element to be set
   ***************************************************************************/
  private static void parseTarget()
    {
    // The index expression is evaluated now, so it reflects variable values before the
    // assignment's right side runs.
    targetName = name();
    targetElement = accept('(');
    if(targetElement)
      {
      targetIndex = toInt(expression());
      expect(')');
      }
    }

  /***************************************************************************
   * Set the variable that parseTarget read
   ***************************************************************************/
  private static void setTarget(Object value)
    {
    // A name ending in $ holds strings, any other name integers or dates
    if(targetName.endsWith("$") != (value instanceof String))
      throw error(2);
    // Names and values are checked for matching type first: A$ = 5 and A = "X" both raise Type
    // mismatch, while a Date goes into a name without $.
    if(targetElement)
      array(targetName, targetIndex)[targetIndex] = value;
    else
      variables.put(targetName, value);
    }

  /***************************************************************************
   * The value of a variable, or the starting value for its name
   ***************************************************************************/
  private static Object variable(String name)
    {
    Object value = variables.get(name);
    // An unset variable reads as "" or 0 without being stored.
    return((value != null) ? value : defaultValue(name));
    }

  private static Object defaultValue(String name)
    {
    // The $ suffix alone decides whether a name starts as "" or 0.
    return(name.endsWith("$") ? (Object)"" : ZERO);
    }

  private static Object[] array(String name)
    {
    Object[] array = (Object[])arrays.get(name);
    // An array never made by DIM is reported as Index out of range, the same code as a bad index.
    if(array == null)
      throw error(8);
    return(array);
    }

  // The array, once the index is known to lie in it
  private static Object[] array(String name, int index)
    {
    Object[] array = array(name);
    // Valid indices are 0..length-1, i.e. 0..size for DIM A(size).
    if(index < 0 || index >= array.length)
      throw error(8);
    return(array);
    }

  /***************************************************************************
   * Expressions, lowest precedence first: AND OR
   ***************************************************************************/
  private static Object expression()
    {
    // AND and OR share one precedence level and are applied left to right.
    Object value = relation();
    for(;;)
      {
      // AND and OR are bitwise on integers; since relations give 1 or 0, A > 1 AND B < 2 works as
      // a logical and.
      if(acceptWord("AND"))
        value = new Integer(toInt(value) & toInt(relation()));
      else if(acceptWord("OR"))
        value = new Integer(toInt(value) | toInt(relation()));
      else
        return(value);
      }
    }

  /***************************************************************************
   * = <> < <= > >=
   ***************************************************************************/
  private static Object relation()
    {
    Object left = additive();
    for(;;)
      {
      // 1 =, 2 <>, 3 <, 4 <=, 5 >, 6 >=
      int op = 0;
      skipSpaces();
      // A space stands in past the end of the text, so no comparison character can match there.
      char c = (pos < text.length()) ? text.charAt(pos) : ' ';
      char c2 = (pos + 1 < text.length()) ? text.charAt(pos + 1) : ' ';
      if(c == '=')
        op = 1;
      else if(c == '<')
        op = (c2 == '>') ? 2 : (c2 == '=') ? 4 : 3;
      else if(c == '>')
        op = (c2 == '=') ? 6 : 5;
      if(op == 0)
        return(left);
      // Two-character operators advance by two; a < followed by anything else is read as < alone.
      pos += (op == 2 || op == 4 || op == 6) ? 2 : 1;
      Object right = additive();

      int order;
      // Strings compare by String.compareTo, so "APPLE" < "BANANA" gives 1 and comparing "a" with
      // "B" uses character codes.
      if(left instanceof String && right instanceof String)
        order = ((String)left).compareTo((String)right);
      else if(left instanceof Date && right instanceof Date && op <= 2)
        order = left.equals(right) ? 0 : 1;
      else
        {
        // Integers compare numerically; a string against a number, or a date under <, <=, > or >=,
        // raises Type mismatch here.
        int a = toInt(left), b = toInt(right);
        order = (a < b) ? -1 : (a > b) ? 1 : 0;
        }
      boolean result;
      switch(op)
        {
        case 1:
          result = order == 0;
          break;
        case 2:
          result = order != 0;
          break;
        case 3:
          result = order < 0;
          break;
        case 4:
          result = order <= 0;
          break;
        case 5:
          result = order > 0;
          break;
        default:
          result = order >= 0;
        }
      // The result becomes the left operand, so A < B < C compares 0 or 1 with C.
      left = new Integer(result ? 1 : 0);
      }
    }

  /***************************************************************************
   * + - (+ joins strings)
   ***************************************************************************/
  private static Object additive()
    {
    Object value = term();
    for(;;)
      {
      if(accept('+'))
        {
        Object right = term();
        // + joins text only when both sides are strings; "A" + 1 raises Type mismatch.
        if(value instanceof String && right instanceof String)
          value = (String)value + (String)right;
        else
          value = new Integer(toInt(value) + toInt(right));
        }
      else if(accept('-'))
        value = new Integer(toInt(value) - toInt(term()));
      else
        return(value);
      }
    }

  /***************************************************************************
   * * / MOD
   ***************************************************************************/
  private static Object term()
    {
    Object value = unary();
    for(;;)
      {
      // *, / and MOD share one precedence level and are applied left to right.
      boolean multiply = accept('*');
      boolean divide = !multiply && accept('/');
      if(!multiply && !divide && !acceptWord("MOD"))
        return(value);
      // Java integer arithmetic applies: -7 / 2 is -3 and -7 MOD 2 is -1.
      int a = toInt(value), b = toInt(unary());
      if(multiply)
        value = new Integer(a * b);
      else if(b == 0)
        throw error(7);
      else
        value = new Integer(divide ? a / b : a % b);
      }
    }

  /***************************************************************************
   * Unary - and NOT
   ***************************************************************************/
  private static Object unary()
    {
    // Recursion allows repeated prefixes such as --5 or NOT -1.
    if(accept('-'))
      return(new Integer(-toInt(unary())));
    // NOT is a bitwise complement: NOT 0 gives -1.
    if(acceptWord("NOT"))
      return(new Integer(~toInt(unary())));
    return(primary());
    }

  /***************************************************************************
   * Numbers, strings, brackets, functions and variables
   ***************************************************************************/
  private static Object primary()
    {
    skipSpaces();
    if(pos >= text.length())
      throw error(1);
    char c = text.charAt(pos);
    int start = pos;

    // Numeric literals are unsigned whole numbers; a minus comes from unary, and a value beyond
    // int range raises a syntax error.
    if(isDigit(c))
      {
      while(pos < text.length() && isDigit(text.charAt(pos)))
        pos++;
      return(new Integer(parseInt(text.substring(start, pos), 1)));
      }
    if(c == '"')
      {
      // A string literal runs to the next quote with no escapes, so it can't contain a quote; a
      // missing closing quote is a syntax error.
      int end = text.indexOf('"', pos + 1);
      if(end < 0)
        throw error(1);
      pos = end + 1;
      return(text.substring(start + 1, end));
      }
    if(accept('('))
      {
      Object value = expression();
      expect(')');
      return(value);
      }

    String name = readWord();
    if(name == null)
      throw error(1);
    // Function names are checked before variables and arrays, so a name such as LEN or NOW always
    // calls the function.
    Object value = function(name);
    if(value != null)
      return(value);
    // A name followed by a bracket reads an array element, which must exist from DIM.
    if(accept('('))
      {
      int index = toInt(expression());
      expect(')');
      return(array(name, index)[index]);
      }
    // Reading an unset variable gives its default without creating it.
    return(variable(name));
    }

  /***************************************************************************
   * Call a function, or return null when the name is not one
   ***************************************************************************/
  private static Object function(String name)
    {
    Object[] a;
    // Functions that take arguments need them in brackets through arguments; SCREENWIDTH, NOW and
    // the key names take none.
    if(name.equals("ABS"))
      return(new Integer(Math.abs(toInt(arguments(1)[0]))));
    if(name.equals("LEN"))
      return(new Integer(toStr(arguments(1)[0]).length()));
    if(name.equals("MID$"))
      {
      a = arguments(3);
      String s = toStr(a[0]);
      int start = toInt(a[1]), count = toInt(a[2]);
      if(start < 0 || count < 0 || start > s.length())
        throw error(8);
      // The start is 0-based and the count is clipped at the end: MID$("HELLO", 1, 3) is "ELL",
      // and a start equal to the length gives "".
      return(s.substring(start, Math.min(start + count, s.length())));
      }
    if(name.equals("STR$"))
      return(Integer.toString(toInt(arguments(1)[0])));
    if(name.equals("VAL"))
      {
      // The number at the start of the text, 0 when there is none
      String s = toStr(arguments(1)[0]).trim();
      // A leading minus is allowed only as the first character after trimming.
      int end = s.startsWith("-") ? 1 : 0;
      while(end < s.length() && isDigit(s.charAt(end)))
        end++;
      // "  -12AB" gives -12, while "AB", "" and "-" alone give 0; a number too large for int
      // raises Type mismatch.
      if(end == 0 || !isDigit(s.charAt(end - 1)))
        return(ZERO);
      return(new Integer(parseInt(s.substring(0, end), 2)));
      }
    if(name.equals("RND"))
      {
      int n = toInt(arguments(1)[0]);
      if(n <= 0)
        throw error(6);
      // The shift clears the sign bit, so the result lies in 0..n-1; RND(6) gives 0 to 5.
      return(new Integer((random.nextInt() >>> 1) % n));
      }
    if(name.equals("INSTR"))
      {
      a = arguments(2);
      return(new Integer(host.searchText(toStr(a[0]), toStr(a[1]))));
      }

    // Screen facts and the key state
    if(name.equals("SCREENWIDTH"))
      return(new Integer(host.getWidth()));
    if(name.equals("SCREENHEIGHT"))
      return(new Integer(host.getHeight()));
    if(name.equals("ISCOLOR"))
      return(new Integer(host.isColor()));
    if(name.equals("NUMCOLORS"))
      return(new Integer(host.numColors()));
    if(name.equals("STRINGWIDTH"))
      return(new Integer(host.stringWidth(toStr(arguments(1)[0]))));
    if(name.equals("STRINGHEIGHT"))
      return(new Integer(host.fontHeight(toStr(arguments(1)[0]))));
    if(name.equals("UP"))
      return(new Integer(host.getFlag1()));
    if(name.equals("DOWN"))
      return(new Integer(host.getFlag2()));
    if(name.equals("LEFT"))
      return(new Integer(host.getFlag4()));
    if(name.equals("RIGHT"))
      return(new Integer(host.getFlag8()));
    if(name.equals("FIRE"))
      return(new Integer(host.getFlag16()));
    if(name.equals("GAMEA"))
      return(new Integer(host.getFlag32()));
    if(name.equals("GAMEB"))
      return(new Integer(host.getFlag64()));
    if(name.equals("GAMEC"))
      return(new Integer(host.getFlag128()));
    if(name.equals("GAMED"))
      return(new Integer(host.getFlag256()));

    // The clock
    if(name.equals("NOW"))
      return(new Date());
    // Each date part function needs a Date, such as NOW, and raises Type mismatch for a number.
    if(name.equals("YEAR"))
      return(new Integer(host.getYear(toDate(arguments(1)[0]))));
    if(name.equals("MONTH"))
      return(new Integer(host.getMonth(toDate(arguments(1)[0]))));
    if(name.equals("DAY"))
      return(new Integer(host.getDay(toDate(arguments(1)[0]))));
    if(name.equals("HOUR"))
      return(new Integer(host.getHour(toDate(arguments(1)[0]))));
    if(name.equals("MINUTE"))
      return(new Integer(host.getMinute(toDate(arguments(1)[0]))));
    if(name.equals("SECOND"))
      return(new Integer(host.getSecond(toDate(arguments(1)[0]))));
    if(name.equals("MILLISECOND"))
      return(new Integer(host.getMillisecond(toDate(arguments(1)[0]))));

    // Input forms: title$, ok$, cancel$ and label$ first
    if(name.equals("EDITFORM$"))
      {
      a = arguments(7);
      String s = host.textInput(toStr(a[0]), label(a[1]), label(a[2]),
                      toStr(a[3]), toStr(a[4]), toInt(a[5]), toInt(a[6]));
      // A cancelled or empty reply from the host becomes "", so the result is always a string.
      return((s == null) ? "" : s);
      }
    if(name.equals("DATEFORM"))
      {
      a = arguments(6);
      // Passing 0 as the initial date gives the host null, meaning no starting date.
      Date date = host.dateInput(toStr(a[0]), label(a[1]), label(a[2]),
            toStr(a[3]), ZERO.equals(a[4]) ? null : toDate(a[4]), toInt(a[5]));
      // A cancelled form returns 0 rather than a Date, so callers can test the result with = 0.
      return((date == null) ? (Object)ZERO : date);
      }
    if(name.equals("CHOICEFORM"))
      {
      // Argument 4 is the name of an array, not an expression: CHOICEFORM("T", "OK", "", "PICK",
      // C$, 0).
      a = arguments(6, 4);
      Object[] array = (Object[])a[4];
      // Every element, including index 0, becomes a choice; a numeric array raises Type mismatch
      // in toStr.
      String[] choices = new String[array.length];
      for(int i = 0 ; i < array.length ; i++)
        choices[i] = toStr(array[i]);
      return(new Integer(host.choiceInput(toStr(a[0]), label(a[1]),
                              label(a[2]), toStr(a[3]), choices, toInt(a[5]))));
      }
    if(name.equals("GAUGEFORM"))
      {
      a = arguments(7);
      return(new Integer(host.gaugeInput(toStr(a[0]), label(a[1]),
            label(a[2]), toStr(a[3]), toInt(a[4]), toInt(a[5]), toInt(a[6]))));
      }
    if(name.equals("MESSAGEFORM"))
      {
      a = arguments(5);
      return(new Integer(host.showTextItem(toStr(a[0]), label(a[1]),
                                        label(a[2]), toStr(a[3]), toStr(a[4]))));
      }
    return(null);
    }

  /***************************************************************************
   * A form's command label, null (no command) when empty
   ***************************************************************************/
  private static String label(Object value)
    {
    String label = toStr(value);
    // An empty label tells the host to show no command for that slot.
    return((label.length() == 0) ? null : label);
    }

  /***************************************************************************
   * Read a bracketed list of count values; the one at arrayAt names an array
   ***************************************************************************/
  private static Object[] arguments(int count)
    {
    // An arrayAt of -1 never matches an index, so every argument is read as an expression.
    return(arguments(count, -1));
    }

  private static Object[] arguments(int count, int arrayAt)
    {
    Object[] values = new Object[count];
    expect('(');
    for(int i = 0 ; i < count ; i++)
      {
      if(i > 0)
        expect(',');
      // At arrayAt the value is the array object itself, so the host sees its current contents,
      // not a copy.
      values[i] = (i == arrayAt) ? array(name()) : expression();
      }
    expect(')');
    return(values);
    }

  /***************************************************************************
   * Read comma separated values: count integers, or a string and its comma
   ***************************************************************************/
  private static int[] intArguments(int count)
    {
    // Unlike function arguments these take no brackets, and any argument that is not an Integer
    // raises Type mismatch.
    int[] values = new int[count];
    for(int i = 0 ; i < count ; i++)
      {
      if(i > 0)
        expect(',');
      values[i] = toInt(expression());
      }
    return(values);
    }

  private static String stringArgument()
    {
    String value = toStr(expression());
    // The comma after the string is required, since drawing and channel statements always follow
    // it with more arguments.
    expect(',');
    return(value);
    }

  /***************************************************************************
   * Value checks
   ***************************************************************************/
  private static int toInt(Object value)
    {
    // Type checks raise Type mismatch (code 2) for every wrong type, including a Date where an
    // integer is needed.
    if(!(value instanceof Integer))
      throw error(2);
    return(((Integer)value).intValue());
    }

  private static String toStr(Object value)
    {
    if(!(value instanceof String))
      throw error(2);
    return((String)value);
    }

  private static Date toDate(Object value)
    {
    if(!(value instanceof Date))
      throw error(2);
    return((Date)value);
    }

  private static int parseInt(String digits, int code)
    {
    try
      {
      // The code argument decides how bad digits are reported, e.g. 1 for a literal that is too
      // large and 2 for an INPUT reply.
      return(Integer.parseInt(digits.trim()));
      }
    catch(NumberFormatException e)
      {
      throw error(code);
      }
    }

  private static BASICException error(int code)
    {
    // code indexes MESSAGES, so it must lie between 0 and 9.
    return(new BASICException(code, MESSAGES[code]));
    }

  /***************************************************************************
   * Scanning the line
   ***************************************************************************/
  private static void skipSpaces()
    {
    // Only the space character is skipped; a tab stops scanning and usually ends in a syntax
    // error.
    while(pos < text.length() && text.charAt(pos) == ' ')
      pos++;
    }

  private static boolean accept(char c)
    {
    skipSpaces();
    if(pos < text.length() && text.charAt(pos) == c)
      {
      pos++;
      return(true);
      }
    return(false);
    }

  private static void expect(char c)
    {
    if(!accept(c))
      throw error(1);
    }

  // Take a keyword that stands as a whole word at the position
  private static boolean acceptWord(String word)
    {
    skipSpaces();
    int end = pos + word.length();
    // A letter, digit or $ after the word means it is part of a longer name, so TO does not match
    // inside TOTAL or TO10.
    if(text.startsWith(word, pos) && (end >= text.length() ||
          !(isLetter(text.charAt(end)) || isDigit(text.charAt(end)) ||
                                                  text.charAt(end) == '$')))
      {
      pos = end;
      return(true);
      }
    return(false);
    }

  // Read a name: a letter, letters and digits, and an optional $
  private static String readWord()
    {
    skipSpaces();
    int start = pos;
    // null means no name starts here; name() and statement turn that into a syntax error.
    if(pos >= text.length() || !isLetter(text.charAt(pos)))
      return(null);
    while(pos < text.length() && (isLetter(text.charAt(pos)) ||
                                                  isDigit(text.charAt(pos))))
      pos++;
    // A single $ ends the name, so A$ and A are distinct variables.
    if(pos < text.length() && text.charAt(pos) == '$')
      pos++;
    return(text.substring(start, pos));
    }

  private static String name()
    {
    // Used where a name is required, such as DIM and assignment targets.
    String name = readWord();
    if(name == null)
      throw error(1);
    return(name);
    }

  private static boolean isLetter(char c)
    {
    // Only A..Z count, which works because executeLine upper-cases everything outside string
    // literals.
    return(c >= 'A' && c <= 'Z');
    }

  private static boolean isDigit(char c)
    {
    return(c >= '0' && c <= '9');
    }
  }
