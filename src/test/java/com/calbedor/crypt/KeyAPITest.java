package com.calbedor.crypt;

import static org.junit.Assert.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class KeyAPITest {
	public static class Hidden {
		public String toString () {
			return "hidden";
		}
	}

	@Test
	public void identifyHostIsStable () throws Exception {
		String _Code = KeyAPI.getInstance ().identifyHost ();
		assertFalse (_Code.isEmpty ());
		assertEquals (_Code, KeyAPI.getInstance ().identifyHost ());
	}

	@Test
	public void localAddressesHoldThoseOfNetworkInterface () throws Exception {
		List<String> _IPs = Arrays.asList (KeyAPI.getInstance ().getLocalIPs ().split (","));
		List<String> _MACs = Arrays.asList (KeyAPI.getInstance ().getLocalMACs ().split (","));
		for (NetworkInterface _Interface : Collections.list (NetworkInterface.getNetworkInterfaces ())) {
			if (_Interface.isLoopback ()) continue;
			for (InetAddress _Address : Collections.list (_Interface.getInetAddresses ()))
				if (_Address instanceof Inet4Address) assertTrue (_IPs.contains (_Address.getHostAddress ()));
			byte[] _Hardware = _Interface.getHardwareAddress ();
			if (_Hardware == null) continue;
			StringBuilder _MAC = new StringBuilder ();
			// The expected format is uppercase hex pairs joined by dashes, for example
			// 00-1A-2B-3C-4D-5E.
			for (byte _Byte : _Hardware) _MAC.append (_MAC.length () == 0 ? "" : "-").append (String.format ("%02X", _Byte));
			assertTrue (_MACs.contains (_MAC.toString ()));
		}
	}

	@Test
	public void demoKeyRoundTrip () throws Exception {
		KeyAPI _API = KeyAPI.getInstance ();
		KeyInfo _Info = _API.validateCode ("Secret", _API.generateDemo ("Secret", "Product", "1.2", "Site", "Custom"));
		assertEquals ("Product", _Info.getProduct ());
		assertEquals ("1.2", _Info.getVersion ());
		assertEquals ("Site", _Info.getLicense ());
		assertEquals ("Custom", _Info.getCustom ());
		// ISO dates compare correctly as strings, so the deadline must fall after today in UTC.
		assertTrue (_Info.getDeadline ().compareTo (LocalDate.now (ZoneOffset.UTC).toString ()) > 0);
	}

	@Test
	public void demoKeyRefusals () throws Exception {
		KeyAPI _API = KeyAPI.getInstance ();
		String _Key = _API.generateDemo ("Secret", "Product", "1.2", "Site", "Custom");
		// One digit is flipped at index 3, so the altered key differs from the original in exactly
		// one character.
		String _Changed = (_Key.charAt (3) == '0' ? "1" : "0");
		assertThrows (KeyException.class, () -> _API.validateCode ("Other", _Key));
		assertThrows (KeyException.class, () -> _API.validateCode ("Secret", _Key.substring (0, 3) + _Changed + _Key.substring (4)));
		assertThrows (KeyException.class, () -> _API.validateCode ("Secret", ""));
		// A newline in any field is refused, since validateCode splits the decoded fields on
		// newlines.
		assertThrows (KeyException.class, () -> _API.generateDemo ("Secret", "Product", "1.2", "Site", "Two\nLines"));
	}

	@Test
	public void expiredKeyPassesOnlyWithIgnoreDeadline () throws Exception {
		// Generated at time 0, the key's deadline is 30 days after 1970-01-01, which is
		// 1970-01-31.
		String _Key = KeyJNIV124.keyGenerateDemo (null, 0L, "Secret", "Product", "1.2", "Site", "Custom");
		assertThrows (KeyException.class, () -> KeyAPI.getInstance ().validateCode ("Secret", _Key));
		assertEquals ("1970-01-31", KeyAPI.getInstance ().validateCode ("Secret", _Key, true).getDeadline ());
	}

	@Test
	public void encipheredClassIsDefinedBack () throws Exception {
		KeyAPI _API = KeyAPI.getInstance ();
		byte[] _Plain = KeyInfo.class.getResourceAsStream ("KeyInfo.class").readAllBytes ();
		byte[] _Data = _API.encryptClass ("com.calbedor.crypt.KeyInfo", _Plain);
		assertFalse (Arrays.equals (_Plain, _Data));
		ClassLoader _Loader = new URLClassLoader (new URL[0]);
		Class _Class = _API.decryptClass ("com.calbedor.crypt.KeyInfo", _Data, _Loader);
		assertSame (_Loader, _Class.getClassLoader ());
		assertNull (_Class.getMethod ("getProduct").invoke (_Class.getDeclaredConstructor ().newInstance ()));
		// The same bytes under a different class name are refused with ClassFormatError.
		assertThrows (ClassFormatError.class, () -> _API.decryptClass ("com.calbedor.crypt.KeyException", _Data, new URLClassLoader (new URL[0])));
	}

	@Test
	public void keyClassLoaderReadsCryptResources () throws Exception {
		Path _Class = Paths.get (getClass ().getResource ("KeyAPITest$Hidden.class").toURI ());
		Path _Crypt = _Class.resolveSibling ("KeyAPITest$Hidden.crypt");
		byte[] _Plain = Files.readAllBytes (_Class);
		Files.write (_Crypt, KeyAPI.getInstance ().encryptClass ("com.calbedor.crypt.KeyAPITest$Hidden", _Plain));
		// With the .class file deleted, only the .crypt file can supply Hidden.
		Files.delete (_Class);
		try {
			assertEquals ("hidden", new KeyClassLoader ().loadClass ("com.calbedor.crypt.KeyAPITest$Hidden").getDeclaredConstructor ().newInstance ().toString ());
		} finally {
			Files.write (_Class, _Plain);
			Files.delete (_Crypt);
		}
		// Core classes resolve to the system's String class.
		assertSame (String.class, new KeyClassLoader ().findClass ("java.lang.String"));
	}
}
