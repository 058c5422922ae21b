/*
 * jnipkcs11.c: the JNI layer behind the native methods of com.solrator.toolkit.pkcs11.JNIPKCS11,
 * built into libjnipkcs11.so (System.loadLibrary("jnipkcs11")).
 *
 * nativeLoadAndInitLibrary dlopen()s the PKCS#11 module that PKCS11LibraryConnection names and
 * calls C_GetFunctionList and C_Initialize; every other native maps to the Cryptoki call its name
 * and its Java callers imply. A CK_RV other than CKR_OK is thrown as a
 * com.solrator.toolkit.exceptions.UserFatalException whose message holds the CKR name, e.g.
 * "C_Login failed: CKR_PIN_INCORRECT (0x000000A0)"; C_Login's CKR_USER_ALREADY_LOGGED_IN is thrown
 * as a UserAlreadyLoggedInException.
 *
 * - Strings go to the token as UTF-8; the character counts passed beside them are not needed.
 * - The boolean called "token" of the data-object writers and of the data-object and certificate
 *   finders selects private (true) or public (false) token memory, as TokenCredentials uses it;
 *   those objects always live on the token.
 * - Key pairs: the private key is a token object, the public key a session object (the callers
 *   only read its modulus or value). The 3DES transport key is a session object.
 * - 3DES unwrap uses CKM_DES3_CBC_PAD with a zero IV over a PKCS#8 PrivateKeyInfo. A module
 *   without that unwrap mechanism (SoftHSM 2.6.1) gets the same result here: C_Decrypt with
 *   CKM_DES3_CBC_PAD, the PKCS#8 parsed in this file, then C_CreateObject.
 * - Temporary sessions are read-write sessions opened on the slot passed; releasing one closes it.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define FN(name) JNICALL Java_com_solrator_toolkit_pkcs11_JNIPKCS11_##name
#define FATAL "com/solrator/toolkit/exceptions/UserFatalException"
#define ALREADY "com/solrator/toolkit/exceptions/UserAlreadyLoggedInException"
#define NEED(...) if (!loaded(env)) return __VA_ARGS__
#define FAILED() ((*env)->ExceptionCheck(env))

static CK_FUNCTION_LIST_PTR p11;
static void *module;
static char *modulePath;
static int moduleUsers;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct temp { CK_SLOT_ID slot; CK_SESSION_HANDLE session; } *temps;
static int tempCount, tempSize;

/* ------------------------------------------------------------------------------------------ */
/* Errors                                                                                     */

#define R(x) { x, #x }
static const struct { CK_RV rv; const char *name; } RV_NAMES[] = {
	R(CKR_OK), R(CKR_CANCEL), R(CKR_HOST_MEMORY), R(CKR_SLOT_ID_INVALID), R(CKR_GENERAL_ERROR),
	R(CKR_FUNCTION_FAILED), R(CKR_ARGUMENTS_BAD), R(CKR_NO_EVENT), R(CKR_NEED_TO_CREATE_THREADS),
	R(CKR_CANT_LOCK), R(CKR_ATTRIBUTE_READ_ONLY), R(CKR_ATTRIBUTE_SENSITIVE),
	R(CKR_ATTRIBUTE_TYPE_INVALID), R(CKR_ATTRIBUTE_VALUE_INVALID), R(CKR_ACTION_PROHIBITED),
	R(CKR_DATA_INVALID), R(CKR_DATA_LEN_RANGE), R(CKR_DEVICE_ERROR), R(CKR_DEVICE_MEMORY),
	R(CKR_DEVICE_REMOVED), R(CKR_ENCRYPTED_DATA_INVALID), R(CKR_ENCRYPTED_DATA_LEN_RANGE),
	R(CKR_FUNCTION_CANCELED), R(CKR_FUNCTION_NOT_PARALLEL), R(CKR_FUNCTION_NOT_SUPPORTED),
	R(CKR_KEY_HANDLE_INVALID), R(CKR_KEY_SIZE_RANGE), R(CKR_KEY_TYPE_INCONSISTENT),
	R(CKR_KEY_NOT_NEEDED), R(CKR_KEY_CHANGED), R(CKR_KEY_NEEDED), R(CKR_KEY_INDIGESTIBLE),
	R(CKR_KEY_FUNCTION_NOT_PERMITTED), R(CKR_KEY_NOT_WRAPPABLE), R(CKR_KEY_UNEXTRACTABLE),
	R(CKR_MECHANISM_INVALID), R(CKR_MECHANISM_PARAM_INVALID), R(CKR_OBJECT_HANDLE_INVALID),
	R(CKR_OPERATION_ACTIVE), R(CKR_OPERATION_NOT_INITIALIZED), R(CKR_PIN_INCORRECT),
	R(CKR_PIN_INVALID), R(CKR_PIN_LEN_RANGE), R(CKR_PIN_EXPIRED), R(CKR_PIN_LOCKED),
	R(CKR_SESSION_CLOSED), R(CKR_SESSION_COUNT), R(CKR_SESSION_HANDLE_INVALID),
	R(CKR_SESSION_PARALLEL_NOT_SUPPORTED), R(CKR_SESSION_READ_ONLY), R(CKR_SESSION_EXISTS),
	R(CKR_SESSION_READ_ONLY_EXISTS), R(CKR_SESSION_READ_WRITE_SO_EXISTS),
	R(CKR_SIGNATURE_INVALID), R(CKR_SIGNATURE_LEN_RANGE), R(CKR_TEMPLATE_INCOMPLETE),
	R(CKR_TEMPLATE_INCONSISTENT), R(CKR_TOKEN_NOT_PRESENT), R(CKR_TOKEN_NOT_RECOGNIZED),
	R(CKR_TOKEN_WRITE_PROTECTED), R(CKR_UNWRAPPING_KEY_HANDLE_INVALID),
	R(CKR_UNWRAPPING_KEY_SIZE_RANGE), R(CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT),
	R(CKR_USER_ALREADY_LOGGED_IN), R(CKR_USER_NOT_LOGGED_IN), R(CKR_USER_PIN_NOT_INITIALIZED),
	R(CKR_USER_TYPE_INVALID), R(CKR_USER_ANOTHER_ALREADY_LOGGED_IN), R(CKR_USER_TOO_MANY_TYPES),
	R(CKR_WRAPPED_KEY_INVALID), R(CKR_WRAPPED_KEY_LEN_RANGE), R(CKR_WRAPPING_KEY_HANDLE_INVALID),
	R(CKR_WRAPPING_KEY_SIZE_RANGE), R(CKR_WRAPPING_KEY_TYPE_INCONSISTENT),
	R(CKR_RANDOM_SEED_NOT_SUPPORTED), R(CKR_RANDOM_NO_RNG), R(CKR_DOMAIN_PARAMS_INVALID),
	R(CKR_CURVE_NOT_SUPPORTED), R(CKR_BUFFER_TOO_SMALL), R(CKR_SAVED_STATE_INVALID),
	R(CKR_INFORMATION_SENSITIVE), R(CKR_STATE_UNSAVEABLE), R(CKR_CRYPTOKI_NOT_INITIALIZED),
	R(CKR_CRYPTOKI_ALREADY_INITIALIZED), R(CKR_MUTEX_BAD), R(CKR_MUTEX_NOT_LOCKED),
	R(CKR_NEW_PIN_MODE), R(CKR_NEXT_OTP), R(CKR_EXCEEDED_MAX_ITERATIONS),
	R(CKR_FIPS_SELF_TEST_FAILED), R(CKR_LIBRARY_LOAD_FAILED), R(CKR_PIN_TOO_WEAK),
	R(CKR_PUBLIC_KEY_INVALID), R(CKR_FUNCTION_REJECTED)
};

static const char *rvName(CK_RV rv)
{
	size_t i;
	for (i = 0; i < sizeof RV_NAMES / sizeof RV_NAMES[0]; i++)
		if (RV_NAMES[i].rv == rv)
			return RV_NAMES[i].name;
	return rv >= CKR_VENDOR_DEFINED ? "CKR_VENDOR_DEFINED" : "CKR_UNKNOWN";
}

static void throwMsg(JNIEnv *env, const char *cls, const char *fmt, ...)
{
	char msg[512];
	va_list ap;
	jclass c;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	if (!FAILED() && (c = (*env)->FindClass(env, cls)) != NULL)
		(*env)->ThrowNew(env, c, msg);
}

/* True for CKR_OK; otherwise throws a UserFatalException naming fn and the CKR. */
static int ok(JNIEnv *env, const char *fn, CK_RV rv)
{
	if (rv == CKR_OK)
		return 1;
	throwMsg(env, FATAL, "%s failed: %s (0x%08lX)", fn, rvName(rv), (unsigned long) rv);
	return 0;
}

static int loaded(JNIEnv *env)
{
	if (p11)
		return 1;
	throwMsg(env, FATAL, "The PKCS#11 library is not loaded");
	return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Attribute templates and the memory their values use                                        */

typedef struct {
	CK_ATTRIBUTE a[24];
	CK_ULONG n;
	void *mem[32];
	int m;
} T;

static CK_BBOOL yes = CK_TRUE, no = CK_FALSE;

static void *tmem(T *t, size_t n)
{
	void *p = t->m < 32 ? calloc(1, n ? n : 1) : NULL;
	if (p)
		t->mem[t->m++] = p;
	return p;
}

static void tfree(T *t)
{
	while (t->m)
		free(t->mem[--t->m]);
}

static void tadd(T *t, CK_ATTRIBUTE_TYPE type, void *value, CK_ULONG len)
{
	t->a[t->n].type = type;
	t->a[t->n].pValue = value;
	t->a[t->n].ulValueLen = len;
	t->n++;
}

static void tbool(T *t, CK_ATTRIBUTE_TYPE type, int b)
{
	tadd(t, type, b ? &yes : &no, sizeof(CK_BBOOL));
}

static void tulong(T *t, CK_ATTRIBUTE_TYPE type, CK_ULONG v)
{
	CK_ULONG *p = tmem(t, sizeof v);
	if (p)
		*p = v;
	tadd(t, type, p, sizeof v);
}

/* The first len bytes (at most all) of a Java array, or NULL for a null array. */
static CK_BYTE_PTR jbytes(JNIEnv *env, T *t, jbyteArray a, jlong len, CK_ULONG *n)
{
	jsize have;
	CK_BYTE_PTR p;

	*n = 0;
	if (!a)
		return NULL;
	have = (*env)->GetArrayLength(env, a);
	if (len < 0 || len > have)
		len = have;
	if ((p = tmem(t, (size_t) len)) != NULL)
		(*env)->GetByteArrayRegion(env, a, 0, (jsize) len, (jbyte *) p);
	*n = (CK_ULONG) len;
	return p;
}

/* A Java string as UTF-8, or NULL for a null string. */
static CK_BYTE_PTR jutf8(JNIEnv *env, T *t, jstring s, CK_ULONG *n)
{
	jclass c;
	jmethodID m;
	jbyteArray a;

	*n = 0;
	if (!s || FAILED())
		return NULL;
	c = (*env)->FindClass(env, "java/lang/String");
	m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
	a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
	return FAILED() || !a ? NULL : jbytes(env, t, a, -1, n);
}

static void tbytes(JNIEnv *env, T *t, CK_ATTRIBUTE_TYPE type, jbyteArray a, jlong len)
{
	CK_ULONG n;
	CK_BYTE_PTR p = jbytes(env, t, a, len, &n);
	if (p)
		tadd(t, type, p, n);
}

static void tstr(JNIEnv *env, T *t, CK_ATTRIBUTE_TYPE type, jstring s)
{
	CK_ULONG n;
	CK_BYTE_PTR p = jutf8(env, t, s, &n);
	if (p)
		tadd(t, type, p, n);
}

/* ------------------------------------------------------------------------------------------ */
/* Values back to Java                                                                        */

static jbyteArray jout(JNIEnv *env, const void *p, CK_ULONG n)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
	if (a && n)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
	return a;
}

static jstring jstr(JNIEnv *env, const void *p, CK_ULONG n)
{
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
	jbyteArray a = jout(env, p, n);
	return a ? (*env)->NewObject(env, c, m, a, (*env)->NewStringUTF(env, "UTF-8")) : NULL;
}

static jlongArray jlongs(JNIEnv *env, const CK_ULONG *v, CK_ULONG n)
{
	jlongArray a = (*env)->NewLongArray(env, (jsize) n);
	CK_ULONG i;
	jlong x;

	for (i = 0; a && i < n; i++) {
		x = (jlong) v[i];
		(*env)->SetLongArrayRegion(env, a, (jsize) i, 1, &x);
	}
	return a;
}

/* Calls a (private) void method of an info object. */
static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	jmethodID m;
	va_list ap;

	if (FAILED() || !(m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig)))
		return;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, o, m, ap);
	va_end(ap);
}

static void setText(JNIEnv *env, jobject o, const char *setter, const CK_UTF8CHAR *p, CK_ULONG n)
{
	jstring s = FAILED() ? NULL : jstr(env, p, n);
	if (s)
		call(env, o, setter, "(Ljava/lang/String;)V", s);
}

static void setVersion(JNIEnv *env, jobject o, const char *setter, CK_VERSION v)
{
	call(env, o, setter, "(II)V", (jint) v.major, (jint) v.minor);
}

static void setField(JNIEnv *env, jobject o, const char *name, CK_ULONG v)
{
	jfieldID f;
	if (!FAILED() && (f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J")))
		(*env)->SetLongField(env, o, f, (jlong) v);
}

static void setLongs(JNIEnv *env, jobject o, const char *name, const CK_ULONG *v, CK_ULONG n)
{
	jfieldID f;
	jlongArray a;
	if (!FAILED() && (f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[J"))
			&& (a = jlongs(env, v, n)))
		(*env)->SetObjectField(env, o, f, a);
}

/* ------------------------------------------------------------------------------------------ */
/* Library                                                                                    */

JNIEXPORT void FN(nativeLoadAndInitLibrary)(JNIEnv *env, jclass cls, jstring jpath)
{
	CK_C_INITIALIZE_ARGS args;
	CK_C_GetFunctionList getList;
	CK_FUNCTION_LIST_PTR list = NULL;
	const char *path;
	void *lib;
	CK_RV rv;

	if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL))) {
		throwMsg(env, FATAL, "No PKCS#11 library path given");
		return;
	}
	pthread_mutex_lock(&lock);
	if (p11) {
		if (strcmp(path, modulePath) == 0)
			moduleUsers++;
		else
			throwMsg(env, FATAL, "Another PKCS#11 library is loaded: %s", modulePath);
	} else if (!(lib = dlopen(path, RTLD_NOW | RTLD_LOCAL))) {
		throwMsg(env, FATAL, "Unable to load the PKCS#11 library: %s", dlerror());
	} else {
		memset(&args, 0, sizeof args);
		args.flags = CKF_OS_LOCKING_OK;
		if (!(getList = (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList")))
			throwMsg(env, FATAL, "%s has no C_GetFunctionList", path);
		else if (ok(env, "C_GetFunctionList", getList(&list))
				&& ((rv = list->C_Initialize(&args)) == CKR_CRYPTOKI_ALREADY_INITIALIZED
					|| ok(env, "C_Initialize", rv))) {
			p11 = list;
			module = lib;
			modulePath = strdup(path);
			moduleUsers = 1;
			lib = NULL;
		}
		if (lib)
			dlclose(lib);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* Each load is matched by one unload; the last one finalizes and unloads the module. */
JNIEXPORT void FN(nativeUnloadLibrary)(JNIEnv *env, jclass cls)
{
	CK_RV rv;

	pthread_mutex_lock(&lock);
	if (p11 && --moduleUsers == 0) {
		rv = p11->C_Finalize(NULL);
		p11 = NULL;
		tempCount = 0;
		dlclose(module);
		free(modulePath);
		module = modulePath = NULL;
		ok(env, "C_Finalize", rv);
	}
	pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------------------------------ */
/* Information                                                                                */

JNIEXPORT void FN(nativeGetInfo)(JNIEnv *env, jclass cls, jobject info)
{
	CK_INFO i;

	NEED();
	if (!ok(env, "C_GetInfo", p11->C_GetInfo(&i)))
		return;
	setVersion(env, info, "setCryptokiVersion", i.cryptokiVersion);
	setText(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setField(env, info, "m_flags", i.flags);
	setText(env, info, "setLibraryDescription", i.libraryDescription, sizeof i.libraryDescription);
	setVersion(env, info, "setLibraryVersion", i.libraryVersion);
}

JNIEXPORT void FN(nativeGetSlotList)(JNIEnv *env, jclass cls, jboolean present, jobject list)
{
	T t = { 0 };
	CK_SLOT_ID *ids;
	CK_ULONG n = 0;

	NEED();
	if (ok(env, "C_GetSlotList", p11->C_GetSlotList(present, NULL, &n))
			&& (ids = tmem(&t, n * sizeof *ids)) != NULL
			&& ok(env, "C_GetSlotList", p11->C_GetSlotList(present, ids, &n)))
		setLongs(env, list, "m_slotIDs", ids, n);
	tfree(&t);
}

JNIEXPORT void FN(nativeGetSlotInfo)(JNIEnv *env, jclass cls, jlong slot, jobject info)
{
	CK_SLOT_INFO i;

	NEED();
	if (!ok(env, "C_GetSlotInfo", p11->C_GetSlotInfo(slot, &i)))
		return;
	setText(env, info, "setSlotDescription", i.slotDescription, sizeof i.slotDescription);
	setText(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setField(env, info, "m_flags", i.flags);
	setVersion(env, info, "setHardwareVersion", i.hardwareVersion);
	setVersion(env, info, "setFirmwareVersion", i.firmwareVersion);
}

JNIEXPORT void FN(nativeGetTokenInfo)(JNIEnv *env, jclass cls, jlong slot, jobject info)
{
	CK_TOKEN_INFO i;

	NEED();
	if (!ok(env, "C_GetTokenInfo", p11->C_GetTokenInfo(slot, &i)))
		return;
	setText(env, info, "setLabel", i.label, sizeof i.label);
	setText(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setText(env, info, "setModel", i.model, sizeof i.model);
	setText(env, info, "setSerialNumber", i.serialNumber, sizeof i.serialNumber);
	setField(env, info, "m_flags", i.flags);
	setField(env, info, "m_maxSessionCount", i.ulMaxSessionCount);
	setField(env, info, "m_sessionCount", i.ulSessionCount);
	setField(env, info, "m_maxRwSessionCount", i.ulMaxRwSessionCount);
	setField(env, info, "m_rwSessionCount", i.ulRwSessionCount);
	setField(env, info, "m_maxPinLen", i.ulMaxPinLen);
	setField(env, info, "m_minPinLen", i.ulMinPinLen);
	setField(env, info, "m_totalPublicMemory", i.ulTotalPublicMemory);
	setField(env, info, "m_freePublicMemory", i.ulFreePublicMemory);
	setField(env, info, "m_totalPrivateMemory", i.ulTotalPrivateMemory);
	setField(env, info, "m_freePrivateMemory", i.ulFreePrivateMemory);
	setVersion(env, info, "setHardwareVersion", i.hardwareVersion);
	setVersion(env, info, "setFirmwareVersion", i.firmwareVersion);
	setText(env, info, "setUTCTime", i.utcTime, sizeof i.utcTime);
}

JNIEXPORT void FN(nativeGetMechanismList)(JNIEnv *env, jclass cls, jlong slot, jobject list)
{
	T t = { 0 };
	CK_MECHANISM_TYPE *types;
	CK_ULONG n = 0;

	NEED();
	if (ok(env, "C_GetMechanismList", p11->C_GetMechanismList(slot, NULL, &n))
			&& (types = tmem(&t, n * sizeof *types)) != NULL
			&& ok(env, "C_GetMechanismList", p11->C_GetMechanismList(slot, types, &n)))
		setLongs(env, list, "m_mechanisms", types, n);
	tfree(&t);
}

JNIEXPORT void FN(nativeGetMechanismInfo)(JNIEnv *env, jclass cls, jlong slot, jlong mech, jobject info)
{
	CK_MECHANISM_INFO i;

	NEED();
	if (!ok(env, "C_GetMechanismInfo", p11->C_GetMechanismInfo(slot, mech, &i)))
		return;
	setField(env, info, "m_minKeySize", i.ulMinKeySize);
	setField(env, info, "m_maxKeySize", i.ulMaxKeySize);
	setField(env, info, "m_flags", i.flags);
}

JNIEXPORT void FN(nativeGetSessionInfo)(JNIEnv *env, jclass cls, jlong s, jobject info)
{
	CK_SESSION_INFO i;

	NEED();
	if (!ok(env, "C_GetSessionInfo", p11->C_GetSessionInfo(s, &i)))
		return;
	setField(env, info, "m_slotID", i.slotID);
	setField(env, info, "m_state", i.state);
	setField(env, info, "m_flags", i.flags);
	setField(env, info, "m_deviceError", i.ulDeviceError);
}

/* ------------------------------------------------------------------------------------------ */
/* Tokens, sessions and PINs                                                                  */

JNIEXPORT void FN(nativeInitToken)(JNIEnv *env, jclass cls, jlong slot, jstring soPin, jlong pinLen,
		jstring label, jlong labelLen)
{
	T t = { 0 };
	CK_UTF8CHAR padded[32];
	CK_ULONG pn, ln;
	CK_BYTE_PTR pin, l;

	NEED();
	pin = jutf8(env, &t, soPin, &pn);
	l = jutf8(env, &t, label, &ln);
	if (!FAILED()) {
		memset(padded, ' ', sizeof padded);
		if (l)
			memcpy(padded, l, ln < sizeof padded ? ln : sizeof padded);
		ok(env, "C_InitToken", p11->C_InitToken(slot, pin, pn, padded));
	}
	tfree(&t);
}

JNIEXPORT jlong FN(nativeOpenSession)(JNIEnv *env, jclass cls, jlong slot, jboolean rw)
{
	CK_SESSION_HANDLE h = 0;

	NEED(0);
	ok(env, "C_OpenSession", p11->C_OpenSession(slot, CKF_SERIAL_SESSION | (rw ? CKF_RW_SESSION : 0),
			NULL, NULL, &h));
	return (jlong) h;
}

JNIEXPORT void FN(nativeCloseSession)(JNIEnv *env, jclass cls, jlong s)
{
	NEED();
	ok(env, "C_CloseSession", p11->C_CloseSession(s));
}

/* Drops the temporary sessions recorded for a slot, closing them when close is set. */
static void dropTemps(CK_SLOT_ID slot, int close)
{
	int i, k = 0;

	for (i = 0; i < tempCount; i++)
		if (temps[i].slot != slot)
			temps[k++] = temps[i];
		else if (close)
			p11->C_CloseSession(temps[i].session);
	tempCount = k;
}

JNIEXPORT void FN(nativeCloseAllSessions)(JNIEnv *env, jclass cls, jlong slot)
{
	NEED();
	pthread_mutex_lock(&lock);
	dropTemps(slot, 0);
	pthread_mutex_unlock(&lock);
	ok(env, "C_CloseAllSessions", p11->C_CloseAllSessions(slot));
}

JNIEXPORT void FN(nativeLogin)(JNIEnv *env, jclass cls, jlong s, jint type, jstring pin, jlong pinLen)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;
	CK_RV rv;

	NEED();
	p = jutf8(env, &t, pin, &n);
	if (!FAILED()) {
		rv = p11->C_Login(s, (CK_USER_TYPE) type, p, n);
		if (rv == CKR_USER_ALREADY_LOGGED_IN)
			throwMsg(env, ALREADY, "C_Login failed: %s (0x%08lX)", rvName(rv), (unsigned long) rv);
		else
			ok(env, "C_Login", rv);
	}
	tfree(&t);
}

JNIEXPORT void FN(nativeLogout)(JNIEnv *env, jclass cls, jlong s)
{
	NEED();
	ok(env, "C_Logout", p11->C_Logout(s));
}

JNIEXPORT void FN(nativeInitPin)(JNIEnv *env, jclass cls, jlong s, jstring pin, jlong pinLen)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;

	NEED();
	p = jutf8(env, &t, pin, &n);
	if (!FAILED())
		ok(env, "C_InitPIN", p11->C_InitPIN(s, p, n));
	tfree(&t);
}

JNIEXPORT void FN(nativeSetPin)(JNIEnv *env, jclass cls, jlong s, jstring oldPin, jlong oldLen,
		jstring newPin, jlong newLen)
{
	T t = { 0 };
	CK_ULONG on, nn;
	CK_BYTE_PTR op, np;

	NEED();
	op = jutf8(env, &t, oldPin, &on);
	np = jutf8(env, &t, newPin, &nn);
	if (!FAILED())
		ok(env, "C_SetPIN", p11->C_SetPIN(s, op, on, np, nn));
	tfree(&t);
}

JNIEXPORT jlong FN(nativeGetTempSession)(JNIEnv *env, jclass cls, jlong slot)
{
	CK_SESSION_HANDLE h = 0;
	struct temp *more;

	NEED(0);
	if (!ok(env, "C_OpenSession", p11->C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION,
			NULL, NULL, &h)))
		return 0;
	pthread_mutex_lock(&lock);
	if (tempCount == tempSize && (more = realloc(temps, (tempSize + 8) * sizeof *temps))) {
		temps = more;
		tempSize += 8;
	}
	if (tempCount < tempSize) {
		temps[tempCount].slot = slot;
		temps[tempCount++].session = h;
	}
	pthread_mutex_unlock(&lock);
	return (jlong) h;
}

/* Closes a temporary session got from nativeGetTempSession; anything else is left alone. */
JNIEXPORT void FN(nativeReleaseTempSession)(JNIEnv *env, jclass cls, jlong slot, jlong s)
{
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; p11 && i < tempCount; i++)
		if (temps[i].session == (CK_SESSION_HANDLE) s) {
			p11->C_CloseSession(temps[i].session);
			temps[i] = temps[--tempCount];
			break;
		}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeCloseTempSessions)(JNIEnv *env, jclass cls, jlong slot)
{
	NEED();
	pthread_mutex_lock(&lock);
	dropTemps(slot, 1);
	pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------------------------------ */
/* Encrypt, decrypt, sign, verify                                                             */

typedef CK_RV (*Init)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);
typedef CK_RV (*Step)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*Last)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);

static void init(JNIEnv *env, const char *fn, Init f, jlong s, jlong mech, jlong key)
{
	CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, NULL, 0 };
	ok(env, fn, f(s, &m, key));
}

/* Runs step on the input (or last, without input): once for the output size, then for real. */
static jbyteArray produce(JNIEnv *env, const char *fn, Step step, Last last, jlong s, jbyteArray in, jlong len)
{
	T t = { 0 };
	CK_ULONG n, outLen = 0;
	CK_BYTE_PTR p = jbytes(env, &t, in, len, &n), out;
	jbyteArray r = NULL;

	if (ok(env, fn, step ? step(s, p, n, NULL, &outLen) : last(s, NULL, &outLen))
			&& (out = tmem(&t, outLen)) != NULL
			&& ok(env, fn, step ? step(s, p, n, out, &outLen) : last(s, out, &outLen)))
		r = jout(env, out, outLen);
	tfree(&t);
	return r;
}

static jboolean verdict(JNIEnv *env, const char *fn, CK_RV rv)
{
	if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE)
		return JNI_FALSE;
	return ok(env, fn, rv) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(nativeEncryptInit)(JNIEnv *env, jclass cls, jlong s, jlong mech, jlong key)
{
	NEED();
	init(env, "C_EncryptInit", p11->C_EncryptInit, s, mech, key);
}

JNIEXPORT jbyteArray FN(nativeEncrypt)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	NEED(NULL);
	return produce(env, "C_Encrypt", p11->C_Encrypt, NULL, s, in, len);
}

JNIEXPORT jbyteArray FN(nativeEncryptUpdate)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	NEED(NULL);
	return produce(env, "C_EncryptUpdate", p11->C_EncryptUpdate, NULL, s, in, len);
}

JNIEXPORT jbyteArray FN(nativeEncryptFinal)(JNIEnv *env, jclass cls, jlong s)
{
	NEED(NULL);
	return produce(env, "C_EncryptFinal", NULL, p11->C_EncryptFinal, s, NULL, 0);
}

JNIEXPORT void FN(nativeDecryptInit)(JNIEnv *env, jclass cls, jlong s, jlong mech, jlong key)
{
	NEED();
	init(env, "C_DecryptInit", p11->C_DecryptInit, s, mech, key);
}

JNIEXPORT jbyteArray FN(nativeDecrypt)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	NEED(NULL);
	return produce(env, "C_Decrypt", p11->C_Decrypt, NULL, s, in, len);
}

JNIEXPORT jbyteArray FN(nativeDecryptUpdate)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	NEED(NULL);
	return produce(env, "C_DecryptUpdate", p11->C_DecryptUpdate, NULL, s, in, len);
}

JNIEXPORT jbyteArray FN(nativeDecryptFinal)(JNIEnv *env, jclass cls, jlong s)
{
	NEED(NULL);
	return produce(env, "C_DecryptFinal", NULL, p11->C_DecryptFinal, s, NULL, 0);
}

JNIEXPORT void FN(nativeSignInit)(JNIEnv *env, jclass cls, jlong s, jlong mech, jlong key)
{
	NEED();
	init(env, "C_SignInit", p11->C_SignInit, s, mech, key);
}

JNIEXPORT jbyteArray FN(nativeSign)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	NEED(NULL);
	return produce(env, "C_Sign", p11->C_Sign, NULL, s, in, len);
}

JNIEXPORT void FN(nativeSignUpdate)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;

	NEED();
	p = jbytes(env, &t, in, len, &n);
	ok(env, "C_SignUpdate", p11->C_SignUpdate(s, p, n));
	tfree(&t);
}

JNIEXPORT jbyteArray FN(nativeSignFinal)(JNIEnv *env, jclass cls, jlong s)
{
	NEED(NULL);
	return produce(env, "C_SignFinal", NULL, p11->C_SignFinal, s, NULL, 0);
}

JNIEXPORT void FN(nativeVerifyInit)(JNIEnv *env, jclass cls, jlong s, jlong mech, jlong key)
{
	NEED();
	init(env, "C_VerifyInit", p11->C_VerifyInit, s, mech, key);
}

JNIEXPORT jboolean FN(nativeVerify)(JNIEnv *env, jclass cls, jlong s, jbyteArray data, jlong len,
		jbyteArray sig, jlong sigLen)
{
	T t = { 0 };
	CK_ULONG dn, sn;
	CK_BYTE_PTR d, g;
	jboolean r;

	NEED(JNI_FALSE);
	d = jbytes(env, &t, data, len, &dn);
	g = jbytes(env, &t, sig, sigLen, &sn);
	r = verdict(env, "C_Verify", p11->C_Verify(s, d, dn, g, sn));
	tfree(&t);
	return r;
}

JNIEXPORT void FN(nativeVerifyUpdate)(JNIEnv *env, jclass cls, jlong s, jbyteArray in, jlong len)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;

	NEED();
	p = jbytes(env, &t, in, len, &n);
	ok(env, "C_VerifyUpdate", p11->C_VerifyUpdate(s, p, n));
	tfree(&t);
}

JNIEXPORT jboolean FN(nativeVerifyFinal)(JNIEnv *env, jclass cls, jlong s, jbyteArray sig, jlong len)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;
	jboolean r;

	NEED(JNI_FALSE);
	p = jbytes(env, &t, sig, len, &n);
	r = verdict(env, "C_VerifyFinal", p11->C_VerifyFinal(s, p, n));
	tfree(&t);
	return r;
}

/* ------------------------------------------------------------------------------------------ */
/* Keys                                                                                       */

static void keyClass(T *t, CK_OBJECT_CLASS c, CK_KEY_TYPE type)
{
	tulong(t, CKA_CLASS, c);
	tulong(t, CKA_KEY_TYPE, type);
}

/* The attributes every private key written here has. */
static void privateKey(JNIEnv *env, T *t, jstring label, jboolean dec, jboolean sign, CK_KEY_TYPE type)
{
	tbool(t, CKA_TOKEN, 1);
	tbool(t, CKA_PRIVATE, 1);
	tbool(t, CKA_SENSITIVE, 1);
	tbool(t, CKA_DECRYPT, dec);
	tbool(t, CKA_SIGN, sign);
	if (type == CKK_RSA)
		tbool(t, CKA_UNWRAP, dec);
	tstr(env, t, CKA_LABEL, label);
}

static jlongArray keyPair(JNIEnv *env, jlong s, CK_MECHANISM_TYPE mech, T *pub, T *prv)
{
	CK_MECHANISM m = { mech, NULL, 0 };
	CK_OBJECT_HANDLE h[2] = { 0, 0 };
	jlongArray r = NULL;

	if (!FAILED() && ok(env, "C_GenerateKeyPair",
			p11->C_GenerateKeyPair(s, &m, pub->a, pub->n, prv->a, prv->n, &h[0], &h[1])))
		r = jlongs(env, h, 2);
	tfree(pub);
	tfree(prv);
	return r;
}

/* Returns { public key, private key }. */
JNIEXPORT jlongArray FN(nativeGenerateRSAKeyPair)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jint labelLen, jboolean dec, jboolean sign, jbyteArray e, jint eLen, jint bits)
{
	T pub = { 0 }, prv = { 0 };

	NEED(NULL);
	tbool(&pub, CKA_TOKEN, 0);
	tbool(&pub, CKA_ENCRYPT, dec);
	tbool(&pub, CKA_WRAP, dec);
	tbool(&pub, CKA_VERIFY, sign);
	tulong(&pub, CKA_MODULUS_BITS, (CK_ULONG) bits);
	tbytes(env, &pub, CKA_PUBLIC_EXPONENT, e, eLen);
	tstr(env, &pub, CKA_LABEL, label);
	privateKey(env, &prv, label, dec, sign, CKK_RSA);
	return keyPair(env, s, CKM_RSA_PKCS_KEY_PAIR_GEN, &pub, &prv);
}

JNIEXPORT jlongArray FN(nativeGenerateDSAKeyPair)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jint labelLen, jboolean dec, jboolean sign, jbyteArray p, jint pLen, jbyteArray q, jint qLen,
		jbyteArray g, jint gLen)
{
	T pub = { 0 }, prv = { 0 };

	NEED(NULL);
	tbool(&pub, CKA_TOKEN, 0);
	tbool(&pub, CKA_VERIFY, sign);
	tbytes(env, &pub, CKA_PRIME, p, pLen);
	tbytes(env, &pub, CKA_SUBPRIME, q, qLen);
	tbytes(env, &pub, CKA_BASE, g, gLen);
	tstr(env, &pub, CKA_LABEL, label);
	privateKey(env, &prv, label, dec, sign, CKK_DSA);
	return keyPair(env, s, CKM_DSA_KEY_PAIR_GEN, &pub, &prv);
}

/* The 3DES transport key: a session key that can be wrapped out and unwrap private keys. */
JNIEXPORT jlong FN(nativeGenerate3DESKey)(JNIEnv *env, jclass cls, jlong s, jstring label, jint labelLen)
{
	CK_MECHANISM m = { CKM_DES3_KEY_GEN, NULL, 0 };
	CK_OBJECT_HANDLE h = 0;
	T t = { 0 };

	NEED(0);
	keyClass(&t, CKO_SECRET_KEY, CKK_DES3);
	tbool(&t, CKA_TOKEN, 0);
	tbool(&t, CKA_EXTRACTABLE, 1);
	tbool(&t, CKA_ENCRYPT, 1);
	tbool(&t, CKA_DECRYPT, 1);
	tbool(&t, CKA_WRAP, 1);
	tbool(&t, CKA_UNWRAP, 1);
	tstr(env, &t, CKA_LABEL, label);
	if (!FAILED())
		ok(env, "C_GenerateKey", p11->C_GenerateKey(s, &m, t.a, t.n, &h));
	tfree(&t);
	return (jlong) h;
}

/* Wraps a key with CKM_RSA_PKCS under the RSA public key (modulus, exponent) given. */
JNIEXPORT jbyteArray FN(nativeRSAWrapKey)(JNIEnv *env, jclass cls, jlong s, jlong key,
		jbyteArray modulus, jint modulusLen, jbyteArray exponent, jint exponentLen)
{
	CK_MECHANISM m = { CKM_RSA_PKCS, NULL, 0 };
	CK_OBJECT_HANDLE pub = 0;
	CK_ULONG n = 0;
	CK_BYTE_PTR out;
	jbyteArray r = NULL;
	T t = { 0 };

	NEED(NULL);
	keyClass(&t, CKO_PUBLIC_KEY, CKK_RSA);
	tbool(&t, CKA_TOKEN, 0);
	tbool(&t, CKA_WRAP, 1);
	tbool(&t, CKA_ENCRYPT, 1);
	tbytes(env, &t, CKA_MODULUS, modulus, modulusLen);
	tbytes(env, &t, CKA_PUBLIC_EXPONENT, exponent, exponentLen);
	if (!FAILED() && ok(env, "C_CreateObject", p11->C_CreateObject(s, t.a, t.n, &pub))) {
		if (ok(env, "C_WrapKey", p11->C_WrapKey(s, &m, pub, key, NULL, &n))
				&& (out = tmem(&t, n)) != NULL
				&& ok(env, "C_WrapKey", p11->C_WrapKey(s, &m, pub, key, out, &n)))
			r = jout(env, out, n);
		p11->C_DestroyObject(s, pub);
	}
	tfree(&t);
	return r;
}

/* Reads the DER element with this tag at *p: returns its contents and moves *p past it. */
static CK_BYTE_PTR der(CK_BYTE_PTR *p, CK_BYTE_PTR end, int tag, CK_ULONG *n)
{
	CK_BYTE_PTR q = *p;
	CK_ULONG len, k;

	if (!q || end - q < 2 || *q++ != tag)
		return NULL;
	len = *q++;
	if (len & 0x80) {
		k = len & 0x7f;
		if (k == 0 || k > 4 || (CK_ULONG) (end - q) < k)
			return NULL;
		for (len = 0; k > 0; k--)
			len = (len << 8) | *q++;
	}
	if ((CK_ULONG) (end - q) < len)
		return NULL;
	*p = q + len;
	*n = len;
	return q;
}

/* Adds the next DER INTEGER at *p as an attribute, without leading zero bytes. */
static int derInt(T *t, CK_ATTRIBUTE_TYPE type, CK_BYTE_PTR *p, CK_BYTE_PTR end)
{
	CK_ULONG n;
	CK_BYTE_PTR v = der(p, end, 0x02, &n);

	if (!v)
		return 0;
	while (n > 1 && *v == 0) {
		v++;
		n--;
	}
	tadd(t, type, v, n);
	return 1;
}

/* Adds the key values of a PKCS#8 PrivateKeyInfo holding an RSA or DSA key. */
static CK_RV fromPkcs8(T *t, CK_KEY_TYPE type, CK_BYTE_PTR p, CK_ULONG n)
{
	static const CK_ATTRIBUTE_TYPE rsa[] = { CKA_MODULUS, CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT,
		CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT };
	static const CK_ATTRIBUTE_TYPE dsa[] = { CKA_PRIME, CKA_SUBPRIME, CKA_BASE };
	CK_BYTE_PTR info, alg, key, in, infoEnd, algEnd, keyEnd, inEnd;
	CK_ULONG l;
	int i;

	if (!(info = der(&p, p + n, 0x30, &l)))
		return CKR_WRAPPED_KEY_INVALID;
	infoEnd = info + l;
	if (!der(&info, infoEnd, 0x02, &l) || !(alg = der(&info, infoEnd, 0x30, &l)))
		return CKR_WRAPPED_KEY_INVALID;
	algEnd = alg + l;
	if (!(key = der(&info, infoEnd, 0x04, &l)))
		return CKR_WRAPPED_KEY_INVALID;
	keyEnd = key + l;
	if (!der(&alg, algEnd, 0x06, &l))
		return CKR_WRAPPED_KEY_INVALID;
	if (type == CKK_RSA) {
		if (!(in = der(&key, keyEnd, 0x30, &l)))
			return CKR_WRAPPED_KEY_INVALID;
		inEnd = in + l;
		if (!der(&in, inEnd, 0x02, &l))
			return CKR_WRAPPED_KEY_INVALID;
		for (i = 0; i < 8; i++)
			if (!derInt(t, rsa[i], &in, inEnd))
				return CKR_WRAPPED_KEY_INVALID;
		return CKR_OK;
	}
	if (type != CKK_DSA || !(in = der(&alg, algEnd, 0x30, &l)))
		return CKR_WRAPPED_KEY_INVALID;
	inEnd = in + l;
	for (i = 0; i < 3; i++)
		if (!derInt(t, dsa[i], &in, inEnd))
			return CKR_WRAPPED_KEY_INVALID;
	return derInt(t, CKA_VALUE, &key, keyEnd) ? CKR_OK : CKR_WRAPPED_KEY_INVALID;
}

/* Unwraps a PKCS#8 private key with CKM_DES3_CBC_PAD (zero IV) under the 3DES key kek. */
JNIEXPORT jlong FN(native3DESUnwrapPrivateKey)(JNIEnv *env, jclass cls, jlong s, jlong kek,
		jstring label, jint labelLen, jint type, jbyteArray id, jint idLen, jboolean dec, jboolean sign,
		jbyteArray wrapped, jint wrappedLen)
{
	static CK_BYTE iv[8];
	CK_MECHANISM m = { CKM_DES3_CBC_PAD, iv, sizeof iv };
	CK_OBJECT_HANDLE h = 0;
	CK_BYTE_PTR w, plain;
	CK_ULONG n, pn;
	CK_RV rv;
	T t = { 0 };

	NEED(0);
	w = jbytes(env, &t, wrapped, wrappedLen, &n);
	keyClass(&t, CKO_PRIVATE_KEY, (CK_KEY_TYPE) type);
	privateKey(env, &t, label, dec, sign, (CK_KEY_TYPE) type);
	tbytes(env, &t, CKA_ID, id, idLen);
	if (!FAILED()) {
		rv = p11->C_UnwrapKey(s, &m, kek, w, n, t.a, t.n, &h);
		if (rv == CKR_MECHANISM_INVALID || rv == CKR_FUNCTION_NOT_SUPPORTED) {
			/* The module cannot unwrap with CKM_DES3_CBC_PAD: decrypt, parse, create. */
			pn = n;
			if ((plain = tmem(&t, n)) == NULL)
				rv = CKR_HOST_MEMORY;
			else if ((rv = p11->C_DecryptInit(s, &m, kek)) == CKR_OK
					&& (rv = p11->C_Decrypt(s, w, n, plain, &pn)) == CKR_OK
					&& (rv = fromPkcs8(&t, (CK_KEY_TYPE) type, plain, pn)) == CKR_OK)
				rv = p11->C_CreateObject(s, t.a, t.n, &h);
			if (plain)
				memset(plain, 0, n);
		}
		ok(env, "C_UnwrapKey", rv);
	}
	tfree(&t);
	return (jlong) h;
}

/* ------------------------------------------------------------------------------------------ */
/* Objects                                                                                    */

static jlong create(JNIEnv *env, jlong s, T *t)
{
	CK_OBJECT_HANDLE h = 0;

	if (!FAILED())
		ok(env, "C_CreateObject", p11->C_CreateObject(s, t->a, t->n, &h));
	tfree(t);
	return (jlong) h;
}

JNIEXPORT jlong FN(nativeCreateRSAPrivateKeyObject)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jint labelLen, jbyteArray id, jint idLen, jboolean dec, jboolean sign,
		jbyteArray n, jint nLen, jbyteArray e, jint eLen, jbyteArray d, jint dLen,
		jbyteArray p, jint pLen, jbyteArray q, jint qLen, jbyteArray dp, jint dpLen,
		jbyteArray dq, jint dqLen, jbyteArray u, jint uLen)
{
	T t = { 0 };

	NEED(0);
	keyClass(&t, CKO_PRIVATE_KEY, CKK_RSA);
	privateKey(env, &t, label, dec, sign, CKK_RSA);
	tbytes(env, &t, CKA_ID, id, idLen);
	tbytes(env, &t, CKA_MODULUS, n, nLen);
	tbytes(env, &t, CKA_PUBLIC_EXPONENT, e, eLen);
	tbytes(env, &t, CKA_PRIVATE_EXPONENT, d, dLen);
	tbytes(env, &t, CKA_PRIME_1, p, pLen);
	tbytes(env, &t, CKA_PRIME_2, q, qLen);
	tbytes(env, &t, CKA_EXPONENT_1, dp, dpLen);
	tbytes(env, &t, CKA_EXPONENT_2, dq, dqLen);
	tbytes(env, &t, CKA_COEFFICIENT, u, uLen);
	return create(env, s, &t);
}

JNIEXPORT jlong FN(nativeCreateDSAPrivateKeyObject)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jint labelLen, jbyteArray id, jint idLen, jboolean dec, jboolean sign,
		jbyteArray p, jint pLen, jbyteArray q, jint qLen, jbyteArray g, jint gLen, jbyteArray x, jint xLen)
{
	T t = { 0 };

	NEED(0);
	keyClass(&t, CKO_PRIVATE_KEY, CKK_DSA);
	privateKey(env, &t, label, dec, sign, CKK_DSA);
	tbytes(env, &t, CKA_ID, id, idLen);
	tbytes(env, &t, CKA_PRIME, p, pLen);
	tbytes(env, &t, CKA_SUBPRIME, q, qLen);
	tbytes(env, &t, CKA_BASE, g, gLen);
	tbytes(env, &t, CKA_VALUE, x, xLen);
	return create(env, s, &t);
}

JNIEXPORT jlong FN(nativeCreateCertificateObject)(JNIEnv *env, jclass cls, jlong s, jboolean token,
		jboolean priv, jstring label, jint labelLen, jbyteArray subject, jint subjectLen,
		jbyteArray id, jint idLen, jbyteArray issuer, jint issuerLen, jbyteArray serial, jint serialLen,
		jbyteArray value, jint valueLen)
{
	T t = { 0 };

	NEED(0);
	tulong(&t, CKA_CLASS, CKO_CERTIFICATE);
	tulong(&t, CKA_CERTIFICATE_TYPE, CKC_X_509);
	tbool(&t, CKA_TOKEN, token);
	tbool(&t, CKA_PRIVATE, priv);
	tstr(env, &t, CKA_LABEL, label);
	tbytes(env, &t, CKA_SUBJECT, subject, subjectLen);
	tbytes(env, &t, CKA_ID, id, idLen);
	tbytes(env, &t, CKA_ISSUER, issuer, issuerLen);
	tbytes(env, &t, CKA_SERIAL_NUMBER, serial, serialLen);
	tbytes(env, &t, CKA_VALUE, value, valueLen);
	return create(env, s, &t);
}

/* A data object on the token, in private (priv) or public memory. */
static void dataObject(JNIEnv *env, T *t, jboolean priv, jstring label, jstring app)
{
	tulong(t, CKA_CLASS, CKO_DATA);
	tbool(t, CKA_TOKEN, 1);
	tbool(t, CKA_PRIVATE, priv);
	tstr(env, t, CKA_LABEL, label);
	tstr(env, t, CKA_APPLICATION, app);
}

/* The int is stored as its decimal text. */
JNIEXPORT jlong FN(nativeCreateDataObject__JZLjava_lang_String_2II)(JNIEnv *env, jclass cls, jlong s,
		jboolean priv, jstring label, jint labelLen, jint value)
{
	T t = { 0 };
	char *text;

	NEED(0);
	dataObject(env, &t, priv, label, NULL);
	if ((text = tmem(&t, 12)) != NULL) {
		snprintf(text, 12, "%d", (int) value);
		tadd(&t, CKA_VALUE, text, strlen(text));
	}
	return create(env, s, &t);
}

JNIEXPORT jlong FN(nativeCreateDataObject__JZLjava_lang_String_2ILjava_lang_String_2ILjava_lang_String_2I)(
		JNIEnv *env, jclass cls, jlong s, jboolean priv, jstring label, jint labelLen, jstring app,
		jint appLen, jstring value, jint valueLen)
{
	T t = { 0 };

	NEED(0);
	dataObject(env, &t, priv, label, app);
	tstr(env, &t, CKA_VALUE, value);
	return create(env, s, &t);
}

JNIEXPORT jlong FN(nativeCreateDataObject__JZLjava_lang_String_2ILjava_lang_String_2I_3BI)(
		JNIEnv *env, jclass cls, jlong s, jboolean priv, jstring label, jint labelLen, jstring app,
		jint appLen, jbyteArray value, jint valueLen)
{
	T t = { 0 };

	NEED(0);
	dataObject(env, &t, priv, label, app);
	tbytes(env, &t, CKA_VALUE, value, valueLen);
	return create(env, s, &t);
}

JNIEXPORT void FN(nativeDestroyObject)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	NEED();
	ok(env, "C_DestroyObject", p11->C_DestroyObject(s, h));
}

/* ------------------------------------------------------------------------------------------ */
/* Finding objects (the single finders return 0 for none)                                     */

static jlongArray find(JNIEnv *env, jlong s, T *t, int first)
{
	CK_OBJECT_HANDLE got[64], *all = NULL, *more;
	CK_ULONG n = 0, k = 0;
	jlongArray r = NULL;
	CK_RV rv;

	if (!FAILED() && ok(env, "C_FindObjectsInit", p11->C_FindObjectsInit(s, t->a, t->n))) {
		while ((rv = p11->C_FindObjects(s, got, first ? 1 : 64, &k)) == CKR_OK && k > 0
				&& (more = realloc(all, (n + k) * sizeof *all)) != NULL) {
			memcpy((all = more) + n, got, k * sizeof *got);
			n += k;
			if (first)
				break;
		}
		p11->C_FindObjectsFinal(s);
		if (ok(env, "C_FindObjects", rv))
			r = jlongs(env, all, n);
	}
	free(all);
	tfree(t);
	return r;
}

static jlong findOne(JNIEnv *env, jlong s, T *t)
{
	jlongArray a = find(env, s, t, 1);
	jlong h = 0;

	if (a && (*env)->GetArrayLength(env, a) > 0)
		(*env)->GetLongArrayRegion(env, a, 0, 1, &h);
	return h;
}

static void byClass(JNIEnv *env, T *t, CK_OBJECT_CLASS c, jstring label)
{
	tulong(t, CKA_CLASS, c);
	tstr(env, t, CKA_LABEL, label);
}

JNIEXPORT jlongArray FN(nativeGetPrivateKeyObjectHandles)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jlong labelLen)
{
	T t = { 0 };

	NEED(NULL);
	byClass(env, &t, CKO_PRIVATE_KEY, label);
	return find(env, s, &t, 0);
}

JNIEXPORT jlong FN(nativeGetPrivateKeyObjectHandle)(JNIEnv *env, jclass cls, jlong s, jstring label,
		jint labelLen, jbyteArray id, jint idLen)
{
	T t = { 0 };

	NEED(0);
	byClass(env, &t, CKO_PRIVATE_KEY, label);
	tbytes(env, &t, CKA_ID, id, idLen);
	return findOne(env, s, &t);
}

JNIEXPORT jlongArray FN(nativeGetCertificateObjectHandles)(JNIEnv *env, jclass cls, jlong s,
		jboolean priv, jstring label, jlong labelLen)
{
	T t = { 0 };

	NEED(NULL);
	byClass(env, &t, CKO_CERTIFICATE, label);
	tbool(&t, CKA_PRIVATE, priv);
	return find(env, s, &t, 0);
}

JNIEXPORT jlong FN(nativeGetCertificateObjectHandle)(JNIEnv *env, jclass cls, jlong s, jboolean priv,
		jstring label, jint labelLen, jbyteArray id, jint idLen)
{
	T t = { 0 };

	NEED(0);
	byClass(env, &t, CKO_CERTIFICATE, label);
	tbool(&t, CKA_PRIVATE, priv);
	tbytes(env, &t, CKA_ID, id, idLen);
	return findOne(env, s, &t);
}

/* Data objects whose label or application is the given name, in either memory. */
JNIEXPORT jlongArray FN(nativeGetDataObjectHandles__JLjava_lang_String_2I)(JNIEnv *env, jclass cls,
		jlong s, jstring name, jint nameLen)
{
	T byLabel = { 0 }, byApp = { 0 };
	jlongArray a, b, r = NULL;
	jlong *pa, *pb, *all;
	jsize na, nb, n, i, j;

	NEED(NULL);
	byClass(env, &byLabel, CKO_DATA, name);
	tulong(&byApp, CKA_CLASS, CKO_DATA);
	tstr(env, &byApp, CKA_APPLICATION, name);
	a = find(env, s, &byLabel, 0);
	b = find(env, s, &byApp, 0);
	if (!a || !b)
		return NULL;
	n = na = (*env)->GetArrayLength(env, a);
	nb = (*env)->GetArrayLength(env, b);
	pa = (*env)->GetLongArrayElements(env, a, NULL);
	pb = (*env)->GetLongArrayElements(env, b, NULL);
	if (pa && pb && (all = malloc((na + nb + 1) * sizeof *all)) != NULL) {
		memcpy(all, pa, na * sizeof *all);
		for (i = 0; i < nb; i++) {
			for (j = 0; j < na && pa[j] != pb[i]; j++)
				;
			if (j == na)
				all[n++] = pb[i];
		}
		if ((r = (*env)->NewLongArray(env, n)) != NULL)
			(*env)->SetLongArrayRegion(env, r, 0, n, all);
		free(all);
	}
	if (pa)
		(*env)->ReleaseLongArrayElements(env, a, pa, JNI_ABORT);
	if (pb)
		(*env)->ReleaseLongArrayElements(env, b, pb, JNI_ABORT);
	return r;
}

JNIEXPORT jlongArray FN(nativeGetDataObjectHandles__JZLjava_lang_String_2I)(JNIEnv *env, jclass cls,
		jlong s, jboolean priv, jstring label, jint labelLen)
{
	T t = { 0 };

	NEED(NULL);
	byClass(env, &t, CKO_DATA, label);
	tbool(&t, CKA_PRIVATE, priv);
	return find(env, s, &t, 0);
}

JNIEXPORT jlong FN(nativeGetDataObjectHandle)(JNIEnv *env, jclass cls, jlong s, jboolean priv,
		jstring label, jint labelLen)
{
	T t = { 0 };

	NEED(0);
	byClass(env, &t, CKO_DATA, label);
	tbool(&t, CKA_PRIVATE, priv);
	return findOne(env, s, &t);
}

JNIEXPORT jlongArray FN(nativeGetAllObjectHandles)(JNIEnv *env, jclass cls, jlong s)
{
	T t = { 0 };

	NEED(NULL);
	return find(env, s, &t, 0);
}

/* ------------------------------------------------------------------------------------------ */
/* Attributes                                                                                 */

static void setAttribute(JNIEnv *env, jlong s, jlong h, T *t)
{
	if (!FAILED())
		ok(env, "C_SetAttributeValue", p11->C_SetAttributeValue(s, h, t->a, t->n));
	tfree(t);
}

JNIEXPORT void FN(nativeSetIdAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h, jbyteArray id, jint idLen)
{
	T t = { 0 };

	NEED();
	tbytes(env, &t, CKA_ID, id, idLen);
	setAttribute(env, s, h, &t);
}

JNIEXPORT void FN(nativeSetLabelAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h, jstring label,
		jint labelLen)
{
	T t = { 0 };

	NEED();
	tstr(env, &t, CKA_LABEL, label);
	setAttribute(env, s, h, &t);
}

/* One attribute of an object, in memory owned by t; NULL (with an exception) on failure. */
static CK_BYTE_PTR attribute(JNIEnv *env, T *t, jlong s, jlong h, CK_ATTRIBUTE_TYPE type, CK_ULONG *n)
{
	CK_ATTRIBUTE a = { type, NULL, 0 };

	if (!ok(env, "C_GetAttributeValue", p11->C_GetAttributeValue(s, h, &a, 1))
			|| !(a.pValue = tmem(t, a.ulValueLen))
			|| !ok(env, "C_GetAttributeValue", p11->C_GetAttributeValue(s, h, &a, 1)))
		return NULL;
	*n = a.ulValueLen;
	return a.pValue;
}

static jobject attributeOut(JNIEnv *env, jlong s, jlong h, CK_ATTRIBUTE_TYPE type, int text)
{
	T t = { 0 };
	CK_ULONG n;
	CK_BYTE_PTR p;
	jobject r = NULL;

	NEED(NULL);
	if ((p = attribute(env, &t, s, h, type, &n)) != NULL)
		r = text ? (jobject) jstr(env, p, n) : (jobject) jout(env, p, n);
	tfree(&t);
	return r;
}

JNIEXPORT jbyteArray FN(nativeGetPublicExponentAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_PUBLIC_EXPONENT, 0);
}

JNIEXPORT jbyteArray FN(nativeGetModulusAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_MODULUS, 0);
}

JNIEXPORT jbyteArray FN(nativeGetIdAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_ID, 0);
}

JNIEXPORT jbyteArray FN(nativeGetValueAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_VALUE, 0);
}

JNIEXPORT jstring FN(nativeGetLabelAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_LABEL, 1);
}

JNIEXPORT jstring FN(nativeGetValueAttributeAsString)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	return attributeOut(env, s, h, CKA_VALUE, 1);
}

JNIEXPORT jint FN(nativeGetKeyTypeAttribute)(JNIEnv *env, jclass cls, jlong s, jlong h)
{
	CK_KEY_TYPE type = 0;
	CK_ATTRIBUTE a = { CKA_KEY_TYPE, &type, sizeof type };

	NEED(0);
	ok(env, "C_GetAttributeValue", p11->C_GetAttributeValue(s, h, &a, 1));
	return (jint) type;
}
