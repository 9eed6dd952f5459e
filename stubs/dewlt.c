/*
 * Stand-in for the native WLT photo decoder (libdewlt-jni) behind com.pelderex.utils.Utils,
 * built for tests and the example only. No registry serves a decoder of the real format, so
 * this one does not decode it: it lays the 1024 photo bytes out as a 32x32 grid of grey levels,
 * scaled to a 102x126, 24-bit BMP (54-byte header, 308-byte rows), as Utils.decodeWlt expects.
 */
#include <jni.h>
#include <string.h>

#define WLT_SIZE 1024
#define WIDTH 102
#define HEIGHT 126
#define ROW_BYTES 308
#define HEADER_SIZE 54
#define BMP_SIZE (HEADER_SIZE + ROW_BYTES * HEIGHT)

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

JNIEXPORT jint JNICALL Java_com_pelderex_utils_Utils_getJNIVersion(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_pelderex_utils_Utils_dewlt(JNIEnv *env, jclass cls, jbyteArray wlt, jbyteArray bmp)
{
	if (wlt == NULL || bmp == NULL || (*env)->GetArrayLength(env, wlt) != WLT_SIZE
			|| (*env)->GetArrayLength(env, bmp) < BMP_SIZE)
		return -1;

	unsigned char in[WLT_SIZE], out[BMP_SIZE];
	(*env)->GetByteArrayRegion(env, wlt, 0, WLT_SIZE, (jbyte *) in);
	memset(out, 0, sizeof(out));
	out[0] = 'B'; out[1] = 'M';
	put32(out + 2, BMP_SIZE);
	put32(out + 10, HEADER_SIZE);
	put32(out + 14, 40);
	put32(out + 18, WIDTH);
	put32(out + 22, HEIGHT);
	out[26] = 1;
	out[28] = 24;
	put32(out + 34, ROW_BYTES * HEIGHT);
	for (int y = 0; y < HEIGHT; y++) {
		unsigned char *row = out + HEADER_SIZE + (HEIGHT - 1 - y) * ROW_BYTES; /* bottom-up rows */
		for (int x = 0; x < WIDTH; x++) {
			unsigned char grey = in[(y * 32 / HEIGHT) * 32 + x * 32 / WIDTH];
			row[3 * x] = row[3 * x + 1] = row[3 * x + 2] = grey;
		}
	}
	(*env)->SetByteArrayRegion(env, bmp, 0, BMP_SIZE, (jbyte *) out);
	return 0;
}
