package com.calbedor.crypt;

final class KeyAPIV124 extends KeyAPI {
	public String identifyHost () throws KeyException {
		// Every native call receives this instance and the current time in milliseconds.
		return KeyJNIV124.keyIdentifyHost (this, System.currentTimeMillis ());
	}
	public String getLocalIPs () throws KeyException {
		return KeyJNIV124.keyGetLocalIPs (this, System.currentTimeMillis ());
	}
	public String getLocalMACs () throws KeyException {
		return KeyJNIV124.keyGetLocalMACs (this, System.currentTimeMillis ());
	}
	public String generateDemo (String Signature, 
								String Product, 
								String Version, 
								String License, 
								String Custom) throws KeyException {
		return KeyJNIV124.keyGenerateDemo (this, System.currentTimeMillis (), Signature, Product, Version, License, Custom);
	}
	public KeyInfo validateCode (String Signature, 
								 String KeyIn, 
								 boolean IgnoreDeadline) throws KeyException {
		// The limit of -1 keeps trailing empty fields, so an empty deadline still yields five
		// entries; fewer than five lines throws ArrayIndexOutOfBoundsException.
		String[] _Fields = KeyJNIV124.keyValidateCode (this, System.currentTimeMillis (), Signature, KeyIn, IgnoreDeadline).split ("\n", -1);
		KeyInfo _KeyInfo = new KeyInfo ();
		_KeyInfo.Product = _Fields[0];
		_KeyInfo.Version = _Fields[1];
		_KeyInfo.License = _Fields[2];
		_KeyInfo.Custom = _Fields[3];
		_KeyInfo.Deadline = _Fields[4];
		return _KeyInfo;
	}
	public Class decryptClass (String ClassName, 
							   byte[] ClassData, 
							   ClassLoader ClassLoader) throws KeyException {
		// The native order puts the loader before the data, unlike this method's parameters.
		return KeyJNIV124.decryptClass (this, System.currentTimeMillis (), ClassName, ClassLoader, ClassData);
	}
	public byte[] encryptClass (String ClassName, 
								byte[] ClassData) throws KeyException {
		// No class is defined when enciphering, so no loader is passed.
		return KeyJNIV124.encryptClass (this, System.currentTimeMillis (), ClassName, null, ClassData);
	}
}
