/*
 * Resolves a class name in three steps: already loaded by this loader, then the KeyAPI instance's
 * decryptClass, then the system loader.
 */
package com.calbedor.crypt;

final class KeyClassLoader extends ClassLoader {
	public Class findClass (String name) throws ClassNotFoundException {
		try {
			Class _class = findLoadedClass (name);
			if (_class != null) return _class;
	        KeyAPI _KeyAPI = KeyAPI.getInstance();
	        _class = _KeyAPI.decryptClass (name, null, KeyClassLoader.class.getClassLoader());
	        if (_class != null) return _class;
	        _class = findSystemClass (name);
	        if (_class != null) return _class;
		} catch (Exception ex) {
			// Any exception, including a missing system class, surfaces as ClassNotFoundException
			// with that message.
			throw new ClassNotFoundException (ex.getMessage());
		}
		throw new ClassNotFoundException ("Class not found " + name);
	}
}
