package com.elrivan.midlet;

import com.elrivan.core.BASIC;
import com.elrivan.core.BASICException;
import com.elrivan.core.BASICHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*******************************************************************************
 * Mobile BASIC application MIDlet
 ******************************************************************************/
public class ElriVan extends MIDlet implements Runnable, CommandListener,
                                                    BASICHost
  {
  // Version of the application, sent to the network gateway
  static final String VERSION = "1.2";

  // Application title, depends on whether a serial number is present
  static String title;
  
  // Lists of commands, keywords and functions
  private static Vector commandList;
  private static Vector keywordList;
  private static Vector functionList;
  
  private Thread thread = null;
  private Runtime runtime = Runtime.getRuntime();
  private Command exitCommand;
  private Command backCommand;
  private Command stopCommand;
  private Command commandsCommand;
  private Command keywordsCommand;
  private Command functionsCommand;
  private Command loadCommand;
  private Command networkCommand;
  private Command aboutCommand;
  private Form aboutForm;
  
  // The custom canvas
  MainCanvas mainCanvas;

  // Whether the load list holds stored programs (true) or words to insert (false)
  private boolean loadingRecord = true;
  
  // List of RMS objects or commands, keywords or functions for loading into canvas
  private List loadList = null;
  private List exitList;

  // Graphics device for near direct canvas access
  private Graphics graphics;

  // HTTP networking task
  private NetworkTask networkHelper;

  // Display controller
  Display display;
  
  // BASIC object
  BASIC basic;

  // Real time clock
  Calendar calendar = Calendar.getInstance();

  // Serial number for registered version
  String serialNumber;

  // Stuff for handling text entry and multiple choice input
  private Form inputForm = null;
  /**
   * Set to 1 for OK or -1 for any other command on the input form, and read by showAndWait after
   * it wakes.
   */
  private int inputResult = 0;
  private Command cancelCommand = null;
  private Command okCommand = null;
  /**
   * Used only as the monitor shared by showAndWait and commandAction.
   */
  private String lock = "X";

  // Arrays of record store handles and HttpConnection objects
  private RecordStore[] recordStores = null;
  private HttpConnection[] httpConnections = null;
  private InputStream[] inputStreams = null;
  private OutputStream[] outputStreams = null;
  private ByteArrayInputStream[] byteInputs = null;
  private ByteArrayOutputStream[] byteOutputs = null;
  private DataInputStream[] dataInputs = null;
  private DataOutputStream[] dataOutputs = null;
  /**
   * positions is the record ID loaded or buffered per RMS channel, and recordIndexes is the ID
   * wanted at the next access. They differ only between an open, close or setRecordIndex and the
   * next read or write.
   */
  private int[] positions;
  private int[] recordIndexes;
  
  /***************************************************************************
   * Read a record from a named RMS object
   ***************************************************************************/
  byte[] readRecord(String name)
    {
    // Open an RMS object
    byte[] record = null;
    // Returns null when the store is missing, has no record 1, or cannot be read. No error is
    // reported.
    RecordStore recordStore = null;

    try
      {
      recordStore = RecordStore.openRecordStore(name, false);
      // A store written by writeRecord holds one record, and it gets ID 1 as the first in a fresh
      // store.
      record = recordStore.getRecord(1);
      }
    catch(RecordStoreException e)
      {
      
      }
    finally
      {
      if(recordStore != null)
        try { recordStore.closeRecordStore(); } catch(Exception e2) { }
      }
    
    // Return the record, or null if it could not be read
    return(record);
    }
    
  /***************************************************************************
   * Write a record to a named RMS object
   ***************************************************************************/
  boolean writeRecord(String name, byte[] bytes)
    {
    // Deleting first means the new store's only record gets ID 1, which is where readRecord looks.
    // A null array leaves the store deleted and returns false.
    boolean ok = false;
    
    // Delete the store if it already exists
    deleteStore(name);

    // If there is anything to write then write it
    if(bytes != null)
      {
      // Open an RMS store
      RecordStore recordStore = null;
 
      try
        {
        // Creation is allowed because the store was just removed.
        recordStore = RecordStore.openRecordStore(name, true);
        recordStore.addRecord(bytes, 0, bytes.length);
        ok = true;
        }
      catch(RecordStoreException e)
        {
        }
      finally
        {
        // Close the store when done
        if(recordStore != null)
          try { recordStore.closeRecordStore(); } catch(Exception e2) { }
        }
      }
    
    // Return ok status
    return(ok);
    }
  
  /***************************************************************************
   * Start app callback
   ***************************************************************************/
  public void startApp()
    {
    // Request repainting
    mainCanvas.enableRepaint();

    // Create the thread on the first start only. It goes on through a pause, so a resume finds it
    // still running run(), which prints the title and enters the READY loop.
    if(thread == null)
      {
      thread = new Thread(this);
      thread.start();
      }
    }
  
  /***************************************************************************
   * Pause app callback
   ***************************************************************************/
  public void pauseApp()
    {
    // Tell the canvas to inhibit repainting when not visible on screen
    mainCanvas.disableRepaint();
    
    // The thread is kept, so the console goes on where it was when the app resumes
    }
  
  /***************************************************************************
   * Destroy app callback
   ***************************************************************************/
  public void destroyApp(boolean unconditional)
    {
    // Tell the canvas to inhibit repainting when not visible on screen
    mainCanvas.disableRepaint();

    // Release the thread
    thread = null;
    }
    
  /***************************************************************************
   * Constructor
   ***************************************************************************/
  public ElriVan()
    {
    // Get the display controller
    display = Display.getDisplay(this);
    
    // And create commands
    exitCommand = new Command("Exit", Command.EXIT, 1);
    // In MIDP a lower priority number is more important, so Exit and Back are offered ahead of the
    // item commands.
    backCommand = new Command("Back", Command.BACK, 2);
    stopCommand = new Command("Stop", Command.ITEM, 3);
    commandsCommand = new Command("Commands", Command.ITEM, 4);
    keywordsCommand = new Command("Keywords", Command.ITEM, 5);
    functionsCommand = new Command("Functions", Command.ITEM, 6);
    loadCommand = new Command("Load", Command.ITEM, 7);
    networkCommand = new Command("Network", Command.ITEM, 8);
    aboutCommand = new Command("About", Command.ITEM, 9);
 
    // Initialize the helper for network I/O
    networkHelper = new NetworkTask();

    // Create a canvas for keypad entry and text input/output
    mainCanvas = new MainCanvas();
    // Only Exit, Back and About stay on the canvas. The run loop adds and removes the others
    // around each line.
    mainCanvas.addCommand(exitCommand);
    mainCanvas.addCommand(backCommand);
    mainCanvas.addCommand(aboutCommand);
    mainCanvas.setCommandListener(this);
    
    // For faster graphics
    graphics = mainCanvas.graphics;

    // Create the BASIC object with this as the host
    basic = new BASIC(this);

    // Create the I/O channels
    recordStores = new RecordStore[10];
    // Ten channels numbered 0 to 9. Every per-channel array is indexed by channel number and must
    // match the 0..9 range checks.
    httpConnections = new HttpConnection[10];
    inputStreams = new InputStream[10];
    outputStreams = new OutputStream[10];
    byteInputs = new ByteArrayInputStream[10];
    byteOutputs = new ByteArrayOutputStream[10];
    dataInputs = new DataInputStream[10];
    dataOutputs = new DataOutputStream[10];
    positions = new int[10];
    recordIndexes = new int[10];
    // Every channel starts closed at record position 0.
    for(int channel = 0 ; channel < 10 ; channel++)
      {
      recordStores[channel] = null;
      httpConnections[channel] = null;
      inputStreams[channel] = null;
      outputStreams[channel] = null;
      byteInputs[channel] = null;
      byteOutputs[channel] = null;
      dataInputs[channel] = null;
      dataOutputs[channel] = null;
      positions[channel] = 0;
      recordIndexes[channel] = 0;
      }
    
    // Read the serial number from the RMS or leave empty if trial version
    byte[] bytes = readRecord(".SERIALNUM");
    // A missing store, an empty string or an unreadable record all leave serialNumber null, which
    // means trial mode everywhere in this class.
    if(bytes != null)
      {
      try
        {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dais = new DataInputStream(bais);
        serialNumber = dais.readUTF();
        if(serialNumber != null && serialNumber.length() == 0)
          serialNumber = null;
        }
      catch(IOException e)
        {
        serialNumber = null;
        }
      }
    else
      serialNumber = null;

    // Set the application title based on the registration
    if(serialNumber == null)
      title = "Mobile BASIC 1.2 (Trial)";
    else
      title = "Mobile BASIC 1.2";
      
    // Create an about form
    aboutForm = new Form(title);
    aboutForm.append(new StringItem("", "Copyright (c) 2003, Example Software Co."));
    if(serialNumber == null)
      {
      aboutForm.setTicker(new Ticker("Trial Version"));
      aboutForm.append(new StringItem("Trial Version: ", "This version can be unlocked by obtaining a username and password from http://www.programs.example/"));
      }
    if(serialNumber == null)
      aboutForm.append(new StringItem("Extra Subscription services: ", "1) Upload and Download your Mobile BASIC programs to the Internet, 2) Edit your uploaded Mobile BASIC programs using a convenient Internet Browser. Visit http://www.programs.example/ to find out more."));
    // These are read once when the MIDlet is built, and the About form does not update them later.
    aboutForm.append(new StringItem("Total Memory=", Long.toString(runtime.totalMemory())));
    aboutForm.append(new StringItem("Free Memory=", Long.toString(runtime.freeMemory())));
    String value = null;
    // Properties the platform does not define return null and are left off the form.
    if((value = System.getProperty("microedition.platform")) != null)
      aboutForm.append(new StringItem("microedition.platform=", value));
    if((value = System.getProperty("microedition.configuration")) != null)
      aboutForm.append(new StringItem("microedition.configuration=", value));
    if((value = System.getProperty("microedition.profiles")) != null)
      aboutForm.append(new StringItem("microedition.profiles=", value));
    aboutForm.addCommand(backCommand);
    aboutForm.setCommandListener(this);

    // Create an exit list and populate it
    exitList = new List("Exit BASIC?", List.IMPLICIT);
    exitList.append("No", null);
    exitList.append("Yes", null);
    exitList.addCommand(backCommand);
    exitList.setCommandListener(this);

    // Load the command, keyword and function lists
    InputStream stream = getClass().getResourceAsStream("/com/elrivan/midlet/CommandList.txt");
    // A missing resource leaves the matching list null, and its menu command then shows nothing.
    if(stream != null)
      commandList = BASIC.readList(stream);
    stream = getClass().getResourceAsStream("/com/elrivan/midlet/KeywordList.txt");
    if(stream != null)
      keywordList = BASIC.readList(stream);
    stream = getClass().getResourceAsStream("/com/elrivan/midlet/FunctionList.txt");
    if(stream != null)
      functionList = BASIC.readList(stream);

    // Set the canvas to be the current window
    display.setCurrent(mainCanvas);
    }
  
  /***************************************************************************
   * Handle commands
   ***************************************************************************/
  public void commandAction(Command command, Displayable displayable)
    {
    // A single-purpose input form
    if(inputForm != null && displayable == inputForm)
      {
      // Result is ok or cancel
      inputResult = (command == okCommand) ? 1 : -1;
      
      // Wake up blocked thread
      synchronized(lock)
        {
        // inputResult is set before the notify, so the waiting thread sees it once it wakes. This
        // branch is tested first so the form's own OK and cancel commands never fall through to
        // the other handlers.
        lock.notify();
        }
      }
    
    // Back to the main canvas
    else if(command == backCommand)
      {
      display.setCurrent(mainCanvas);
      }

    // Handle list selection
    else if(loadList != null && displayable == loadList)
      {
      // If select selected
      if(command == List.SELECT_COMMAND)
        {
        // Get the name of the record store to load
        int index = loadList.getSelectedIndex();
        // getSelectedIndex gives -1 for an empty list, such as a Load list with no stores.
        if(index != -1)
          {
          String name = loadList.getString(index);
          if(name != null)
            {
            // Populate from built-in command list or from a named record
            if(!loadingRecord)
              {
              // A command, keyword or function name is typed into the canvas one character at a
              // time, as if keyed.
              for(int i = 0 ; i < name.length() ; i++)
                mainCanvas.addChar(name.charAt(i));
              }

            // Else read the RMS into a new string buffer
            else
              {
              // Read the record, then parse it
              byte[] bytes = readRecord(name);
              // A store that cannot be read is skipped without a message.
              if(bytes != null)
                BASIC.loadProgram(new ByteArrayInputStream(bytes));
              }
            }
          }

        // Flush the command list and return to main canvas
        loadList = null;    
        // Clearing loadList makes later events from the old list fall through to the other
        // branches.
        display.setCurrent(mainCanvas);
        }
      }
    else if(displayable == exitList)
      {
      // If select selected
      if(command == List.SELECT_COMMAND)
        {
        // If yes is selected
        if(exitList.getSelectedIndex() == 1)
          {
          // Index 1 is the "Yes" entry appended in the constructor.
          destroyApp(false);
          notifyDestroyed();
          }
        display.setCurrent(mainCanvas);
        }
      }
    
    // Exit BASIC command
    else if(command == exitCommand)
      {
      // The exit list always opens on "No".
      exitList.setSelectedIndex(0, true);
      display.setCurrent(exitList);
      }
    
    // Stop BASIC command
    else if(command == stopCommand)
      {
      BASIC.stop();
      }
    
    // About form command
    else if(command == aboutCommand)
      {
      // Just display the form
      display.setCurrent(aboutForm);
      }
    
    // Network I/O startup with no name provided
    else if(command == networkCommand)
      {
      // Start the network helper
      networkHelper.start(this, basic, null);
      }
      
    // Load record command
    else if(command == loadCommand)
      {
      // Get a list of names and create a list
      String names[] = RecordStore.listRecordStores();
      // listRecordStores returns null when the MIDlet has no stores, and the list is then left
      // empty.
      loadList = new List("Load", List.IMPLICIT);
      // loadingRecord tells the SELECT handler that entries are store names to load, not words to
      // insert.
      loadingRecord = true;
      // Names starting with '.', such as .SERIALNUM, are kept out of the Load list.
      if(names != null)
        {
        // Populate the list, ignore system-reserved names starting with '.'
        for(int i = 0 ; i < names.length ; i++)
          if(names[i].charAt(0) != '.')
            loadList.append(names[i], null);
        }

      // Display the list
      loadList.addCommand(backCommand);
      loadList.setCommandListener(this);
      display.setCurrent(loadList);
      }

    // Other display command lists
    else
      {
      // Handle the other menu/selection of command, keyword or function
      String title = null;
      Vector items = null;
      if(command == commandsCommand)
        {
        title = "Commands";
        items = commandList;
        }
      else if(command == keywordsCommand)
        {
        title = "Keywords";
        items = keywordList;
        }
      else if(command == functionsCommand)
        {
        title = "Functions";
        items = functionList;
        }
      // Any command other than these three leaves items null and does nothing.
      if(items != null)
        {
        // Create the list in title and populate it
        loadList = new List(title, List.IMPLICIT);
        loadingRecord = false;
        for(int i = 0 ; i < items.size() ; i++)
          loadList.append((String)items.elementAt(i), null);

        // Display the list
        loadList.addCommand(backCommand);
        loadList.setCommandListener(this);
        display.setCurrent(loadList);
        }
      }
    }
  
  /***************************************************************************
   * Display an input form, wait for command then return okay or cancel result
   ***************************************************************************/
  private int showAndWait(String title, String okTitle, String cancelTitle,
                                                                    Item item)
    {
    // Display the specified title, with the specified ok and cancel handlers
    inputForm = new Form(title);
    // Must run on the BASIC thread, not the UI thread, because it blocks on lock until
    // commandAction sees a command on this form. Returns 1 for OK and -1 for any other command.
    // With no OK title the form can only return -1.
    inputForm.append(item);
    if(okTitle != null)
      {
      okCommand = new Command(okTitle, Command.OK, 1);
      inputForm.addCommand(okCommand);
      }
    if(cancelTitle != null)
      {
      cancelCommand = new Command(cancelTitle, Command.BACK, 1);
      inputForm.addCommand(cancelCommand);
      }
    inputForm.setCommandListener(this);
    display.setCurrent(inputForm);
    
    // Wait for the command
    synchronized(lock)
      {
      // There is no timeout. Only the notify in commandAction or an interrupt ends the wait.
      try { lock.wait(); } catch(Exception e) { }
      }
    
    // Return result
    mainCanvas.refresh();
    display.setCurrent(mainCanvas);
    return(inputResult);
    }

  // Run the auto-run program (if any)
  public void runAutorun()
    {
    // If an auto-run file exists then read it as input
    InputStream stream = getClass().getResourceAsStream("/com/elrivan/Autorun.bas");
    // Autorun.bas is a resource packed with the application. Without it nothing runs here.
    if(stream != null)
      {
      BASIC.loadProgram(stream);
      BASIC.executeLine("RUN");
      }
    }
  
  /***************************************************************************
   * Thread processing
   ***************************************************************************/
  public void run()
    {
    // Run the auto-run program, if there is one
    if(serialNumber != null)
      runAutorun();

    // Display the machine name and version
    printText(title);
    // run() is started by the first startApp only. The autorun program runs only when a serial
    // number was read, and it runs before the READY loop.
    BASIC.start();

    // Starting at 0 makes a trial copy show the About form before the first prompt, then again
    // after every 15 lines.
    int reminder = 0;
    for(;;)
      {
      // Add commands back
      mainCanvas.addCommand(commandsCommand);
      // The word lists, Load and Network are offered only while waiting at READY.
      mainCanvas.addCommand(keywordsCommand);
      mainCanvas.addCommand(functionsCommand);
      mainCanvas.addCommand(loadCommand);
      mainCanvas.addCommand(networkCommand);
      
      // And for trial version, show the about form every 15 lines
      if(serialNumber == null)
        {
        if(--reminder <= 0)
          {
          commandAction(aboutCommand, mainCanvas);
          reminder = 15;
          }
        }
      
      // Wait for a line of text
      mainCanvas.print("READY\n");
      String line = mainCanvas.readLine("", null);

      // Remove commands
      mainCanvas.removeCommand(commandsCommand);
      // These are taken away while a line runs, which leaves Stop as the only item command during
      // execution.
      mainCanvas.removeCommand(keywordsCommand);
      mainCanvas.removeCommand(functionsCommand);
      mainCanvas.removeCommand(loadCommand);
      mainCanvas.removeCommand(networkCommand);

      // Add a stop command for while processing BASIC
      mainCanvas.addCommand(stopCommand);
      
      mainCanvas.flush();
      BASIC.executeLine(line);
      mainCanvas.flush();
      
      // Remove the stop command
      mainCanvas.removeCommand(stopCommand);
      }
    }
      
  /***************************************************************************
   * Open an HTTP connection or RMS store
   ***************************************************************************/
  public void openChannel(int channel, String name, boolean writeAccess)
    {
    // In range
    if(channel >= 0 && channel < 10)
      {
      // Channel must not be open
      if(recordStores[channel] == null && httpConnections[channel] == null)
        {
        // Open an HTTP connection or an RMS store
        if(name.startsWith("http:"))
          {
          // Only names beginning "http:" take this path. Any other name is treated as an RMS store
          // name. A channel counts as free only when it holds neither a store nor a connection.
          try
            {
            // Open a read/write connection
            httpConnections[channel] = (HttpConnection)Connector.open(name,
                                                          Connector.READ_WRITE);
    
            // Use the POST method
            httpConnections[channel].setRequestMethod(HttpConnection.POST);
            // Request properties have to be set before a stream is opened, and prepareChannel
            // opens streams only on the first read or write.
            httpConnections[channel].setRequestProperty("User-Agent",
                  "Profile/MIDP-1.0 Configuration/CLCD-1.0 (Mobile BASIC 1.0)");
            httpConnections[channel].setRequestProperty("Content-Language","en-US");
            httpConnections[channel].setRequestProperty("Accept", "text/plain");
            httpConnections[channel].setRequestProperty("Content-Type", "text/plain");
            httpConnections[channel].setRequestProperty("Connection", "close");
    
            // Set binary stream buffers
            byteInputs[channel] = null;
            // HTTP channels never use the byte buffers. Reads and writes go straight to the
            // connection streams.
            byteOutputs[channel] = null;
            dataInputs[channel] = null;
            dataOutputs[channel] = null;
            }
          catch(Exception e)
            {
            // Generate BASIC error
            throw new BASICException(4101, e.getClass().getName());
            }
          }
        else
          {
          // Open an RMS store or generate error
          try
            {
            // Open the RMS store, creating it only when it is opened for writing
            recordStores[channel] = RecordStore.openRecordStore(name,
                                                                  writeAccess);
            }
          catch(RecordStoreNotFoundException e)
            {
            // The create flag is writeAccess. Write access creates an empty store if needed, while
            // read access fails here when the store is missing. Error codes in this
            // class are 4096 invalid channel, 4098 in use, 4099 not open, 4100 not found and 4101
            // I/O error.
            throw new BASICException(4100, "\"" + name + "\" not found");
            }
          catch(Exception e)
            {
            throw new BASICException(4101, "I/O Error");
            }
          }
        
        // Set initial position and record index
        positions[channel] = 0;
        // Position 0 with index 1 makes the first read or write load record 1, since RMS record
        // IDs start at 1.
        recordIndexes[channel] = 1;
        }
      else
        throw new BASICException(4098, "Channel " + channel + " already in use");
      }
    else
      throw new BASICException(4096, "Invalid channel");
    }
    
  /***************************************************************************
   * Close a channel
   ***************************************************************************/
  public void closeChannel(int channel)
    {
    // An out-of-range channel raises 4096. An in-range channel that was never opened is simply
    // cleared.
    if(channel >= 0 && channel < 10)
      {
      // Close RMS store or http connection (if open)
      try
        {
        // Close RMS store
        if(recordStores[channel] != null)
          {
          // Force writing of RMS
          if(dataOutputs[channel] != null)
            {
            // Setting the wanted index to 0 makes it differ from the current position, unless that
            // is also 0, so prepareChannel writes out the buffer. Index 0 also skips reading any
            // record back.
            recordIndexes[channel] = 0;
            prepareChannel(channel, false);
            }

          // Close RMS store
          recordStores[channel].closeRecordStore();
          recordStores[channel] = null;
          }

        // Close HttpConnection support objects
        if(outputStreams[channel] != null)
          outputStreams[channel].close();
        // HTTP streams are closed before the connection itself.
        if(inputStreams[channel] != null)
          inputStreams[channel].close();

        // Close HttpConnection
        if(httpConnections[channel] != null)
          httpConnections[channel].close();
        }
      catch(Exception e)
        {
        throw new BASICException(4101, "I/O Error");
        }
      finally
        {
        // The handles are cleared even when a close fails, so the channel can be opened again
        // after an I/O error. positions and recordIndexes are left for openChannel to reset.
        dataOutputs[channel] = null;
        dataInputs[channel] = null;
        byteOutputs[channel] = null;
        byteInputs[channel] = null;
        outputStreams[channel] = null;
        inputStreams[channel] = null;
        httpConnections[channel] = null;
        // A store is closed here when writing out its buffered record failed
        if(recordStores[channel] != null)
          try { recordStores[channel].closeRecordStore(); } catch(Exception e2) { }
        recordStores[channel] = null;
        }
      }
    else
      // Invalid channel
      throw new BASICException(4096, "Invalid channel");
    }

  /***************************************************************************
   * Close all open channels
   ***************************************************************************/
  public void closeAllChannels()
    {
    // Close each channel in turn
    for(int channel = 0 ; channel < 10 ; channel++)
      closeChannel(channel);
    }

  /***************************************************************************
   * Return the last position read/written
   ***************************************************************************/
  public int getPosition(int channel)
    {
    // There is no range check here. channel must be 0..9, or an array index exception escapes
    // instead of a BASIC error.
    return(positions[channel]);
    }

  /***************************************************************************
   * Set the next record, this is to avoid having to loop to seek in record
   * oriented RMS storage systems
   ***************************************************************************/
  public void setRecordIndex(int channel, int recordIndex)
    {
    // Takes effect at the next read or write. That access first writes out any record buffered for
    // the old position. channel must be 0..9.
    recordIndexes[channel] = recordIndex;
    }

  /***************************************************************************
   * Prepare an HttpConnection or RMS store for reading/writing at the current
   * position
   ***************************************************************************/
  private void prepareChannel(int channel, boolean writeAccess)
    {
    // Must be in range
    if(channel >= 0 && channel < 10)
      {
      // HTTP connection
      if(httpConnections[channel] != null)
        {
        // HTTP streams are opened once, on the first write or the first read, and are reused after
        // that.
        try
          {
          // Open read or write stream if necessary
          if(writeAccess)
            {
            // Open the output stream if necessary
            if(outputStreams[channel] == null)
              {
              outputStreams[channel] = httpConnections[channel].openOutputStream();
              dataOutputs[channel] = new DataOutputStream(outputStreams[channel]);
              }
            }
          else
            {
            // Open the input stream if necessary
            if(inputStreams[channel] == null)
              {
              inputStreams[channel] = httpConnections[channel].openInputStream();
              dataInputs[channel] = new DataInputStream(inputStreams[channel]);
              }
            }
          }
        catch (Exception e)
          {
          throw new BASICException(4101, e.getClass().getName());
          }
        }

      // RMS store
      else
        {
        // Must be open
        if(recordStores[channel] == null)
          throw new BASICException(4099, "Channel not open");
    
        // If the current record is different to the one we want to access
        if(recordIndexes[channel] != positions[channel])
          {
          // If the output stream has been opened then flush the current record
          if(byteOutputs[channel] != null)
            {
            // Get the contents of the ByteArrayOutputStream as a byte array
            byte[] bytes = byteOutputs[channel].toByteArray();
    
            // If there were any bytes then write the array to the RMS
            if(bytes != null)
              {
              // positions holds the record whose bytes are buffered and recordIndexes the one
              // wanted next. When they differ, the buffered output is first written back to the
              // record at positions. Replacing it in place keeps later records where they are.
              try
                {
                // Try to replace it (if it already exists)
                recordStores[channel].setRecord(positions[channel], bytes, 0,
                                                                bytes.length);
                }
              catch(InvalidRecordIDException e)
                {
                // Doesn't exist, so scan through adding records from the last
                // position up to the position that we need. Note that if there
                // is an I/O error then an exception is generated
                try
                  {
                  // No record with this ID exists yet, so records are appended, each a copy of
                  // these bytes, until the store hands back the ID of the current position. With
                  // the position at 3 and a store holding only record 1, records 2 and 3 are both
                  // added with these bytes.
                  while(recordStores[channel].addRecord(bytes, 0,
                                          bytes.length) != positions[channel]);
                  }
                catch(Exception e2)
                  {
                  throw new BASICException(4101, "I/O Error");
                  }
                }
              catch(Exception e2)
                {
                throw new BASICException(4101, "I/O Error");
                }
    
              // Cause new output stream to be created
              byteOutputs[channel] = null;
              // Dropping both buffers makes the next write start an empty record instead of adding
              // to the one just stored.
              dataOutputs[channel] = null;
              }
            }
    
          // Prepare for reading with a new input stream
          if(recordIndexes[channel] > 0)
            {
            // If record exists, open with an input stream
            try
              {
              // An index of 0 means no record is read, which is how closeChannel asks only for a
              // flush. A positive index loads that record's bytes for the read calls. A record
              // that cannot be read leaves no input.
              byte[] bytes = recordStores[channel].getRecord(recordIndexes[channel]);
              if(bytes != null)
                {
                // Open the input stream
                byteInputs[channel] = new ByteArrayInputStream(bytes);
                dataInputs[channel] = new DataInputStream(byteInputs[channel]);
                }
              }
            catch(RecordStoreException e)
              {
              byteInputs[channel] = null;
              dataInputs[channel] = null;
              }
            }
          
          // Set the position as the current
          positions[channel] = recordIndexes[channel];
          }

        // A read needs a record, which a new store or a record only written so far doesn't have
        if(!writeAccess && recordIndexes[channel] > 0 && dataInputs[channel] == null)
          throw new BASICException(4101, "I/O Error");
    
        // If writing
        if(writeAccess)
          {
          // Open the output stream if necessary
          if(byteOutputs[channel] == null)
            {
            // Writes to an RMS channel only fill this memory buffer. Nothing reaches the store
            // until the record index changes or the channel is closed.
            byteOutputs[channel] = new ByteArrayOutputStream();
            dataOutputs[channel] = new DataOutputStream(byteOutputs[channel]);
            }
          }
        }
      }
    else
      throw new BASICException(4096, "Invalid channel");
    }
    
  /***************************************************************************
   * Return a handle to the data input stream
   ***************************************************************************/
  public DataInputStream getDataInput(int channel)
    {
    // Prepare the channel for reading
    prepareChannel(channel, false);
    
    // Return the input
    return(dataInputs[channel]);
    }
    
  /***************************************************************************
   * Return a handle to the data output stream
   ***************************************************************************/
  public DataOutputStream getDataOutput(int channel)
    {
    // Prepare the channel for writing
    prepareChannel(channel, true);
    
    // Return the output
    return(dataOutputs[channel]);
    }
    
  /***************************************************************************
   * Write an 8-bit signed value
   ***************************************************************************/
  public void writeByte2(int channel, int value)
    {
    // Prepare the channel for writing
    prepareChannel(channel, true);
    
    // Write the value
    try
      {
      // On an RMS channel this lands in the memory buffer, not in the store.
      dataOutputs[channel].writeByte(value);
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Write a 32-bit signed value
   ***************************************************************************/
  public void writeInt2(int channel, int value)
    {
    // Prepare the channel for writing
    prepareChannel(channel, true);
    
    // Write the value
    try
      {
      dataOutputs[channel].writeInt(value);
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Write a UTF-8 string
   ***************************************************************************/
  public void writeUTF2(int channel, String value)
    {
    // Prepare the channel for writing
    prepareChannel(channel, true);
    
    // Write the value
    try
      {
      dataOutputs[channel].writeUTF(value);
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Read an 8-bit signed byte
   ***************************************************************************/
  public int readByte2(int channel)
    {
    // Prepare the channel for reading
    prepareChannel(channel, false);
    
    // Read the value
    try
      {
      // On an RMS channel this reads from the record loaded by prepareChannel. Reading past its
      // end raises an EOFException, which is reported as 4101 with the class name.
      return(dataInputs[channel].readByte());
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Read a 32-bit signed int
   ***************************************************************************/
  public int readInt2(int channel)
    {
    // Prepare the channel for reading
    prepareChannel(channel, false);
    
    // Read the value
    try
      {
      return(dataInputs[channel].readInt());
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }

  /***************************************************************************
   * Read a UTF-8 string
   ***************************************************************************/
  public String readUTF2(int channel)
    {
    // Prepare the channel for reading
    prepareChannel(channel, false);
    
    // Read the value
    try
      {
      return(dataInputs[channel].readUTF());
      }
    catch (IOException e)
      {
      throw new BASICException(4101, e.getClass().getName());
      }
    }
    
  /***************************************************************************
   * BASIC console output
   ***************************************************************************/
  public void printText(String text)
    {
    mainCanvas.print(text);
    }

  /***************************************************************************
   * Clear the screen
   ***************************************************************************/
  public void clearScreen()
    {
    // Clear the screen white
    graphics.setColor(0xffffff);
    // Leaves the drawing colour black, whatever it was before.
    graphics.fillRect(0, 0, mainCanvas.getWidth(), mainCanvas.getHeight());
    graphics.setColor(0x000000);
    }

  /***************************************************************************
   * Draw a line
   ***************************************************************************/
  public void drawLine(int x1, int y1, int x2, int y2)
    {
    graphics.drawLine(x1, y1, x2, y2);
    }

  /***************************************************************************
   * Fill a rectangle
   ***************************************************************************/
  public void fillRect(int x, int y, int width, int height)
    {
    graphics.fillRect(x, y, width, height);
    }

  /***************************************************************************
   * Draw a rectangle
   ***************************************************************************/
  public void drawRect(int x, int y, int width, int height)
    {
    graphics.drawRect(x, y, width, height);
    }

  /***************************************************************************
   * Fill a rounded rectangle
   ***************************************************************************/
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
    graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

  /***************************************************************************
   * Draw a rounded rectangle
   ***************************************************************************/
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
    graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

  /***************************************************************************
   * Fill an arc
   ***************************************************************************/
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

  /***************************************************************************
   * Draw an arc
   ***************************************************************************/
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

  /***************************************************************************
   * Set the drawing colour
   ***************************************************************************/
  public void setColor(int red, int green, int blue)
    {
    graphics.setColor(red, green, blue);
    }

  /***************************************************************************
   * Paint region
   ***************************************************************************/
  public void paintRegion(int x1, int y1, int width, int height, int x2, int y2)
    {
    mainCanvas.paintRegion(x1, y1, width, height, x2, y2);
    }

  /***************************************************************************
   * Display a text box
   ***************************************************************************/
  public void drawTextBox(String message, int x, int y, int width, int height)
    {
    mainCanvas.drawTextBox(message, x, y, width, height);
    }

  /***************************************************************************
   * Show a titled message
   ***************************************************************************/
  public void showMessage(String title, String message)
    {
    mainCanvas.showMessage(title, message);
    }

  /***************************************************************************
   * Print at the specified position
   ***************************************************************************/
  public void printAt(String text, int x, int y)
    {
    mainCanvas.printAt(text, x, y);
    }

  /***************************************************************************
   * Search for text
   ***************************************************************************/
  public int searchText(String text, String find)
    {
    return(mainCanvas.searchText(text, find));
    }

  /***************************************************************************
   * Draw a string of text at the specified position
   ***************************************************************************/
  public void drawText(String text, int x, int y)
    {
    // The y coordinate is the top of the text, not its baseline.
    graphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }

  /***************************************************************************
   * Get the width of the canvas in pixels
   ***************************************************************************/
  public int getWidth()
    {
    return(mainCanvas.getWidth());
    }

  /***************************************************************************
   * Get the height of the canvas in pixels
   ***************************************************************************/
  public int getHeight()
    {
    return(mainCanvas.getHeight());
    }

  /***************************************************************************
   * Check if color display
   ***************************************************************************/
  public int isColor()
    {
    // BASIC gets 1 or 0 instead of a boolean.
    return(display.isColor() ? 1 : 0);
    }

  /***************************************************************************
   * Check number of colors
   ***************************************************************************/
  public int numColors()
    {
    return(display.numColors());
    }

  /***************************************************************************
   * Get the width of a string in pixels
   ***************************************************************************/
  public int stringWidth(String text)
    {
    return(mainCanvas.font.stringWidth(text));
    }

  /***************************************************************************
   * Get the height of the font in pixels
   ***************************************************************************/
  public int fontHeight(String text)
    {
    // The text argument is ignored, because every string has the font's height.
    return(mainCanvas.font.getHeight());
    }

  /***************************************************************************
   * Get the individual bits of the canvas key state
   ***************************************************************************/
  public int getFlag1()
    {
    // Each getFlag returns the bit's own value, not 0 or 1. For example, getFlag4 gives 4 when
    // that key bit is set and 0 otherwise.
    return(mainCanvas.keyState & 1);
    }

  public int getFlag2()
    {
    return(mainCanvas.keyState & 2);
    }

  public int getFlag4()
    {
    return(mainCanvas.keyState & 4);
    }

  public int getFlag8()
    {
    return(mainCanvas.keyState & 8);
    }

  public int getFlag16()
    {
    return(mainCanvas.keyState & 0x10);
    }

  public int getFlag32()
    {
    return(mainCanvas.keyState & 0x20);
    }

  public int getFlag64()
    {
    return(mainCanvas.keyState & 0x40);
    }
    
  public int getFlag128()
    {
    return(mainCanvas.keyState & 0x80);
    }

  public int getFlag256()
    {
    return(mainCanvas.keyState & 0x100);
    }

  /***************************************************************************
   * Get real time clock objects
   ***************************************************************************/
  public int getYear(Date date)
    {
    // All the date getters share one Calendar and reset its time on each call, so each result
    // describes only the given date in the default time zone.
    calendar.setTime(date);
    return(calendar.get(Calendar.YEAR));
    }

  public int getMonth(Date date)
    {
    calendar.setTime(date);
    // Calendar months count from 0, so adding 1 gives 1 for January through 12 for December.
    return(calendar.get(Calendar.MONTH) + 1);
    }

  public int getDay(Date date)
    {
    calendar.setTime(date);
    // Calendar.DATE is the day of the month, 1 to 31.
    return(calendar.get(Calendar.DATE));
    }

  public int getHour(Date date)
    {
    calendar.setTime(date);
    return(calendar.get(Calendar.HOUR_OF_DAY));
    }

  public int getMinute(Date date)
    {
    calendar.setTime(date);
    return(calendar.get(Calendar.MINUTE));
    }

  public int getSecond(Date date)
    {
    calendar.setTime(date);
    return(calendar.get(Calendar.SECOND));
    }

  public int getMillisecond(Date date)
    {
    calendar.setTime(date);
    return(calendar.get(Calendar.MILLISECOND));
    }

  /***************************************************************************
   * Get list of store names
   ***************************************************************************/
  public String[] listStoreNames()
    {
    // The result includes names starting with '.', and it may be null when there are no stores.
    return(RecordStore.listRecordStores());
    }

  /***************************************************************************
   * Prompt the user for input
   ***************************************************************************/
  public String promptInput(String prompt, String defaultText)
    {
    // Switch to the main canvas if necessary
    Displayable displayable = display.getCurrent();
    // The input line is read on the canvas, and whatever screen was showing before is put back
    // afterwards.
    if(displayable != mainCanvas)
      display.setCurrent(mainCanvas);
    
    // Display the prompt and wait for result
    String result = mainCanvas.readLine(prompt, defaultText);
    
    // Restore last form if necessary
    if(displayable != mainCanvas)
      display.setCurrent(displayable);
    
    // Return the result
    return(result);
    }

  /***************************************************************************
   * Exit the MIDlet
   ***************************************************************************/
  public void quit()
    {
    // Same shutdown steps as choosing "Yes" on the exit list.
    destroyApp(false);
    notifyDestroyed();
    }

  /***************************************************************************
   * Delete the specified RMS store
   ***************************************************************************/
  public void deleteStore(String name)
    {
    // A missing store, or one that cannot be deleted, is ignored without error.
    try
      {
      RecordStore.deleteRecordStore(name);
      }
    catch(RecordStoreNotFoundException e)
      {
      // Ignore
      }
    catch(RecordStoreException e)
      {
      // Ignore
      }
    }

  /***************************************************************************
   * Read text from the user with options
   ***************************************************************************/
  public String textInput(String title, String okText, String cancelText,
                          String label, String defaultText, int maxLength, 
                                                                int flags)
    {
    String text = null;

    // Get the flags
    int javaFlags = 0;
    // BASIC type codes 0..5 map to TextField constraints: 0 any text, 1 masked password, 2
    // numeric, 3 e-mail, 4 phone number and 5 URL.
    switch(flags)
      {
      case 0:
        javaFlags = TextField.ANY;
        break;
      case 1:
        javaFlags = TextField.ANY | TextField.PASSWORD;
        break;
      case 2:
        javaFlags = TextField.NUMERIC;
        break;
      case 3:
        javaFlags = TextField.EMAILADDR;
        break;
      case 4:
        javaFlags = TextField.PHONENUMBER;
        break;
      case 5:
        javaFlags = TextField.URL;
        break;
      default:
        throw new BASICException(6, "type must be 0..5");
      }

    // If maximum length is >0
    if(maxLength >0)
      {
      // Display the text field
      try
        {
        // TextField throws IllegalArgumentException for a default text longer than maxLength or
        // one that breaks the constraints.
        TextField entry = new TextField(label, defaultText, maxLength,
                                                                javaFlags);
        // Cancel leaves text null, so BASIC can tell a cancel from an empty entry.
        if(showAndWait(title, okText, cancelText, entry) == 1)
          text = entry.getString();
        }
      catch(IllegalArgumentException e)
        {
        throw new BASICException(6, "Invalid default text");
        }
      }
    else
      throw new BASICException(6, "Maximum length must be >0");
      
    return(text);
    }

  /***************************************************************************
   * Read date/time from the user
   ***************************************************************************/
  public Date dateInput(String title, String okText, String cancelText,
                        String label, Date defaultDate, int mode)
    {
    // Get the input mode
    int javaMode;
    // Mode 1 asks for a date, 2 for a time, and any other value for both.
    if(mode == 1)
      javaMode = DateField.DATE;
    else if(mode == 2)
      javaMode = DateField.TIME;
    else
      javaMode = DateField.DATE_TIME;

    // Create the date field
    DateField entry = new DateField(label, javaMode);
    if(defaultDate != null)
      entry.setDate(defaultDate);
    Date date;
    // Cancel returns null. OK can also return null when the field was never given a value.
    if(showAndWait(title, okText, cancelText, entry) == 1)
      date = entry.getDate();
    else
      date = null;
      
    return(date);
    }

  /***************************************************************************
   * Read choice from the user
   ***************************************************************************/
  public int choiceInput(String title, String okText, String cancelText,
                         String label, String choices[], int mode)
    {
    // Stays -1 when the form is cancelled, in either mode.
    int result = -1;
    
    // In range then create a selection
    int javaChoice = ChoiceGroup.EXCLUSIVE;
    // Mode 0 is a single choice that returns the selected index. Any other mode allows several
    // choices and returns a bit mask.
    if(mode == 0)
      javaChoice = ChoiceGroup.EXCLUSIVE;
    else
      {
      // A multiple choice result is packed into one int with one bit per item, so at most 32 items
      // fit.
      if(choices.length <=32)
        javaChoice = ChoiceGroup.MULTIPLE;
      else
        throw new BASICException(6, "Maximum of 32 items in a multiple choice");
      }
    ChoiceGroup entry = new ChoiceGroup(label, javaChoice, choices, null);

    // Display the choice field
    if(showAndWait(title, okText, cancelText, entry) == 1)
      {
      // Return the index (exclusive) or flags (multiple)
      if(javaChoice == ChoiceGroup.MULTIPLE)
        {
        result = 0;
        boolean flags[] = new boolean[32];
        entry.getSelectedFlags(flags);
        // Walking from item 31 down to 0 and shifting left each time puts item 0 in bit 0. With
        // items 0 and 2 of three selected the result is 5. Item 31 lands in the sign bit and makes
        // the result negative.
        for(int f = 31 ; f >=0 ; f--)
          {
          result <<= 1;
          if(flags[f])
            result |= 1;
          }
        }
      else
        result = entry.getSelectedIndex();
      }
    return(result);
    }

  /***************************************************************************
   * Read value from a gauge
   ***************************************************************************/
  public int gaugeInput(String title, String okText, String cancelText,
              String label, int maximum, int initial, int interactive)
    {
    // In range
    int result = -1;
    // The gauge needs a positive maximum. Cancel returns -1.
    if(maximum >0)
      {
      // Only interactive == 1 lets the user move the gauge. Any other value only displays it.
      Gauge entry = new Gauge(label, interactive == 1, maximum, initial);
      if(showAndWait(title, okText, cancelText, entry) == 1)
        result = entry.getValue();
      }
    else
      throw new BASICException(6, "Maximum value must be >0");
    return(result);
    }

  /***************************************************************************
   * Display static text
   ***************************************************************************/
  public int showTextItem(String title, String okText, String cancelText,
                        String label, String text)
    {
    // Returns 1 for OK and -1 otherwise, like the other input forms.
    return(showAndWait(title, okText, cancelText, new StringItem(label, text)));
    }
  }
