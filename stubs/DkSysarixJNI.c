/*
 * Stand-in for the card maker's native DkSysarixJNI library and the Sysarix
 * smart card, a device that can't be had here. The card is the file named by
 * SYSARIX_CARD, read on each call; its bytes are the card's key. With no card
 * a call returns "011" (c_NoSysarixCard). Otherwise it returns a letter, 'I'
 * for identity or 'U' for utility, and a 64-bit FNV-1a hash of the key, the
 * letter and both arguments in hex.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Hashes n bytes into h. */
static uint64_t fnv1a(uint64_t h, const unsigned char *p, size_t n)
{
	while (n--) {
		h ^= *p++;
		h *= 1099511628211ULL;
	}
	return h;
}

/* Signs the two arguments with the card's key, or returns "011" with no card. */
static jstring sign(JNIEnv *env, char letter, jstring first, jstring second)
{
	const char *path = getenv("SYSARIX_CARD");
	FILE *card = path ? fopen(path, "rb") : NULL;
	uint64_t h = 14695981039346656037ULL;
	unsigned char key[4096];
	jstring args[2] = { first, second };
	char out[20];
	size_t n;
	int i, unreadable;

	if (!card)
		return (*env)->NewStringUTF(env, "011");
	while ((n = fread(key, 1, sizeof key, card)) > 0)
		h = fnv1a(h, key, n);
	unreadable = ferror(card);
	fclose(card);
	if (unreadable)
		return (*env)->NewStringUTF(env, "011");
	h = fnv1a(h, (const unsigned char *)&letter, 1);

	for (i = 0; i < 2; i++) {
		const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
		/* The terminating NUL keeps ("ab", "c") apart from ("a", "bc"). */
		h = fnv1a(h, (const unsigned char *)s, strlen(s) + 1);
		(*env)->ReleaseStringUTFChars(env, args[i], s);
	}
	snprintf(out, sizeof out, "%c%016llx", letter, (unsigned long long)h);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_sysarix_isil_Signature_nativeGetIdentityTextSignature(
	JNIEnv *env, jclass cls, jstring intext, jstring text)
{
	return sign(env, 'I', intext, text);
}

JNIEXPORT jstring JNICALL Java_com_sysarix_isil_Signature_nativeGetUtilityTextSignature(
	JNIEnv *env, jclass cls, jstring text, jstring dummy)
{
	return sign(env, 'U', text, dummy);
}
