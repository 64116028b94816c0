/*
 * Stand-in for the native part of the photofilters library (libNativeImageProcessor): the JNI
 * pixel operations behind com.zomato.photofilters.imageprocessors.NativeImageProcessor.
 * Pixels are Android ARGB ints (0xAARRGGBB, not premultiplied). Every function changes the
 * array in place, keeps alpha, and returns the same array.
 */
#include <jni.h>
#include <stdint.h>

static inline int clamp255(float v) {
    if (v < 0.f) return 0;
    if (v > 255.f) return 255;
    return (int) (v + 0.5f);
}

#define A(p) (((uint32_t) (p) >> 24) & 0xFF)
#define R(p) (((uint32_t) (p) >> 16) & 0xFF)
#define G(p) (((uint32_t) (p) >> 8) & 0xFF)
#define B(p) ((uint32_t) (p) & 0xFF)
#define ARGB(a, r, g, b) ((jint) (((uint32_t) (a) << 24) | ((uint32_t) (r) << 16) | ((uint32_t) (g) << 8) | (uint32_t) (b)))

/* Calls op(pixel, ctx) on each of the first width*height pixels of the array. */
typedef jint (*pixel_op)(jint pixel, const void *ctx);

static jintArray apply(JNIEnv *env, jintArray pixels, jint width, jint height, pixel_op op, const void *ctx) {
    if (pixels == NULL) return pixels;
    jsize len = (*env)->GetArrayLength(env, pixels);
    jlong n = (jlong) width * (jlong) height;
    if (n < 0) n = 0;
    if (n > len) n = len;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (px == NULL) return pixels;
    for (jlong i = 0; i < n; i++) px[i] = op(px[i], ctx);
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    return pixels;
}

static jint brightness_op(jint p, const void *ctx) {
    int v = *(const int *) ctx;
    return ARGB(A(p), clamp255((float) R(p) + v), clamp255((float) G(p) + v), clamp255((float) B(p) + v));
}

static jint contrast_op(jint p, const void *ctx) {
    float f = *(const float *) ctx;
    return ARGB(A(p), clamp255((R(p) - 128.f) * f + 128.f), clamp255((G(p) - 128.f) * f + 128.f),
                clamp255((B(p) - 128.f) * f + 128.f));
}

static jint saturation_op(jint p, const void *ctx) {
    float level = *(const float *) ctx;
    float grey = 0.299f * R(p) + 0.587f * G(p) + 0.114f * B(p);
    return ARGB(A(p), clamp255(grey + (R(p) - grey) * level), clamp255(grey + (G(p) - grey) * level),
                clamp255(grey + (B(p) - grey) * level));
}

typedef struct { float r, g, b; } overlay_t;

static jint overlay_op(jint p, const void *ctx) {
    const overlay_t *o = (const overlay_t *) ctx;
    return ARGB(A(p), clamp255(R(p) + o->r), clamp255(G(p) + o->g), clamp255(B(p) + o->b));
}

typedef struct { jint r[256], g[256], b[256]; } curves_t;

static jint curve_op(jint p, const void *ctx) {
    const curves_t *c = (const curves_t *) ctx;
    return ARGB(A(p), c->r[R(p)] & 0xFF, c->g[G(p)] & 0xFF, c->b[B(p)] & 0xFF);
}

/* Copies a 256-entry lookup table, clamped to 0..255; a missing or short table is the identity. */
static void read_lut(JNIEnv *env, jintArray lut, jint *out) {
    for (int i = 0; i < 256; i++) out[i] = i;
    if (lut == NULL || (*env)->GetArrayLength(env, lut) < 256) return;
    (*env)->GetIntArrayRegion(env, lut, 0, 256, out);
    for (int i = 0; i < 256; i++) out[i] = out[i] < 0 ? 0 : (out[i] > 255 ? 255 : out[i]);
}

JNIEXPORT jintArray JNICALL Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doBrightness(
        JNIEnv *env, jclass cls, jintArray pixels, jint value, jint width, jint height) {
    int v = value;
    return apply(env, pixels, width, height, brightness_op, &v);
}

JNIEXPORT jintArray JNICALL Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doContrast(
        JNIEnv *env, jclass cls, jintArray pixels, jfloat value, jint width, jint height) {
    float f = value;
    return apply(env, pixels, width, height, contrast_op, &f);
}

JNIEXPORT jintArray JNICALL Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doSaturation(
        JNIEnv *env, jclass cls, jintArray pixels, jfloat level, jint width, jint height) {
    float f = level;
    return apply(env, pixels, width, height, saturation_op, &f);
}

JNIEXPORT jintArray JNICALL Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doColorOverlay(
        JNIEnv *env, jclass cls, jintArray pixels, jint depth, jfloat red, jfloat green, jfloat blue,
        jint width, jint height) {
    overlay_t o = { depth * red, depth * green, depth * blue };
    return apply(env, pixels, width, height, overlay_op, &o);
}

JNIEXPORT jintArray JNICALL Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_applyRGBCurve(
        JNIEnv *env, jclass cls, jintArray pixels, jintArray red, jintArray green, jintArray blue,
        jint width, jint height) {
    curves_t c;
    read_lut(env, red, c.r);
    read_lut(env, green, c.g);
    read_lut(env, blue, c.b);
    return apply(env, pixels, width, height, curve_op, &c);
}
