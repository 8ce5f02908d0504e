package com.calbedor.crypt;

final class KeyClassLoader extends ClassLoader {
	static Class keyLoaderClass;
	public Class findClass (String name) throws ClassNotFoundException {
		try {
			Class _class = findLoadedClass (name);
			if (_class != null) return _class;
	        KeyAPI _KeyAPI = KeyAPI.getInstance();
	        Class c = keyLoaderClass;
	        if (c == null) {
		          try {
		            c = Class.forName ("com.calbedor.crypt.KeyClassLoader");
		          } catch (ClassNotFoundException e) {
		            throw new NoClassDefFoundError (e.getMessage());
		          } 
			      keyLoaderClass = c;
	        }
	        _class = _KeyAPI.decryptClass (name, null, c.getClassLoader());
	        if (_class != null) return _class;
	        _class = findSystemClass (name);
	        if (_class != null) return _class;
		} catch (Exception ex) {
			throw new ClassNotFoundException (ex.getMessage());
		}
		throw new ClassNotFoundException ("Class not found " + name);
	}
}
