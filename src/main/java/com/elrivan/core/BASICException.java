/*
 * Carries a BASIC run-time error as an unchecked exception, so it can leave any depth of
 * interpretation without throws clauses; the message travels in RuntimeException and the number
 * sits beside it.
 */
package com.elrivan.core;

/*******************************************************************************
 * A BASIC run-time error: an error code and its message
 ******************************************************************************/
public class BASICException extends RuntimeException
  {
  // The error code printed before the message
  private int code;

  /***************************************************************************
   * Constructor
   ***************************************************************************/
  public BASICException(int code, String message)
    {
    super(message);
    // The code is set only here; nothing changes it afterwards.
    this.code = code;
    }

  /***************************************************************************
   * Get the error code
   ***************************************************************************/
  public int getCode()
    {
    return(code);
    }
  }
