/*
 * Checked exception with an optional message, thrown by KeyAPI methods.
 */
package com.calbedor.crypt;

public final class KeyException extends Exception
{
	  static final long serialVersionUID = -1L;

	  public KeyException ()
	  {
	  }
	  public KeyException (String strErrorMsg)
	  {
	    super(strErrorMsg);
	  }
}
