import com.calbedor.crypt.KeyAPI;
import com.calbedor.crypt.KeyInfo;
import java.net.URL;
import java.net.URLClassLoader;

public class Example {
	public static void main (String[] args) throws Exception {
		KeyAPI _API = KeyAPI.getInstance ();
		// The same signature string must be passed to validateCode, or the key is refused.
		String _Key = _API.generateDemo ("MySignature", "MyProduct", "1.0", "Site", "Custom");
		System.out.println ("Demo key: " + _Key);
		KeyInfo _Info = _API.validateCode ("MySignature", _Key);
		System.out.println ("Valid for " + _Info.getProduct () + " " + _Info.getVersion () + " until " + _Info.getDeadline ());
		// The path is resolved against KeyAPI's package, which is also KeyInfo's.
		byte[] _Plain = KeyAPI.class.getResourceAsStream ("KeyInfo.class").readAllBytes ();
		byte[] _Data = _API.encryptClass ("com.calbedor.crypt.KeyInfo", _Plain);
		System.out.println ("Enciphered " + _Data.length + " bytes of com.calbedor.crypt.KeyInfo");
		// An empty URLClassLoader becomes the new class's defining loader.
		Class<?> _Class = _API.decryptClass ("com.calbedor.crypt.KeyInfo", _Data, new URLClassLoader (new URL[0]));
		System.out.println ("Defined back: " + _Class.getDeclaredConstructor ().newInstance ());
	}
}
