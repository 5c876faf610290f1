/*
 * Copies every string given to printText into the shared printed buffer, under its lock, then
 * prints it as ElriVan does.
 */
package com.elrivan.midlet;

/*******************************************************************************
 * ElriVan as the tests run it: it records what printText gets
 ******************************************************************************/
public class RecordingElriVan extends ElriVan
  {
  static final StringBuffer printed = new StringBuffer();

  public void printText(String text)
    {
    synchronized(printed)
      {
      printed.append(text);
      }
    super.printText(text);
    }
  }
