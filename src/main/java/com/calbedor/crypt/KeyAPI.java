/*
 * Gives callers one entry point to the native key library. getInstance reads the load status
 * recorded by KeyJNIV124 and, on success, asks the native side for a class that it instantiates
 * and casts to KeyAPI. Every instance method declared here only throws KeyException, so working
 * results can only come from that returned class.
 */
package com.calbedor.crypt;

public class KeyAPI {
    protected KeyAPI () {}	
    /**
     * Calling KeyJNIV124.getDLLErrorCode first triggers that class's static initializer, which
     * loads the library; the code it returns picks the branch.
     */
    public static final KeyAPI getInstance() throws KeyException {
        KeyAPI _KeyAPI = null;	
	    int iDLLErrorCode = KeyJNIV124.getDLLErrorCode();
	    switch (iDLLErrorCode) {
            case 0:
                try {
                    // Native call with a null name, null data and a zero time, handing over the
                    // context class loader; any failure here or in instantiation, including a
                    // ClassCastException when the class is not a KeyAPI, becomes a KeyException
                    // carrying only its message.
                    Class _KeyAPIClass = KeyJNIV124.decryptClass (null, 0L, null,
                                                                  Thread.currentThread().getContextClassLoader(), null);
                    _KeyAPI = (KeyAPI) _KeyAPIClass.newInstance ();
                } catch (Exception ex) {
                    throw new KeyException(ex.getMessage());
                }
                break;
            case 1:
                throw new KeyException("JNI library not found:" + KeyJNIV124.getDLLErrorString());
            case 2:
                throw new KeyException("JNI library found, but can't link:" + KeyJNIV124.getDLLErrorString());
            case 3:
                throw new KeyException("JNI library version mismatch");
            default:
                throw new KeyException("JNI library link error, unknown");
        } 
        return _KeyAPI;
    }	
	/**
	 * Base versions like this one throw unconditionally, so calling them on a plain KeyAPI always
	 * fails.
	 */
	public String identifyHost () throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
	public String getLocalIPs () throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
	public String getLocalMACs () throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
	public String generateDemo (String Signature, 
		   						String Product, 
		   						String Version, 
		   						String License, 
		   						String Custom) throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
	public KeyInfo validateCode (String Signature, 
		   						 String KeyIn) throws KeyException {
		// The two-argument form passes false, so the deadline is never ignored.
		return validateCode (Signature, KeyIn, false);
	}
	public KeyInfo validateCode (String Signature, 
		  	  					 String KeyIn, 
		  	  					 boolean IgnoreDeadline) throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}	
	public Class decryptClass (String ClassName, 
		    				   byte[] ClassData, 
		    				   ClassLoader ClassLoader) throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
	public byte[] encryptClass (String ClassName, 
		 						byte[] ClassData) throws KeyException {
		throw new KeyException ("Illegal Call, only for JNI");
	}
    /**
     * Prints the host identification, or prints the error message and rethrows it.
     */
    public static void main (String[] args) throws Exception  {
        KeyAPI _api;
        try {
            _api = KeyAPI.getInstance ();			
            System.out.println (_api.identifyHost ());
        } catch (KeyException ex) {
            System.out.println (ex.getMessage());
            throw ex;
        }
    }	
}
