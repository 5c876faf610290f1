/*
 * Runs one request and reply exchange with a remote gateway on a background thread, then turns the
 * reply into an on-screen form or an action. start launches a worker only when none is running.
 * run builds the URL from the triggering command, writes the request body, then parses a reply
 * header and opcode. The reply's labels and URLs become the new okCommand, backCommand, okUrl and
 * backUrl, and the form uses this object as its listener, so each button press starts the next
 * exchange. uploadMode, inputField and choiceGroup carry what one reply set into the next request.
 */
package com.elrivan.midlet;

import com.elrivan.core.BASIC;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class NetworkTask implements Runnable, CommandListener {
  private Alert errorAlert;
  private Form waitForm, resultForm;

  private ChoiceGroup choiceGroup;
  /**
   * Flat label/value pairs: even indexes are labels shown in choiceGroup, odd indexes are suffixes
   * appended to okUrl; for example ["A","?x=1","B","?x=2"] with B selected sends okUrl+"?x=2".
   */
  private Vector listItems;

  private TextField inputField;
  private StringItem displayItem;

  private Command okCommand,backCommand;
  private String okUrl,backUrl;

  /**
   * Set by an UPLOAD reply and read by the next OK request, which then sends the program instead
   * of text.
   */
  private boolean uploadMode=false;

  /**
   * Non-null while an exchange runs; start checks it to avoid overlapping threads, and run clears
   * it on every exit path.
   */
  private Thread worker=null;

  private ElriVan midlet;
  private BASIC basic;

  /**
   * The command that triggered the current exchange; null means first contact.
   */
  private Command pendingCommand;

  public NetworkTask() {
    waitForm = new Form("Network");

    waitForm.append(new StringItem("","Please wait - accessing Network"));
  }

  /**
   * Calls made while a worker is running are ignored, so a second press during a request is
   * dropped.
   */
  public void start (ElriVan midlet,BASIC basic,Command pendingCommand) {
    if (worker==null) {
      this.midlet=midlet;
      this.basic=basic;
      this.pendingCommand=pendingCommand;
      worker=new Thread(this);
      worker.start();
    }
  }

  /**
   * Keeps the midlet and basic from the first start call; only the command changes.
   */
  public void commandAction(Command command,Displayable display) {
    start(midlet,basic,command);
  }

  public void run() {
    errorAlert = null;
    midlet.display.setCurrent(waitForm);
    StringBuffer url = new StringBuffer();
    boolean needVers=false;
    if (pendingCommand != null) {
      if (pendingCommand == okCommand) {
        url.append(okUrl);
        if (choiceGroup != null) {
          // getSelectedIndex returns -1 with no selection, in which case only okUrl is sent;
          // otherwise index i maps to the value at i*2+1.
          int i=choiceGroup.getSelectedIndex();
          if (i >= 0) {
            url.append((String)listItems.elementAt(i*2+1));
          }
        }
      } else if (pendingCommand == backCommand) {
        url.append(backUrl);
      }
    }
    // The default URL is used when there is no command, or when the command matches neither
    // current command.
    if (url.length() == 0) {
      url.append("http://www.basic-gateway.example/servlet/Gateway?serialnumber="+midlet.serialNumber);
      needVers=true;
    }

    InputStream in;
    OutputStream out;

    PrintStream pstream;

    String opcode;
    String text,messagetext;
    int maxSize;

    try {
      midlet.openChannel(0,url.toString(),false);
      out = midlet.getDataOutput(0);
      // Platform and version lines are sent only with the default URL.
      if (needVers) {
        pstream=new PrintStream(out);
        pstream.println("MBVersion="+ElriVan.VERSION);
        pstream.println("microedition.platform="+System.getProperty("microedition.platform"));
        pstream.println("microedition.configuration="+System.getProperty("microedition.configuration"));
        pstream.println("microedition.profiles="+System.getProperty("microedition.profiles"));
        pstream.println("microedition.locale="+System.getProperty("microedition.locale"));
        pstream.println("microedition.encoding="+System.getProperty("microedition.encoding"));
      }
      // An OK request sends either the whole program range 0 to 0xFFFF or the text field contents.
      if (pendingCommand == okCommand) {
        pstream = new PrintStream(out);
        if (uploadMode) {
          BASIC.saveProgram(out, 0, 0xFFFF, false);
        } else if (inputField != null) {
          pstream.print(inputField.getString());
        }
      }
      out.close();
      out=null;

      pstream=null;

      // Reply state is reset so the next request sees only what this reply sets.
      resultForm=new Form("Network");
      uploadMode=false;
      inputField=null;
      choiceGroup=null;
      in = midlet.getDataInput(0);
      // A first line not starting with "Mobile BASIC" raises an IOException, which shows the "I/O
      // Error" alert.
      if (!(BASIC.readLine(in).startsWith("Mobile BASIC"))) { throw new IOException(""); }
      // Reply header: opcode, back label, back URL, OK label, OK URL
      opcode = BASIC.readLine(in);
      text = BASIC.readLine(in);
      backUrl = BASIC.readLine(in);
      messagetext = BASIC.readLine(in);
      okUrl = BASIC.readLine(in);
      backCommand = new Command(text, Command.BACK, 2);
      okCommand = new Command(messagetext, Command.OK, 2);
      resultForm.addCommand(backCommand);
      resultForm.addCommand(okCommand);
      resultForm.setCommandListener(this);
      // EXIT and DOWNLOAD return to the main canvas without showing resultForm; the finally block
      // still closes the channel.
      if (opcode.compareTo("EXIT") == 0) {
        midlet.display.setCurrent(midlet.mainCanvas);
        worker=null;
        return;
      } else if (opcode.compareTo("DOWNLOAD") == 0) {
        BASIC.clearProgram();
        BASIC.loadProgram(in);
        midlet.display.setCurrent(midlet.mainCanvas);
        worker=null;
        return;
      } else if (opcode.compareTo("UPLOAD") == 0) {
        messagetext = BASIC.readLine(in);
        displayItem = new StringItem("", messagetext);
        resultForm.append(displayItem);
        uploadMode=true;
      } else if (opcode.compareTo("EDIT") == 0) {
        messagetext = BASIC.readLine(in);
        text= BASIC.readLine(in);
        // A non-numeric size throws NumberFormatException, which the generic catch turns into an
        // alert naming the exception class.
        maxSize = Integer.parseInt(BASIC.readLine(in));
        inputField = new TextField(messagetext, text, maxSize, TextField.ANY);
        resultForm.append(inputField);
      } else if (opcode.compareTo("PASSWORD") == 0) {
        messagetext = BASIC.readLine(in);
        text = BASIC.readLine(in);
        maxSize = Integer.parseInt(BASIC.readLine(in));
        inputField = new TextField(messagetext, text, maxSize, TextField.PASSWORD);
        resultForm.append(inputField);
      } else if (opcode.compareTo("SERIALNUMBER") == 0) {
        // Kept in memory for later default URLs and stored as a writeUTF record under
        // ".SERIALNUM".
        midlet.serialNumber=BASIC.readLine(in);

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bytestream);
        dstream.writeUTF(midlet.serialNumber);

        byte[] bytes = bytestream.toByteArray();
        midlet.writeRecord(".SERIALNUM",bytes);
        messagetext = BASIC.readLine(in);
        displayItem = new StringItem("", messagetext);
        resultForm.append(displayItem);
      } else if (opcode.compareTo("VIEW") == 0) {
        messagetext = BASIC.readLine(in);
        text = BASIC.readLine(in);
        displayItem = new StringItem(messagetext, text);
        resultForm.append(displayItem);
      } else if (opcode.compareTo("LIST") == 0) {
        messagetext = BASIC.readLine(in);
        // When readStringList returns null, no choice group is shown and OK sends only okUrl.
        listItems = BASIC.readStringList(in);
        if (listItems != null) {
          choiceGroup = new ChoiceGroup(messagetext, ChoiceGroup.EXCLUSIVE);
          for (int index = 0; index < listItems.size(); index += 2) {
            choiceGroup.append((String)listItems.elementAt(index), null);
          }
          resultForm.append(choiceGroup);
        }
      }
      in.close();
      in=null;
    } catch (ConnectionNotFoundException e) {
      // Each catch only records an alert; the display switch happens after the finally block.
      errorAlert = new Alert("Network Error", "Failed to connect to http://www.basic-gateway.example/servlet/Gateway", null, AlertType.ERROR);
    } catch (IOException e) {
      errorAlert = new Alert("Network Error", "I/O Error", null, AlertType.ERROR);
    } catch (Exception e) {
      errorAlert = new Alert("Network Error", e.getClass().getName(), null, AlertType.ERROR);
    } finally {
      try {
        // A close failure replaces any earlier alert with one naming the close exception.
        midlet.closeChannel(0);
      } catch (Exception e) {
        errorAlert = new Alert("Network Error", e.getClass().getName(), null, AlertType.ERROR);
      }
    }
    if (errorAlert != null) {
      // The alert stays until dismissed, then the main canvas is shown.
      errorAlert.setTimeout(Alert.FOREVER);
      midlet.display.setCurrent(errorAlert, midlet.mainCanvas);
    } else {
      midlet.display.setCurrent(resultForm);
    }
    // Cleared last so start accepts the next command only after this exchange is done.
    worker=null;
  }

}
