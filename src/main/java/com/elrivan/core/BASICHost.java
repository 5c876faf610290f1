/*
 * Lists every service the interpreter needs from the application running it: console text and line
 * input, numbered channels over named record stores, drawing, screen and font measures, key state,
 * clock fields and modal input forms. A channel number is the handle that links openChannel, the
 * typed reads and writes, positioning and closing. Every method deals only in ints, strings,
 * arrays and dates.
 */
package com.elrivan.core;

import java.io.DataOutputStream;
import java.util.Date;

/*******************************************************************************
 * The services that the BASIC interpreter asks of the application that runs it
 ******************************************************************************/
public interface BASICHost
  {
  // Console and program control
  public void printText(String text);
  /**
   * Takes the same prompt and default text as MainCanvas.readLine.
   */
  public String promptInput(String prompt, String defaultText);
  public void quit();

  // Channels and record stores
  public void openChannel(int channel, String name, boolean writeAccess);
  public void closeChannel(int channel);
  public void closeAllChannels();
  public DataOutputStream getDataOutput(int channel);
  public int getPosition(int channel);
  public void setRecordIndex(int channel, int recordIndex);
  public void writeByte2(int channel, int value);
  public void writeInt2(int channel, int value);
  public void writeUTF2(int channel, String value);
  public int readByte2(int channel);
  public int readInt2(int channel);
  public String readUTF2(int channel);
  public String[] listStoreNames();
  public void deleteStore(String name);

  // Drawing
  public void clearScreen();
  public void setColor(int red, int green, int blue);
  public void drawLine(int x1, int y1, int x2, int y2);
  public void drawRect(int x, int y, int width, int height);
  public void fillRect(int x, int y, int width, int height);
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
  /**
   * MainCanvas.paintRegion takes the same parameters and copies a width by height block from x1,
   * y1 to x2, y2.
   */
  public void paintRegion(int x1, int y1, int width, int height, int x2, int y2);
  public void drawText(String text, int x, int y);
  /**
   * MainCanvas offers drawTextBox, showMessage and printAt with these parameters; its printAt
   * reads x and y as a text column and row, not as pixels.
   */
  public void drawTextBox(String message, int x, int y, int width, int height);
  public void showMessage(String title, String message);
  public void printAt(String text, int x, int y);

  // Screen facts and text
  public int searchText(String text, String find);
  public int getWidth();
  public int getHeight();
  public int isColor();
  public int numColors();
  public int stringWidth(String text);
  public int fontHeight(String text);

  // Key state bits
  public int getFlag1();
  public int getFlag2();
  public int getFlag4();
  public int getFlag8();
  public int getFlag16();
  public int getFlag32();
  public int getFlag64();
  public int getFlag128();
  public int getFlag256();

  // Real time clock
  public int getYear(Date date);
  public int getMonth(Date date);
  public int getDay(Date date);
  public int getHour(Date date);
  public int getMinute(Date date);
  public int getSecond(Date date);
  public int getMillisecond(Date date);

  // Input forms
  public String textInput(String title, String okText, String cancelText,
                          String label, String defaultText, int maxLength,
                                                                int flags);
  public Date dateInput(String title, String okText, String cancelText,
                        String label, Date defaultDate, int mode);
  public int choiceInput(String title, String okText, String cancelText,
                         String label, String choices[], int mode);
  public int gaugeInput(String title, String okText, String cancelText,
                        String label, int maximum, int initial, int interactive);
  public int showTextItem(String title, String okText, String cancelText,
                          String label, String text);
  }
