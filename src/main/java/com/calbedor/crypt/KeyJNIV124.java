/*
 * Loads the platform's native library once, in its static initializer, and records the outcome as
 * a numeric code and text that KeyAPI reads. The library name is built from normalized os.name and
 * os.arch values. When linking fails, a help text is appended that names the directory holding
 * Java's own native library. The native methods are static, and each takes a key object and a time
 * before its own arguments.
 */
package com.calbedor.crypt;

import java.io.File;
import java.util.Vector;

public final class KeyJNIV124 {
	/**
	 * Stays 0 on success; the initializer sets 1 for UnsatisfiedLinkError or 2 for
	 * SecurityException.
	 */
	private static int g_iDLLErrorCode = 0;
	private static String g_sDLLErrorString = null;
	static {
		try {
        	try {
                // For example, os.name "Windows 10" and os.arch "x86_64" give the suffix
                // _windows_amd64; a null property yields the text "null" in the name.
                String oslib = "trscrypt_" + getOSName() + "_" + getOSArch();
        		System.loadLibrary(oslib);
        	} catch(Throwable err) {
        		// Any Throwable from the specific name falls back to the generic name, and only
        		// errors from this second attempt reach the outer catches.
        		System.loadLibrary("trscrypt");
        	}
            // Calling a native method forces its binding, so an unlinked library shows up here as
            // UnsatisfiedLinkError rather than at first real use.
            decryptClass (null, 0L, null, KeyJNIV124.class.getClassLoader(), null);
		} catch (UnsatisfiedLinkError e) {
			g_iDLLErrorCode = 1;
			g_sDLLErrorString = e.toString();
			String HelpMsg = getHelpString (); 
			if (HelpMsg != null) g_sDLLErrorString += HelpMsg;
		} catch (SecurityException e) {
			g_iDLLErrorCode = 2;
			g_sDLLErrorString = e.toString ();
		}
	}
	/**
	 * Splits on a literal separator and drops empty pieces. For example, "a;;b" with ";" cuts "a"
	 * at index 1, skips the empty piece between the two separators, then adds the remainder "b",
	 * giving [a, b]. Null input or separator returns null.
	 */
	private static String[] splitPaths (String strSrcValue, String strSeparator) {
		if (strSrcValue == null || strSeparator == null)
			return null;
		int _iStart = 0;
		int _iEnd = 0;
		Vector /* of String */ _vTemp = new Vector ();
		_iStart = strSrcValue.indexOf (strSeparator);
		for (; _iStart != -1; _iStart = strSrcValue.indexOf (strSeparator, _iEnd)) {
			String _strSplitValue = strSrcValue.substring (_iEnd, _iStart);
			if (_strSplitValue.length () != 0)
				_vTemp.add (_strSplitValue);

			_iEnd = _iStart + strSeparator.length ();
		}
		// _iEnd stays 0 only when no separator was found, so the remainder is added only after at
		// least one cut.
		if (_iEnd != 0) {
			String _strRemain = strSrcValue.substring (_iEnd);
			if (_strRemain != null && _strRemain.length () != 0) {
				_vTemp.add (_strRemain);
			}
		}
		if (_vTemp.size () > 0) {
			String[] _saWords = new String[_vTemp.size()];
			_vTemp.copyInto(_saWords);
			_vTemp.clear();
			return _saWords;
		}
		// When nothing was kept, as when the input has no separator, the whole input is returned
		// as a single element.
		String[] _saSingle = new String[1];
		_saSingle[0] = strSrcValue;
		return _saSingle;
	}
    /**
     * Searches java.library.path followed by java.home/bin, canonicalizing each entry, and returns
     * the first directory holding the mapped name of the java library. On '/' systems it also
     * accepts libjava.a. Any exception ends the search with null.
     */
    private static final String getLibjavaPath () {
         try {
         	 String JavaName = System.mapLibraryName ("java");
         	 if (JavaName == null) return null;		           	 
             String[] LibPaths = splitPaths (System.getProperty("java.library.path") + File.pathSeparatorChar +
          		                             System.getProperty("java.home") + File.separatorChar + "bin", 
                                             File.pathSeparatorChar + "");
             if (LibPaths == null) return null;
             for (int i = 0; i < LibPaths.length; i++) {
  	              if (LibPaths[i] == null || LibPaths[i].length() == 0) continue;
  	              LibPaths[i] = new File (LibPaths[i]).getCanonicalPath(); 
                  File DLLFile = new File (LibPaths[i] + File.separatorChar + JavaName);
                  if (DLLFile.exists()) return LibPaths[i];  
  	              if (File.separatorChar == '/') {
  	                 DLLFile = new File (LibPaths[i] + File.separatorChar + "libjava.a");
	                 if (DLLFile.exists()) return LibPaths[i];
  	              }
             }
         } catch (Exception e) {
         }
         return null;
    }
    /**
     * Maps os.name to a short family name by prefix or substring, testing in order. An unmatched
     * name, such as "z/os", is returned lowercased as it stands.
     */
    private static String getOSName () {
    	String OSName = System.getProperty("os.name");
    	if (OSName == null) return null;
    	OSName = OSName.toLowerCase ();
    	if (OSName.startsWith ("windows")) { 
    		OSName = "windows";
    	} else if (OSName.startsWith ("linux")) {
    		OSName = "linux";
    	} else if (OSName.startsWith ("solaris") || OSName.startsWith ("sun")) {
       		OSName = "solaris";  		
    	} else if (OSName.startsWith ("hp-ux") || OSName.startsWith ("hpux")) {
    		OSName = "hpux";
    	} else if (OSName.startsWith ("aix")) {
    		OSName = "aix";
    	} else if (OSName.startsWith ("mac")) {
    		OSName = "mac";
    	} else if (OSName.indexOf ("bsd") != -1) {
       		OSName = "bsd";  		    		
    	} else if (OSName.indexOf ("netware") != -1) {
       		OSName = "netware";  		       		
    	}
    	return OSName;
    }
    /**
     * Collapses os.arch aliases to one token per family. For example, "i686", "pentium" and "x86"
     * all become i386, and "amd64" or "x64" become amd64. Unmatched values are returned
     * lowercased.
     */
    private static String getOSArch () {
    	String OSArch = System.getProperty("os.arch");
    	if (OSArch == null) return null;
    	OSArch = OSArch.toLowerCase ();
    	if (OSArch.equalsIgnoreCase ("x86")) {
    		OSArch = "i386";
    	} else if (OSArch.startsWith ("pentium")) {
    		OSArch = "i386";    		
    	} else if (OSArch.startsWith ("i386") || 
    			   OSArch.startsWith ("i486") || 
    			   OSArch.startsWith ("i586") || 
    			   OSArch.startsWith ("i686") ) {
    		OSArch = "i386";
    	} else if (OSArch.equalsIgnoreCase ("ia32")) {
    		OSArch = "i386";
    	} else if (OSArch.equalsIgnoreCase ("x86_64") || 
    			   OSArch.equalsIgnoreCase ("x64") || 
    			   OSArch.equalsIgnoreCase ("amd64")) {
    		OSArch = "amd64";
    	} else if (OSArch.equalsIgnoreCase ("sparc")) {
    		OSArch = "sparc32";
    	} else if (OSArch.equalsIgnoreCase ("sparc64")) {
    		OSArch = "sparc64";
    	} else if (OSArch.equalsIgnoreCase ("ppc") || 
    			   OSArch.equalsIgnoreCase ("powerpc") || 
    			   OSArch.equalsIgnoreCase ("power") || 
    			   OSArch.startsWith ("power_")) {
    		OSArch = "ppc32";
    	} else if (OSArch.equalsIgnoreCase ("ppc64")) {
    		OSArch = "ppc64";
    	} else if (OSArch.equalsIgnoreCase ("pa_risc") || 
    			   OSArch.equalsIgnoreCase ("pa_risc2.0")) {
    		OSArch = "pa32";
    	} else if (OSArch.equalsIgnoreCase ("pa_risc2.0w")) {
    		OSArch = "pa64";
    	} else if (OSArch.equalsIgnoreCase ("ia64n") || 
    			   ((OSArch.indexOf ("itanium") != -1) && (OSArch.indexOf ("32") != -1))) {
    		OSArch = "ia32";
    	} else if (OSArch.equalsIgnoreCase ("ia64") || 
    			   OSArch.equalsIgnoreCase ("ia64w") || 
    			   ((OSArch.indexOf ("itanium") != -1) && (OSArch.indexOf ("64") != -1))) {
    		OSArch = "ia64";
    	}
    	return OSArch;
    }
	/**
	 * Returns null when no java library directory is found, and the error string is then left as
	 * it is.
	 */
	private static final String getHelpString() {
		String helpMsg = null;
		String sDLLPath = getLibjavaPath();
		if (sDLLPath != null) {
  	      helpMsg = "\nCurrent JDK Environment:\n" +
  			        "  OS: " + getOSName () + " " + getOSArch () + "\n" +
  			        "  JDK_VERSION: " + System.getProperty("java.version") + "\n" +
  			        "  JAR_PATH: " + System.getProperty("java.ext.dirs") + " " + "(put trscrypt.jar at this dir)" + "\n" +
  			        "  LIB_PATH: " + sDLLPath + " " + "(put " + System.mapLibraryName("trscrypt") + " at this dir)";
  	    }
		return helpMsg;
	}	    
    public static int getDLLErrorCode () {
    	return g_iDLLErrorCode;
    }
    public static String getDLLErrorString () {
    	return g_sDLLErrorString;
    }	
	/**
	 * Bound from whichever library the static initializer loaded; calling one without a successful
	 * load throws UnsatisfiedLinkError.
	 */
	public static native String keyIdentifyHost    (Object keyObject, long keyTime);
	public static native String keyGetLocalIPs     (Object keyObject, long keyTime);	
	public static native String keyGetLocalMACs    (Object keyObject, long keyTime);	
	public static native String keyGenerateDemo    (Object keyObject, long keyTime, String Signature, String Product, String Version, String License, String Custom); 
	public static native String keyValidateCode    (Object keyObject, long keyTime, String Signature, String KeyIn, boolean IgnoreDeadline);
	public static native Class  decryptClass (Object keyObject, long keyTime, String ClassName, ClassLoader ClassLoader, byte[] ClassData); 
	public static native byte[] encryptClass (Object keyObject, long keyTime, String ClassName, ClassLoader ClassLoader, byte[] ClassData);
}
