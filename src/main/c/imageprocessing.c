/*
 * libimageprocessing: the natives of com.velvevex.android.photos.imageprocessing.ImageProcessing.
 *
 * One memory slot per PhotoType (0 thumb, 1 preview, 2 final), each holding an original and a
 * processed ARGB buffer (Android 0xAARRGGBB ints). Setting original pixels fills both buffers, so
 * the processed buffer starts as the original. Filters read the original and write the processed
 * buffer; geometry (rotate, flip, crop) acts on both, so whichever buffer the caller reads back is
 * transformed. Status codes are ImageProcessing's constants.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

enum { MEMORY_OK = 0, INT_ARRAY_ERROR = 1, FLOAT_ARRAY_ERROR = 4, INIT_MEMORY_ERROR = 5 };

typedef uint32_t px;
typedef struct { int w, h, origRow, procRow; px *orig, *proc; } Slot;
static Slot slots[3];

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_velvevex_android_photos_imageprocessing_ImageProcessing_##name
#define R(p) ((int)((p) >> 16 & 255))
#define G(p) ((int)((p) >> 8 & 255))
#define B(p) ((int)((p) & 255))
#define FOR_PIXELS(s) for (int y = 0, i = 0; y < (s)->h; y++) for (int x = 0; x < (s)->w; x++, i++)

static Slot *slot(jint n) { return n >= 0 && n < 3 && slots[n].orig ? &slots[n] : NULL; }
static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static px rgb(px p, int r, int g, int b) { return (p & 0xff000000u) | (px)clamp(r) << 16 | (px)clamp(g) << 8 | (px)clamp(b); }
static float lum(px p) { return 0.299f * R(p) + 0.587f * G(p) + 0.114f * B(p); }
static int min(int a, int b) { return a < b ? a : b; }
static int inside(int v, int len) { return v < 0 ? 0 : v >= len ? len - 1 : v; }

static void release(Slot *s) { free(s->orig); free(s->proc); memset(s, 0, sizeof *s); }

JNI(jint, nativeInitMemory)(JNIEnv *env, jclass c, jint w, jint h, jint n) {
	if (n < 0 || n > 2 || w <= 0 || h <= 0) return INIT_MEMORY_ERROR;
	Slot *s = &slots[n];
	if (!s->orig || s->w != w || s->h != h) {
		release(s);
		s->orig = malloc((size_t)w * h * sizeof(px));
		s->proc = calloc((size_t)w * h, sizeof(px));
		if (!s->orig || !s->proc) { release(s); return INT_ARRAY_ERROR; }
		s->w = w; s->h = h;
	}
	s->origRow = s->procRow = 0;
	return MEMORY_OK;
}

JNI(jint, nativeReleaseMemory)(JNIEnv *env, jclass c, jint n) {
	if (n < 0 || n > 2) return INIT_MEMORY_ERROR;
	release(&slots[n]);
	return MEMORY_OK;
}

JNI(jint, nativeGetWidth)(JNIEnv *env, jclass c, jint n) { Slot *s = slot(n); return s ? s->w : 0; }
JNI(jint, nativeGetHeight)(JNIEnv *env, jclass c, jint n) { Slot *s = slot(n); return s ? s->h : 0; }

JNI(void, nativeSetOriginalPixels)(JNIEnv *env, jclass c, jintArray a, jint n) {
	Slot *s = slot(n);
	if (!s) return;
	int len = min((*env)->GetArrayLength(env, a), s->w * s->h);
	(*env)->GetIntArrayRegion(env, a, 0, len, (jint *)s->orig);
	memcpy(s->proc, s->orig, len * sizeof(px));
	s->origRow = s->h;
}

/* Rows go in top to bottom; nativeInitMemory restarts the count. */
static void setRow(JNIEnv *env, jintArray a, Slot *s, int *row, px *buf, px *copy) {
	if (*row >= s->h) return;
	int len = min((*env)->GetArrayLength(env, a), s->w);
	(*env)->GetIntArrayRegion(env, a, 0, len, (jint *)(buf + *row * s->w));
	if (copy) memcpy(copy + *row * s->w, buf + *row * s->w, len * sizeof(px));
	(*row)++;
}

JNI(void, nativeSetOriginalRow)(JNIEnv *env, jclass c, jintArray a, jint n) {
	Slot *s = slot(n);
	if (s) setRow(env, a, s, &s->origRow, s->orig, s->proc);
}

JNI(void, nativeSetProcessedRow)(JNIEnv *env, jclass c, jintArray a, jint n) {
	Slot *s = slot(n);
	if (s) setRow(env, a, s, &s->procRow, s->proc, NULL);
}

static void getRow(JNIEnv *env, jint y, jintArray a, jint n, int processed) {
	Slot *s = slot(n);
	if (!s || y < 0 || y >= s->h) return;
	int len = min((*env)->GetArrayLength(env, a), s->w);
	(*env)->SetIntArrayRegion(env, a, 0, len, (jint *)((processed ? s->proc : s->orig) + y * s->w));
}

JNI(void, nativeGetOriginalRow)(JNIEnv *env, jclass c, jint y, jintArray a, jint n) { getRow(env, y, a, n, 0); }
JNI(void, nativeGetProcessedRow)(JNIEnv *env, jclass c, jint y, jintArray a, jint n) { getRow(env, y, a, n, 1); }

/* Geometry on both buffers. mode: 0 crop at (x0, y0), 1 rotate 90 clockwise, 2 rotate 180,
 * 3 rotate 270 clockwise, 4 mirror left-right. nw x nh is the new size. */
static int remap(Slot *s, int mode, int x0, int y0, int nw, int nh) {
	px *o = malloc((size_t)nw * nh * sizeof(px)), *p = malloc((size_t)nw * nh * sizeof(px));
	if (!o || !p) { free(o); free(p); return INT_ARRAY_ERROR; }
	for (int y = 0; y < nh; y++) {
		for (int x = 0; x < nw; x++) {
			int sx = x0 + x, sy = y0 + y;
			if (mode == 1) { sx = y; sy = s->h - 1 - x; }
			else if (mode == 2) { sx = s->w - 1 - x; sy = s->h - 1 - y; }
			else if (mode == 3) { sx = s->w - 1 - y; sy = x; }
			else if (mode == 4) sx = s->w - 1 - x;
			o[y * nw + x] = s->orig[sy * s->w + sx];
			p[y * nw + x] = s->proc[sy * s->w + sx];
		}
	}
	free(s->orig); free(s->proc);
	s->orig = o; s->proc = p; s->w = nw; s->h = nh;
	return MEMORY_OK;
}

/* Quarter turns (odd modes) swap width and height. */
static int turn(jint n, int mode) {
	Slot *s = slot(n);
	return s ? remap(s, mode, 0, 0, mode & 1 ? s->h : s->w, mode & 1 ? s->w : s->h) : INIT_MEMORY_ERROR;
}

JNI(jint, nativeRotate90)(JNIEnv *env, jclass c, jint n) { return turn(n, 1); }
JNI(jint, nativeRotate180)(JNIEnv *env, jclass c, jint n) { return turn(n, 2); }
JNI(jint, nativeRotate270)(JNIEnv *env, jclass c, jint n) { return turn(n, 3); }
JNI(void, nativeFlipHorizontally)(JNIEnv *env, jclass c, jint n) { turn(n, 4); }

/* The rectangle is given in fractions of the current size; it is kept inside the image and at
 * least one pixel large. */
JNI(jint, nativeCrop)(JNIEnv *env, jclass c, jfloat fx, jfloat fy, jfloat fw, jfloat fh, jint n) {
	Slot *s = slot(n);
	if (!s) return INIT_MEMORY_ERROR;
	int x0 = inside((int)lrintf(fx * s->w), s->w), y0 = inside((int)lrintf(fy * s->h), s->h);
	int w = inside((int)lrintf(fw * s->w), s->w - x0 + 1), h = inside((int)lrintf(fh * s->h), s->h - y0 + 1);
	return remap(s, 0, x0, y0, w < 1 ? 1 : w, h < 1 ? 1 : h);
}

/* A colour look: saturation (0 = grey), per-channel curve (input stretch in0..in1, gamma, then an
 * S-curve of strength contrast, then output range lo..hi) and a darkening towards the corners. */
typedef struct { float sat, contrast, vignette, gamma[3], lo[3], hi[3]; } Look;

static int look(jint n, const Look *k, float in0, float in1) {
	Slot *s = slot(n);
	if (!s) return INIT_MEMORY_ERROR;
	unsigned char lut[3][256];
	for (int ch = 0; ch < 3; ch++) {
		for (int v = 0; v < 256; v++) {
			float t = fminf(1, fmaxf(0, (v / 255.f - in0) / (in1 - in0)));
			t = powf(t, k->gamma[ch]);
			t -= k->contrast * sinf(6.2831853f * t) / 6.2831853f;
			lut[ch][v] = (unsigned char)clamp((int)lrintf(255 * (k->lo[ch] + (k->hi[ch] - k->lo[ch]) * t)));
		}
	}
	FOR_PIXELS(s) {
		px p = s->orig[i];
		float Y = lum(p), in[3] = { R(p), G(p), B(p) }, out[3];
		float nx = (2 * x + 1) / (float)s->w - 1, ny = (2 * y + 1) / (float)s->h - 1;
		float f = 1 - k->vignette * (nx * nx + ny * ny) / 2;
		for (int ch = 0; ch < 3; ch++) out[ch] = f * lut[ch][clamp((int)lrintf(Y + k->sat * (in[ch] - Y)))];
		s->proc[i] = rgb(p, (int)lrintf(out[0]), (int)lrintf(out[1]), (int)lrintf(out[2]));
	}
	return MEMORY_OK;
}

#define LOOK(name, ...) JNI(void, name)(JNIEnv *env, jclass c, jint n) { static const Look k = { __VA_ARGS__ }; look(n, &k, 0, 1); }
/*   sat    contr  vign    gamma r,g,b          lo r,g,b             hi r,g,b */
LOOK(nativeCreateBlackAndWhite, 0, 0, 0,    {1, 1, 1},        {0, 0, 0},          {1, 1, 1})
LOOK(nativeCreateSepia,   0,     0.1f,  0,     {.9f, 1, 1.15f},  {.12f, .07f, .02f}, {1, .9f, .72f})
LOOK(nativeCreateCyano,   0,     0.1f,  0,     {1.15f, 1, .85f}, {0, .08f, .22f},    {.78f, .92f, 1})
LOOK(nativeCreateAnsel,   0,     0.7f,  0.2f,  {1, 1, 1},        {0, 0, 0},          {1, 1, 1})
LOOK(nativeCreateTestino, 1.35f, 0.5f,  0.15f, {.9f, 1, 1.05f},  {0, 0, 0},          {1, 1, .92f})
LOOK(nativeCreateRetro,   0.7f,  -0.2f, 0.2f,  {.9f, 1, 1.1f},   {.12f, .08f, .15f}, {1, .95f, .8f})
LOOK(nativeCreateVintage, 0.5f,  0.1f,  0.45f, {.9f, 1, 1.1f},   {.1f, .06f, .05f},  {1, .92f, .75f})

/* Called synchronized from Java. Georgia: soft, bright and warm; Sahara: dusty desert yellow. */
LOOK(nativeCreateGeorgia, 0.85f, -0.1f, 0,     {.8f, .9f, 1},    {.1f, .06f, .08f},  {1, 1, .95f})
JNI(jint, nativeCreateSahara)(JNIEnv *env, jclass c, jint n) {
	static const Look k = { 0.6f, 0.1f, 0.1f, {.85f, .95f, 1.15f}, {.08f, .06f, .05f}, {1, .93f, .7f} };
	return look(n, &k, 0, 1);
}

/* The three parameters set the red, green and blue curves (gamma 1/p): Lomo passes 0.75 for all,
 * RedScale and XPro tint. Always high contrast, saturated and vignetted. */
JNI(void, nativeCreateLomo)(JNIEnv *env, jclass c, jfloat r, jfloat g, jfloat b, jint n) {
	Look k = { 1.2f, 0.6f, 0.7f, {1 / r, 1 / g, 1 / b}, {0, 0, 0}, {1, 1, 1} };
	look(n, &k, 0, 1);
}

/* Automatic levels: stretch the 1%..99% luminance range over 0..255, a little more colour. */
JNI(void, nativeCreateInstafix)(JNIEnv *env, jclass c, jint n) {
	Slot *s = slot(n);
	if (!s) return;
	int hist[256] = { 0 }, total = s->w * s->h, lo = 0, hi = 255, sum = 0;
	FOR_PIXELS(s) hist[clamp((int)lum(s->orig[i]))]++;
	while (lo < 255 && (sum += hist[lo]) < total / 100) lo++;
	for (sum = 0; hi > 0 && (sum += hist[hi]) < total / 100; ) hi--;
	if (hi <= lo) { lo = 0; hi = 255; }
	static const Look k = { 1.15f, 0.15f, 0, {1, 1, 1}, {0, 0, 0}, {1, 1, 1} };
	look(n, &k, lo / 255.f, hi / 255.f);
}

/* Quantise each channel to levels values spread over 0..255. */
JNI(jint, nativeCreatePosterise)(JNIEnv *env, jclass c, jint levels, jint n) {
	Slot *s = slot(n);
	if (!s) return INIT_MEMORY_ERROR;
	int l = levels < 2 ? 1 : levels - 1, q[256];
	for (int v = 0; v < 256; v++) q[v] = (v * l + 127) / 255 * 255 / l;
	FOR_PIXELS(s) { px p = s->orig[i]; s->proc[i] = rgb(p, q[R(p)], q[G(p)], q[B(p)]); }
	return MEMORY_OK;
}

/* Pop art: luminance cut into steps bands, each painted in a flat colour, dark to light. */
JNI(jint, nativeCreateWarhol)(JNIEnv *env, jclass c, jint steps, jint n) {
	static const px pal[] = { 0x1b1464, 0xc2185b, 0xff6f00, 0x00bcd4, 0xffeb3b, 0xfff8e1 };
	Slot *s = slot(n);
	if (!s) return INIT_MEMORY_ERROR;
	if (steps < 1) steps = 1;
	FOR_PIXELS(s) s->proc[i] = (s->orig[i] & 0xff000000u) | pal[(int)lum(s->orig[i]) * steps / 256 % 6];
	return MEMORY_OK;
}

/* Barrel distortion inside the inscribed ellipse, magnifying the centre; black outside. */
JNI(void, nativeCreateFisheye)(JNIEnv *env, jclass c, jint n) {
	Slot *s = slot(n);
	if (!s) return;
	FOR_PIXELS(s) {
		float nx = (2 * x + 1) / (float)s->w - 1, ny = (2 * y + 1) / (float)s->h - 1, r = sqrtf(nx * nx + ny * ny);
		if (r >= 1) { s->proc[i] = 0xff000000u; continue; }
		float k = 0.5f + 0.5f * r;
		int sx = inside((int)lrintf(((nx * k + 1) * s->w - 1) / 2), s->w), sy = inside((int)lrintf(((ny * k + 1) * s->h - 1) / 2), s->h);
		s->proc[i] = s->orig[sy * s->w + sx];
	}
}

/* Box blur along one line with a running sum, window 2r+1 cut at the ends. */
static void blur(const float *in, float *out, int len, int step, int r) {
	float sum = 0;
	int cnt = 0;
	for (int i = 0; i < r && i < len; i++, cnt++) sum += in[i * step];
	for (int i = 0; i < len; i++) {
		if (i + r < len) { sum += in[(i + r) * step]; cnt++; }
		if (i - r - 1 >= 0) { sum -= in[(i - r - 1) * step]; cnt--; }
		out[i * step] = sum / cnt;
	}
}

/* Local tone mapping: each pixel's difference from its blurred neighbourhood is boosted, and dark
 * neighbourhoods are lifted while bright ones are lowered. */
JNI(jint, nativeCreateHDR)(JNIEnv *env, jclass c, jint n) {
	Slot *s = slot(n);
	if (!s) return INIT_MEMORY_ERROR;
	float *a = malloc((size_t)s->w * s->h * sizeof(float)), *t = malloc((size_t)s->w * s->h * sizeof(float));
	if (!a || !t) { free(a); free(t); return FLOAT_ARRAY_ERROR; }
	int r = min(s->w, s->h) / 16 + 1;
	FOR_PIXELS(s) a[i] = lum(s->orig[i]);
	for (int y = 0; y < s->h; y++) blur(a + y * s->w, t + y * s->w, s->w, 1, r);
	for (int x = 0; x < s->w; x++) blur(t + x, a + x, s->h, s->w, r);
	FOR_PIXELS(s) {
		px p = s->orig[i];
		int d = (int)lrintf(1.2f * (lum(p) - a[i]) + 0.35f * (128 - a[i]));
		s->proc[i] = rgb(p, R(p) + d, G(p) + d, B(p) + d);
	}
	free(a); free(t);
	return MEMORY_OK;
}
