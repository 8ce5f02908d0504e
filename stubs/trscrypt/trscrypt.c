/*
 * Stand-in for trscrypt (libtrscrypt.so), the maker's native library that com.calbedor.crypt.KeyJNIV124
 * loads, which cannot be had. A small working replacement of its seven natives, written from their callers.
 * SipHash-2-4 is the keyed hash of the host code, of the demo keys and of the class keystream.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <netpacket/packet.h>

#define DEMO_DAYS 30
#define LIST_SIZE 16384

#define ROTL(X, B) (((X) << (B)) | ((X) >> (64 - (B))))
#define ROUND(V) (V[0] += V[1], V[1] = ROTL (V[1], 13) ^ V[0], V[0] = ROTL (V[0], 32), \
                  V[2] += V[3], V[3] = ROTL (V[3], 16) ^ V[2], \
                  V[0] += V[3], V[3] = ROTL (V[3], 21) ^ V[0], \
                  V[2] += V[1], V[1] = ROTL (V[1], 17) ^ V[2], V[2] = ROTL (V[2], 32))

static jobject fail (JNIEnv *Env, const char *Message) {
	jclass _Class = (*Env)->FindClass (Env, "com/calbedor/crypt/KeyException");
	if (_Class != NULL) (*Env)->ThrowNew (Env, _Class, Message);
	return NULL;
}
static uint64_t siphash (const uint64_t Key[2], const unsigned char *Data, size_t Len) {
	uint64_t _V[4] = { Key[0] ^ 0x736f6d6570736575ULL, Key[1] ^ 0x646f72616e646f6dULL,
	                   Key[0] ^ 0x6c7967656e657261ULL, Key[1] ^ 0x7465646279746573ULL };
	size_t _I, _J;
	for (_I = 0; ; _I += 8) {
		int _Last = _I + 8 > Len;
		uint64_t _M = _Last ? (uint64_t) Len << 56 : 0;
		for (_J = 0; _J < 8 && _I + _J < Len; _J++) _M |= (uint64_t) Data[_I + _J] << (8 * _J);
		_V[3] ^= _M;
		ROUND (_V);
		ROUND (_V);
		_V[0] ^= _M;
		if (_Last) break;
	}
	_V[2] ^= 0xff;
	for (_I = 0; _I < 4; _I++) ROUND (_V);
	return _V[0] ^ _V[1] ^ _V[2] ^ _V[3];
}
/* a 128-bit key derived from a text (a Signature, a class name, the host's names) */
static void derive (const char *Text, uint64_t Key[2]) {
	static const uint64_t _Zero[2] = { 0, 0 }, _One[2] = { 1, 1 };
	Key[0] = siphash (_Zero, (const unsigned char *) Text, strlen (Text));
	Key[1] = siphash (_One, (const unsigned char *) Text, strlen (Text));
}
/* a copy of a Java string, "" for null; free it */
static char *utf (JNIEnv *Env, jstring String) {
	const char *_Chars;
	char *_Copy;
	if (String == NULL) return strdup ("");
	_Chars = (*Env)->GetStringUTFChars (Env, String, NULL);
	_Copy = strdup (_Chars);
	(*Env)->ReleaseStringUTFChars (Env, String, _Chars);
	return _Copy;
}
/* the IPv4 (AF_INET) or MAC (AF_PACKET) addresses of the non-loopback interfaces, comma-separated */
static int addresses (int Family, char *Out) {
	struct ifaddrs *_List, *_Ifa;
	char _Text[INET_ADDRSTRLEN + 20];
	Out[0] = '\0';
	if (getifaddrs (&_List) != 0) return -1;
	for (_Ifa = _List; _Ifa != NULL; _Ifa = _Ifa->ifa_next) {
		if (_Ifa->ifa_addr == NULL || _Ifa->ifa_addr->sa_family != Family || (_Ifa->ifa_flags & IFF_LOOPBACK)) continue;
		if (Family == AF_INET) {
			inet_ntop (AF_INET, &((struct sockaddr_in *) _Ifa->ifa_addr)->sin_addr, _Text, sizeof _Text);
		} else {
			unsigned char *_A = ((struct sockaddr_ll *) _Ifa->ifa_addr)->sll_addr;
			if (((struct sockaddr_ll *) _Ifa->ifa_addr)->sll_halen != 6) continue;
			snprintf (_Text, sizeof _Text, "%02X-%02X-%02X-%02X-%02X-%02X", _A[0], _A[1], _A[2], _A[3], _A[4], _A[5]);
		}
		if (strlen (Out) + strlen (_Text) + 2 > LIST_SIZE) break;
		if (Out[0] != '\0') strcat (Out, ",");
		strcat (Out, _Text);
	}
	freeifaddrs (_List);
	return _Ifa == NULL ? 0 : -1;
}
static jstring list (JNIEnv *Env, int Family) {
	char _List[LIST_SIZE];
	if (addresses (Family, _List) != 0) return fail (Env, "Can't read the network interfaces");
	return (*Env)->NewStringUTF (Env, _List);
}
JNIEXPORT jstring JNICALL Java_com_calbedor_crypt_KeyJNIV124_keyGetLocalIPs (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime) {
	return list (Env, AF_INET);
}
JNIEXPORT jstring JNICALL Java_com_calbedor_crypt_KeyJNIV124_keyGetLocalMACs (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime) {
	return list (Env, AF_PACKET);
}
JNIEXPORT jstring JNICALL Java_com_calbedor_crypt_KeyJNIV124_keyIdentifyHost (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime) {
	char _Host[LIST_SIZE + 300], _Code[33];
	uint64_t _Key[2];
	size_t _Len;
	if (gethostname (_Host, 256) != 0) return fail (Env, "Can't read the host name");
	_Host[256] = '\0';
	_Len = strlen (_Host);
	_Host[_Len] = ',';
	if (addresses (AF_PACKET, _Host + _Len + 1) != 0) return fail (Env, "Can't read the network interfaces");
	derive (_Host, _Key);
	snprintf (_Code, sizeof _Code, "%016llX%016llX", (unsigned long long) _Key[0], (unsigned long long) _Key[1]);
	return (*Env)->NewStringUTF (Env, _Code);
}
static uint64_t sign (const char *Signature, const char *Payload, size_t Len) {
	uint64_t _Key[2];
	derive (Signature, _Key);
	return siphash (_Key, (const unsigned char *) Payload, Len);
}
static void day (time_t Time, char Out[11]) {
	struct tm _Tm;
	gmtime_r (&Time, &_Tm);
	strftime (Out, 11, "%Y-%m-%d", &_Tm);
}
/* a demo key: the hex of "Product\nVersion\nLicense\nCustom\nDeadline" and of its 8-byte tag under the Signature */
JNIEXPORT jstring JNICALL Java_com_calbedor_crypt_KeyJNIV124_keyGenerateDemo (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime,
		jstring Signature, jstring Product, jstring Version, jstring License, jstring Custom) {
	jstring _Fields[4] = { Product, Version, License, Custom };
	char *_Part, *_Payload = strdup (""), *_Key, *_Signature;
	size_t _Len, _I;
	int _Broken = 0;
	uint64_t _Tag;
	jstring _Result;
	for (_I = 0; _I < 4; _I++) {
		_Part = utf (Env, _Fields[_I]);
		_Payload = realloc (_Payload, strlen (_Payload) + strlen (_Part) + 12);
		_Broken |= strchr (_Part, '\n') != NULL;
		strcat (strcat (_Payload, _Part), "\n");
		free (_Part);
	}
	if (_Broken) {
		free (_Payload);
		return fail (Env, "A key field holds a line break");
	}
	day ((time_t) (KeyTime / 1000) + DEMO_DAYS * 86400L, _Payload + strlen (_Payload));
	_Len = strlen (_Payload);
	_Signature = utf (Env, Signature);
	_Tag = sign (_Signature, _Payload, _Len);
	_Key = malloc (2 * (_Len + 8) + 1);
	for (_I = 0; _I < _Len + 8; _I++)
		sprintf (_Key + 2 * _I, "%02X", _I < _Len ? (unsigned char) _Payload[_I] : (unsigned) (_Tag >> (8 * (_I - _Len))) & 0xff);
	_Result = (*Env)->NewStringUTF (Env, _Key);
	free (_Key);
	free (_Signature);
	free (_Payload);
	return _Result;
}
static int nibble (char Hex) {
	return Hex >= '0' && Hex <= '9' ? Hex - '0' : Hex >= 'A' && Hex <= 'F' ? Hex - 'A' + 10 : -1;
}
/* the key's "Product\nVersion\nLicense\nCustom\nDeadline", once its tag and Deadline hold */
JNIEXPORT jstring JNICALL Java_com_calbedor_crypt_KeyJNIV124_keyValidateCode (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime,
		jstring Signature, jstring KeyIn, jboolean IgnoreDeadline) {
	char *_Key = utf (Env, KeyIn), *_Signature = utf (Env, Signature), *_Data, _Today[11], _Message[40];
	const char *_Error = NULL;
	size_t _Len = strlen (_Key) / 2, _I;
	uint64_t _Tag = 0;
	jstring _Result = NULL;
	_Data = calloc (_Len + 1, 1);
	for (_I = 0; _I < _Len && nibble (_Key[2 * _I]) >= 0 && nibble (_Key[2 * _I + 1]) >= 0; _I++)
		_Data[_I] = (char) (nibble (_Key[2 * _I]) * 16 + nibble (_Key[2 * _I + 1]));
	if (_Len < 8 + 4 + 10 || _I < _Len || strlen (_Key) % 2 != 0) {
		_Error = "Malformed key";
	} else {
		_Len -= 8;
		for (_I = 0; _I < 8; _I++) _Tag |= (uint64_t) (unsigned char) _Data[_Len + _I] << (8 * _I);
		_Data[_Len] = '\0';
		day (time (NULL), _Today);
		if (_Tag != sign (_Signature, _Data, _Len))
			_Error = "Invalid key";
		else if (!IgnoreDeadline && strcmp (_Data + _Len - 10, _Today) < 0)
			_Error = strcat (strcpy (_Message, "Key expired on "), _Data + _Len - 10);
	}
	if (_Error != NULL) fail (Env, _Error);
	else _Result = (*Env)->NewStringUTF (Env, _Data);
	free (_Data);
	free (_Signature);
	free (_Key);
	return _Result;
}
/* the internal name of a class, with '/' for '.'; its bytes are enciphered under a keystream derived from it */
static char *internal (JNIEnv *Env, jstring ClassName) {
	char *_Name = utf (Env, ClassName), *_P;
	for (_P = _Name; *_P != '\0'; _P++) if (*_P == '.') *_P = '/';
	return _Name;
}
/* enciphers, or deciphers, a copy of the class bytes; free it */
static jbyte *cipher (JNIEnv *Env, const char *Name, jbyteArray ClassData, jsize *Len) {
	uint64_t _Key[2], _Block = 0, _Counter;
	jbyte *_Data;
	jsize _I;
	*Len = (*Env)->GetArrayLength (Env, ClassData);
	_Data = malloc (*Len + 1);
	(*Env)->GetByteArrayRegion (Env, ClassData, 0, *Len, _Data);
	derive (Name, _Key);
	for (_I = 0; _I < *Len; _I++) {
		if (_I % 8 == 0) {
			_Counter = _I / 8;
			_Block = siphash (_Key, (const unsigned char *) &_Counter, sizeof _Counter);
		}
		_Data[_I] ^= (jbyte) (_Block >> (8 * (_I % 8)));
	}
	return _Data;
}
JNIEXPORT jbyteArray JNICALL Java_com_calbedor_crypt_KeyJNIV124_encryptClass (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime,
		jstring ClassName, jobject ClassLoader, jbyteArray ClassData) {
	char *_Name;
	jbyte *_Data;
	jsize _Len;
	jbyteArray _Result;
	if (ClassData == NULL) return fail (Env, "No class data");
	_Name = internal (Env, ClassName);
	_Data = cipher (Env, _Name, ClassData, &_Len);
	_Result = (*Env)->NewByteArray (Env, _Len);
	if (_Result != NULL) (*Env)->SetByteArrayRegion (Env, _Result, 0, _Len, _Data);
	free (_Data);
	free (_Name);
	return _Result;
}
/* the bytes of the loader's resource "<Name>.crypt", or null where there is none */
static jbyteArray resource (JNIEnv *Env, jobject ClassLoader, const char *Name) {
	char *_Path;
	jobject _Stream;
	jbyteArray _Data;
	if (ClassLoader == NULL) return fail (Env, "No class loader");
	_Path = malloc (strlen (Name) + 7);
	sprintf (_Path, "%s.crypt", Name);
	_Stream = (*Env)->CallObjectMethod (Env, ClassLoader, (*Env)->GetMethodID (Env, (*Env)->FindClass (Env, "java/lang/ClassLoader"),
	                                    "getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;"), (*Env)->NewStringUTF (Env, _Path));
	free (_Path);
	if (_Stream == NULL) return NULL;
	_Data = (*Env)->CallObjectMethod (Env, _Stream, (*Env)->GetMethodID (Env, (*Env)->GetObjectClass (Env, _Stream), "readAllBytes", "()[B"));
	if (!(*Env)->ExceptionCheck (Env))
		(*Env)->CallVoidMethod (Env, _Stream, (*Env)->GetMethodID (Env, (*Env)->GetObjectClass (Env, _Stream), "close", "()V"));
	return _Data;
}
/* with no ClassName: the KeyAPI implementation class */
JNIEXPORT jclass JNICALL Java_com_calbedor_crypt_KeyJNIV124_decryptClass (JNIEnv *Env, jclass Class, jobject KeyObject, jlong KeyTime,
		jstring ClassName, jobject ClassLoader, jbyteArray ClassData) {
	char *_Name;
	jbyte *_Data;
	jsize _Len;
	jclass _Result = NULL;
	if (ClassName == NULL) return (*Env)->FindClass (Env, "com/calbedor/crypt/KeyAPIV124");
	_Name = internal (Env, ClassName);
	if (ClassData == NULL) ClassData = resource (Env, ClassLoader, _Name);
	if (ClassData != NULL) {
		_Data = cipher (Env, _Name, ClassData, &_Len);
		_Result = (*Env)->DefineClass (Env, _Name, ClassLoader, _Data, _Len);
		free (_Data);
	}
	free (_Name);
	return _Result;
}
