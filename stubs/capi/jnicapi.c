/*
 * Stand-in for the Windows JNI library behind com.solrator.toolkit.capi.JniCapi (which calls
 * CryptoAPI there): each of JniCapi's 41 natives is forwarded to the Java CryptoAPI emulator
 * (stubs.capi.CryptoApi and stubs.capi.CertApi, static methods named after the Windows functions).
 * Built by the Maven build into target/native/libjnicapi.so.
 *
 * Here, as in the library it stands in for, the data is turned into what JniCapi's callers read:
 * - an emulator error (stubs.capi.CryptoApi$LastError) becomes CapiException(String, int) carrying
 *   the Windows error code, which the Java side maps through capi.Error;
 * - DWORD results (HP_ALGID, HP_HASHSIZE, PP_IMPTYPE, KP_ALGID, KP_KEYLEN) are given most
 *   significant byte first (CapiConstants.bytesToConstant reads them so);
 * - signatures and RSA ciphertexts are reversed from CAPI's least significant byte first: an RSA
 *   signature or ciphertext becomes the standard one, a DSA signature s || r (DsaCapi reads it so);
 * - PP_NAME and PP_ENUMCONTAINERS come without their NUL (the callers keep every byte), PP_CONTAINER
 *   with it (the caller drops the last byte);
 * - CryptEncrypt/CryptDecrypt take (data, offset, length) and CreateRsaKeyBlob takes (components,
 *   exponent, modulus length in bytes, exchange key), the order in which their callers pass them;
 * - certificate properties: a CryptKeyProvInfo is read through its getters and filled back through
 *   setParameters, a String is stored as UTF-16LE with its NUL, a Boolean as a DWORD, null (for
 *   CERT_ARCHIVED_PROP_ID) as an empty value, which reads back as a nonzero DWORD;
 * - ProcessCertChainContext hands each chain element to CertChainContext.addCertToChain(long).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) Java_com_solrator_toolkit_capi_JniCapi_##name
#define CRYPT(name, sig) crypt, (*env)->GetStaticMethodID(env, crypt, name, sig)
#define CERT(name, sig) cert, (*env)->GetStaticMethodID(env, cert, name, sig)

static jclass crypt, cert, lastError, capiException, stringClass, booleanClass, bytesClass;

static jclass global(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);
	return c ? (jclass)(*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	if (!(crypt = global(env, "stubs/capi/CryptoApi")) || !(cert = global(env, "stubs/capi/CertApi"))
			|| !(lastError = global(env, "stubs/capi/CryptoApi$LastError"))
			|| !(capiException = global(env, "com/solrator/toolkit/exceptions/CapiException"))
			|| !(stringClass = global(env, "java/lang/String")) || !(booleanClass = global(env, "java/lang/Boolean"))
			|| !(bytesClass = global(env, "[B")))
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

/* Turns a pending emulator error into CapiException(message, code); nonzero if any exception is pending. */
static int failed(JNIEnv *env)
{
	jthrowable t = (*env)->ExceptionOccurred(env);
	if (!t)
		return 0;
	if ((*env)->IsInstanceOf(env, t, lastError)) {
		(*env)->ExceptionClear(env);
		jint code = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, lastError, "code", "I"));
		jobject message = (*env)->CallObjectMethod(env, t,
				(*env)->GetMethodID(env, lastError, "getMessage", "()Ljava/lang/String;"));
		jobject e = (*env)->NewObject(env, capiException,
				(*env)->GetMethodID(env, capiException, "<init>", "(Ljava/lang/String;I)V"), message, code);
		if (e)
			(*env)->Throw(env, (jthrowable)e);
	}
	return 1;
}

static void throwCapi(JNIEnv *env, const char *message, jint code)
{
	jobject e = (*env)->NewObject(env, capiException,
			(*env)->GetMethodID(env, capiException, "<init>", "(Ljava/lang/String;I)V"),
			(*env)->NewStringUTF(env, message), code);
	if (e)
		(*env)->Throw(env, (jthrowable)e);
}

/* Reverses the array in place (a DWORD, a signature, a ciphertext). */
static jbyteArray reversed(JNIEnv *env, jbyteArray a)
{
	if (!a)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	if (!b)
		return NULL;
	for (jsize i = 0, j = n - 1; i < j; i++, j--) {
		jbyte t = b[i];
		b[i] = b[j];
		b[j] = t;
	}
	(*env)->ReleaseByteArrayElements(env, a, b, 0);
	return a;
}

/* A new array holding data[offset, offset + length), reversed if asked. */
static jbyteArray range(JNIEnv *env, jbyteArray data, jint offset, jint length, int reverse)
{
	jbyte *buf = malloc(length > 0 ? length : 1);
	jbyteArray a = buf ? (*env)->NewByteArray(env, length) : NULL;
	if (a) {
		(*env)->GetByteArrayRegion(env, data, offset, length, buf);
		for (jint i = 0, j = length - 1; reverse && i < j; i++, j--) {
			jbyte t = buf[i];
			buf[i] = buf[j];
			buf[j] = t;
		}
		if ((*env)->ExceptionCheck(env))
			a = NULL;
		else
			(*env)->SetByteArrayRegion(env, a, 0, length, buf);
	}
	free(buf);
	return a;
}

static jbyteArray withoutNul(JNIEnv *env, jbyteArray a)
{
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
	jbyte last = 1;
	if (n > 0)
		(*env)->GetByteArrayRegion(env, a, n - 1, 1, &last);
	if (last != 0)
		return a;
	jbyteArray b = (*env)->NewByteArray(env, n - 1);
	jbyte *buf = malloc(n);
	if (!b || !buf) {
		free(buf);
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, a, 0, n - 1, buf);
	(*env)->SetByteArrayRegion(env, b, 0, n - 1, buf);
	free(buf);
	return b;
}

static jbyteArray bytes(JNIEnv *env, const void *data, jsize n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)data);
	return a;
}

/* ---------------------------------------------------------------- certificate chains */

JNIEXPORT void JNICALL JNI(nativeCertFreeCertificateChain)(JNIEnv *env, jclass c, jlong h)
{
	(*env)->CallStaticVoidMethod(env, CERT("CertFreeCertificateChain", "(J)V"), h);
	failed(env);
}

JNIEXPORT jint JNICALL JNI(nativeProcessCertChainContext)(JNIEnv *env, jclass c, jlong h, jobject chain)
{
	jlongArray elements = (*env)->CallStaticObjectMethod(env, CERT("CertChainElements", "(J)[J"), h);
	if (failed(env))
		return 0;
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, chain), "addCertToChain", "(J)V");
	jsize n = (*env)->GetArrayLength(env, elements);
	for (jsize i = 0; add && i < n; i++) {
		jlong element;
		(*env)->GetLongArrayRegion(env, elements, i, 1, &element);
		(*env)->CallVoidMethod(env, chain, add, element);
		if ((*env)->ExceptionCheck(env))
			return 0;
	}
	if (!add)
		return 0;
	jint status = (*env)->CallStaticIntMethod(env, CERT("CertChainErrorStatus", "(J)I"), h);
	failed(env);
	return status;
}

JNIEXPORT jlong JNICALL JNI(nativeCertGetCertificateChain)(JNIEnv *env, jclass c, jlong engine, jlong ctx,
		jlong time, jlong store, jlong para, jint flags)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertGetCertificateChain", "(JJJJJI)J"), engine, ctx, time, store, para, flags);
	failed(env);
	return r;
}

/* ---------------------------------------------------------------- stores and certificates */

JNIEXPORT jlong JNICALL JNI(nativeCertFindCertificateInStore)(JNIEnv *env, jclass c, jlong store, jint encoding,
		jint findFlags, jint findType, jobject para, jlong previous)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertFindCertificateInStore", "(JIIILjava/lang/Object;J)J"),
			store, encoding, findFlags, findType, para, previous);
	failed(env);
	return r;
}

JNIEXPORT void JNICALL JNI(nativeCertDeleteCertificateFromStore)(JNIEnv *env, jclass c, jlong h)
{
	(*env)->CallStaticVoidMethod(env, CERT("CertDeleteCertificateFromStore", "(J)V"), h);
	failed(env);
}

JNIEXPORT void JNICALL JNI(nativeCertAddCertificateContextToStore)(JNIEnv *env, jclass c, jlong store, jlong ctx, jint disposition)
{
	(*env)->CallStaticVoidMethod(env, CERT("CertAddCertificateContextToStore", "(JJI)V"), store, ctx, disposition);
	failed(env);
}

static jstring callString(JNIEnv *env, jobject o, const char *getter)
{
	return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), getter, "()Ljava/lang/String;"));
}

static jint callInt(JNIEnv *env, jobject o, const char *getter)
{
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), getter, "()I"));
}

static void putDword(unsigned char *p, jint v)
{
	for (int i = 0; i < 4; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

static jint getDword(const unsigned char *p)
{
	return (jint)(p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24);
}

/* CRYPT_KEY_PROV_INFO as stored: provider type, flags, key spec (DWORDs), container and provider (UTF-8, NUL-ended). */
static jbyteArray keyProvInfo(JNIEnv *env, jobject info)
{
	jstring names[2] = {callString(env, info, "getContainerName"), NULL};
	if (!(*env)->ExceptionCheck(env))
		names[1] = callString(env, info, "getProviderName");
	jint values[3];
	values[0] = (*env)->ExceptionCheck(env) ? 0 : callInt(env, info, "getProviderTypeInt");
	values[1] = (*env)->ExceptionCheck(env) ? 0 : callInt(env, info, "getFlags");
	values[2] = (*env)->ExceptionCheck(env) ? 0 : callInt(env, info, "getKeySpecInt");
	if ((*env)->ExceptionCheck(env))
		return NULL;
	const char *s[2];
	size_t len[2], n = 12;
	for (int i = 0; i < 2; i++) {
		s[i] = names[i] ? (*env)->GetStringUTFChars(env, names[i], NULL) : "";
		len[i] = strlen(s[i]) + 1;
		n += len[i];
	}
	unsigned char *buf = malloc(n);
	jbyteArray r = NULL;
	if (buf) {
		for (int i = 0; i < 3; i++)
			putDword(buf + 4 * i, values[i]);
		memcpy(buf + 12, s[0], len[0]);
		memcpy(buf + 12 + len[0], s[1], len[1]);
		r = bytes(env, buf, (jsize)n);
		free(buf);
	}
	for (int i = 0; i < 2; i++)
		if (names[i])
			(*env)->ReleaseStringUTFChars(env, names[i], s[i]);
	return r;
}

JNIEXPORT void JNICALL JNI(nativeCertSetCertificateContextProperty)(JNIEnv *env, jclass c, jlong h, jint id, jobject data)
{
	jbyteArray value;
	if (data == NULL) {
		value = (*env)->NewByteArray(env, 0);
	} else if (id == 2) { /* CERT_KEY_PROV_INFO_PROP_ID */
		value = keyProvInfo(env, data);
	} else if ((*env)->IsInstanceOf(env, data, stringClass)) {
		jsize n = (*env)->GetStringLength(env, data);
		jchar *u = calloc(n + 1, sizeof(jchar));
		unsigned char *le = malloc(2 * (n + 1));
		value = NULL;
		if (u && le) {
			(*env)->GetStringRegion(env, data, 0, n, u);
			for (jsize i = 0; i <= n; i++) {
				le[2 * i] = (unsigned char)u[i];
				le[2 * i + 1] = (unsigned char)(u[i] >> 8);
			}
			value = bytes(env, le, 2 * (n + 1));
		}
		free(u);
		free(le);
	} else if ((*env)->IsInstanceOf(env, data, booleanClass)) {
		unsigned char d[4];
		putDword(d, (*env)->CallBooleanMethod(env, data, (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z")) ? 1 : 0);
		value = bytes(env, d, 4);
	} else if ((*env)->IsInstanceOf(env, data, bytesClass)) {
		value = data;
	} else {
		throwCapi(env, "CertSetCertificateContextProperty: unsupported property value", 87);
		return;
	}
	if (!value)
		return;
	(*env)->CallStaticVoidMethod(env, CERT("CertSetCertificateContextProperty", "(JI[B)V"), h, id, value);
	failed(env);
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCertGetCertificateContextProperty)(JNIEnv *env, jclass c, jlong h, jint id, jobject data)
{
	jbyteArray value = (*env)->CallStaticObjectMethod(env, CERT("CertGetCertificateContextProperty", "(JI)[B"), h, id);
	if (failed(env))
		return NULL;
	if (id == 0x13) { /* CERT_ARCHIVED_PROP_ID: present means archived */
		unsigned char one[4] = {0, 0, 0, 1};
		return bytes(env, one, 4);
	}
	if (id == 2 && data != NULL) { /* fill the CryptKeyProvInfo */
		jsize n = (*env)->GetArrayLength(env, value);
		unsigned char *b = malloc(n + 2);
		if (!b)
			return NULL;
		(*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *)b);
		b[n] = b[n + 1] = 0;
		const char *container = n >= 12 ? (const char *)b + 12 : "";
		const char *provider = n >= 12 ? container + strlen(container) + 1 : "";
		jstring cs = *container ? (*env)->NewStringUTF(env, container) : NULL;
		jstring ps = *provider ? (*env)->NewStringUTF(env, provider) : NULL;
		jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "setParameters",
				"(Ljava/lang/String;Ljava/lang/String;III)V");
		if (set && n >= 12)
			(*env)->CallVoidMethod(env, data, set, cs, ps, getDword(b), getDword(b + 4), getDword(b + 8));
		free(b);
	}
	return value;
}

JNIEXPORT void JNICALL JNI(nativeCertFreeCertificateContext)(JNIEnv *env, jclass c, jlong h)
{
	(*env)->CallStaticVoidMethod(env, CERT("CertFreeCertificateContext", "(J)V"), h);
	failed(env);
}

JNIEXPORT jlong JNICALL JNI(nativeCertDuplicateCertificateContext)(JNIEnv *env, jclass c, jlong h)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertDuplicateCertificateContext", "(J)J"), h);
	failed(env);
	return r;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeGetCertBytes)(JNIEnv *env, jclass c, jlong h)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CERT("GetCertBytes", "(J)[B"), h);
	failed(env);
	return r;
}

JNIEXPORT jlong JNICALL JNI(nativeCertEnumCertificatesInStore)(JNIEnv *env, jclass c, jlong store, jlong previous)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertEnumCertificatesInStore", "(JJ)J"), store, previous);
	failed(env);
	return r;
}

JNIEXPORT jlong JNICALL JNI(nativeCertCreateCertificateContext)(JNIEnv *env, jclass c, jint encoding, jbyteArray der)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertCreateCertificateContext", "(I[B)J"), encoding, der);
	failed(env);
	return r;
}

JNIEXPORT jint JNICALL JNI(nativeCertEnumCertificateContextProperties)(JNIEnv *env, jclass c, jlong h, jint id)
{
	jint r = (*env)->CallStaticIntMethod(env, CERT("CertEnumCertificateContextProperties", "(JI)I"), h, id);
	failed(env);
	return r;
}

JNIEXPORT jint JNICALL JNI(nativeCertCloseStore)(JNIEnv *env, jclass c, jlong h, jint flags)
{
	jint r = (*env)->CallStaticIntMethod(env, CERT("CertCloseStore", "(JI)I"), h, flags);
	failed(env);
	return r;
}

JNIEXPORT jlong JNICALL JNI(nativeCertOpenSystemStore)(JNIEnv *env, jclass c, jlong prov, jstring name)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertOpenSystemStore", "(JLjava/lang/String;)J"), prov, name);
	failed(env);
	return r;
}

JNIEXPORT jlong JNICALL JNI(nativeCertOpenStoreStringParameter)(JNIEnv *env, jclass c, jint type, jint encoding,
		jlong prov, jint flags, jstring parameter)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertOpenStoreStringParameter", "(IIJILjava/lang/String;)J"),
			type, encoding, prov, flags, parameter);
	failed(env);
	return r;
}

JNIEXPORT jlong JNICALL JNI(nativeCertOpenStore)(JNIEnv *env, jclass c, jint type, jint encoding, jlong prov,
		jint flags, jbyteArray parameter)
{
	jlong r = (*env)->CallStaticLongMethod(env, CERT("CertOpenStore", "(IIJI[B)J"), type, encoding, prov, flags, parameter);
	failed(env);
	return r;
}

/* ---------------------------------------------------------------- hashes */

JNIEXPORT jbyteArray JNICALL JNI(nativeCryptSignHash)(JNIEnv *env, jclass c, jlong h, jint keySpec, jint flags)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptSignHash", "(JII)[B"), h, keySpec, flags);
	return failed(env) ? NULL : reversed(env, r);
}

JNIEXPORT void JNICALL JNI(nativeCryptSetHashParam)(JNIEnv *env, jclass c, jlong h, jint param, jbyteArray data)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptSetHashParam", "(JI[B)V"), h, param, data);
	failed(env);
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCryptGetHashParam)(JNIEnv *env, jclass c, jlong h, jint param, jint flags)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptGetHashParam", "(JII)[B"), h, param, flags);
	if (failed(env))
		return NULL;
	return param == 1 || param == 4 ? reversed(env, r) : r; /* HP_ALGID, HP_HASHSIZE */
}

JNIEXPORT void JNICALL JNI(nativeCryptHashData)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint offset, jint length, jint flags)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptHashData", "(J[BIII)V"), h, data, offset, length, flags);
	failed(env);
}

JNIEXPORT void JNICALL JNI(nativeCryptDestroyHash)(JNIEnv *env, jclass c, jlong h)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptDestroyHash", "(J)V"), h);
	failed(env);
}

JNIEXPORT jlong JNICALL JNI(nativeCryptCreateHash)(JNIEnv *env, jclass c, jlong prov, jint algId, jlong key)
{
	jlong r = (*env)->CallStaticLongMethod(env, CRYPT("CryptCreateHash", "(JIJ)J"), prov, algId, key);
	failed(env);
	return r;
}

/* ---------------------------------------------------------------- providers */

JNIEXPORT void JNICALL JNI(nativeCryptGenRandom)(JNIEnv *env, jclass c, jlong prov, jbyteArray data, jint offset, jint length)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptGenRandom", "(J[BII)V"), prov, data, offset, length);
	failed(env);
}

JNIEXPORT void JNICALL JNI(nativeCryptSetProvParam)(JNIEnv *env, jclass c, jlong prov, jint param, jbyteArray value, jint flags)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptSetProvParam", "(JI[BI)V"), prov, param, value, flags);
	failed(env);
}

/* Reads the next value into data (as much as fits); returns its full length. */
JNIEXPORT jint JNICALL Java_com_solrator_toolkit_capi_JniCapi_nativeCryptGetProvParam__JI_3BI(JNIEnv *env, jclass c,
		jlong prov, jint param, jbyteArray data, jint flags)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptGetProvParam", "(JII)[B"), prov, param, flags);
	if (failed(env))
		return 0;
	jsize n = (*env)->GetArrayLength(env, r), room = (*env)->GetArrayLength(env, data);
	jbyte *b = (*env)->GetByteArrayElements(env, r, NULL);
	if (!b)
		return 0;
	(*env)->SetByteArrayRegion(env, data, 0, n < room ? n : room, b);
	(*env)->ReleaseByteArrayElements(env, r, b, JNI_ABORT);
	return n;
}

JNIEXPORT jbyteArray JNICALL Java_com_solrator_toolkit_capi_JniCapi_nativeCryptGetProvParam__JII(JNIEnv *env, jclass c,
		jlong prov, jint param, jint flags)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptGetProvParam", "(JII)[B"), prov, param, flags);
	if (failed(env))
		return NULL;
	if (param == 2 || param == 4) /* PP_ENUMCONTAINERS, PP_NAME */
		return withoutNul(env, r);
	return param == 3 ? reversed(env, r) : r; /* PP_IMPTYPE */
}

JNIEXPORT jstring JNICALL JNI(nativeCryptGetDefaultProvider)(JNIEnv *env, jclass c, jint type, jint flags)
{
	jstring r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptGetDefaultProvider", "(II)Ljava/lang/String;"), type, flags);
	failed(env);
	return r;
}

JNIEXPORT jstring JNICALL JNI(nativeCryptEnumProviders)(JNIEnv *env, jclass c, jint index, jintArray type)
{
	jstring r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptEnumProviders", "(I[I)Ljava/lang/String;"), index, type);
	failed(env);
	return r;
}

JNIEXPORT jstring JNICALL JNI(nativeCryptEnumProviderTypes)(JNIEnv *env, jclass c, jint index, jintArray type)
{
	jstring r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptEnumProviderTypes", "(I[I)Ljava/lang/String;"), index, type);
	failed(env);
	return r;
}

JNIEXPORT void JNICALL JNI(nativeCryptReleaseContext)(JNIEnv *env, jclass c, jlong prov)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptReleaseContext", "(J)V"), prov);
	failed(env);
}

JNIEXPORT jlong JNICALL JNI(nativeCryptAcquireContext)(JNIEnv *env, jclass c, jstring container, jstring provider, jint type, jint flags)
{
	jlong r = (*env)->CallStaticLongMethod(env, CRYPT("CryptAcquireContext", "(Ljava/lang/String;Ljava/lang/String;II)J"),
			container, provider, type, flags);
	failed(env);
	return r;
}

/* ---------------------------------------------------------------- keys */

JNIEXPORT jbyteArray JNICALL JNI(nativeCryptDecrypt)(JNIEnv *env, jclass c, jlong key, jlong hash, jboolean final,
		jint flags, jbyteArray data, jint offset, jint length)
{
	jbyteArray in = range(env, data, offset, length, 1);
	if (!in)
		return NULL;
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptDecrypt", "(JJZI[B)[B"), key, hash, final, flags, in);
	return failed(env) ? NULL : r;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCryptEncrypt)(JNIEnv *env, jclass c, jlong key, jlong hash, jboolean final,
		jint flags, jbyteArray data, jint offset, jint length)
{
	jbyteArray in = range(env, data, offset, length, 0);
	if (!in)
		return NULL;
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptEncrypt", "(JJZI[B)[B"), key, hash, final, flags, in);
	return failed(env) ? NULL : reversed(env, r);
}

JNIEXPORT jlong JNICALL JNI(nativeCryptImportKey)(JNIEnv *env, jclass c, jlong prov, jbyteArray blob, jlong pubKey, jint flags)
{
	jlong r = (*env)->CallStaticLongMethod(env, CRYPT("CryptImportKey", "(J[BJI)J"), prov, blob, pubKey, flags);
	failed(env);
	return r;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCryptGetKeyParam)(JNIEnv *env, jclass c, jlong key, jint param)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CryptGetKeyParam", "(JI)[B"), key, param);
	if (failed(env))
		return NULL;
	return param == 7 || param == 9 ? reversed(env, r) : r; /* KP_ALGID, KP_KEYLEN */
}

JNIEXPORT void JNICALL JNI(nativeCryptDestroyKey)(JNIEnv *env, jclass c, jlong key)
{
	(*env)->CallStaticVoidMethod(env, CRYPT("CryptDestroyKey", "(J)V"), key);
	failed(env);
}

JNIEXPORT jlong JNICALL JNI(nativeCryptGetUserKey)(JNIEnv *env, jclass c, jlong prov, jint keySpec)
{
	jlong r = (*env)->CallStaticLongMethod(env, CRYPT("CryptGetUserKey", "(JI)J"), prov, keySpec);
	failed(env);
	return r;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCreateDsaKeyBlob)(JNIEnv *env, jclass c, jbyteArray components, jint pBytes)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CreateDsaKeyBlob", "([BI)[B"), components, pBytes);
	failed(env);
	return r;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCreateRsaKeyBlob)(JNIEnv *env, jclass c, jbyteArray components, jint exponent,
		jint modulusBytes, jboolean exchange)
{
	jbyteArray r = (*env)->CallStaticObjectMethod(env, CRYPT("CreateRsaKeyBlob", "([BIIZ)[B"), components, exponent,
			modulusBytes, exchange);
	failed(env);
	return r;
}
