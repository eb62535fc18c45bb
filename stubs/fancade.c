/* Stand-in for the game's native engine, libfancade, which this project does not hold.
 * It implements every native method of com.lorvetra.fancade.Fancade and RendererWrapper,
 * bound with RegisterNatives in JNI_OnLoad, and reports each call as one line through
 * android.util.Log.v("fancade", "name(arg, arg)"). It keeps the activity given to
 * init_globals, makes the engine's working folder <files>/temp there, and on the renderer's
 * first frame calls back on_did_init(context), app_init_after() and
 * handle_oncreate_deeplink() on the activity, as the engine does once its own start is done.
 * It draws nothing, and firebase_iap_verify verifies nothing and calls nothing back. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

static jclass log_class;   /* global ref: android.util.Log */
static jmethodID log_v;
static jmethodID to_string;
static jobject activity;   /* global ref: the activity given to init_globals */
static int first_frame;

typedef struct { char text[8192]; size_t n; int args; } line;

static void put(line *l, const char *fmt, ...) {
    if (l->n >= sizeof l->text) return;
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(l->text + l->n, sizeof l->text - l->n, fmt, ap);
    va_end(ap);
    if (k > 0) l->n += (size_t) k;
}

static void begin(line *l, const char *name) {
    l->n = 0;
    l->args = 0;
    put(l, "%s(", name);
}

static void sep(line *l) {
    if (l->args++) put(l, ", ");
}

static void arg_i(line *l, jint v) { sep(l); put(l, "%d", (int) v); }
static void arg_z(line *l, jboolean v) { sep(l); put(l, v ? "true" : "false"); }

/* floats as Java prints them: 10.0, -9.8 */
static void arg_f(line *l, jfloat v) {
    sep(l);
    if (v > -1e7f && v < 1e7f && v == (float) (long) v) put(l, "%.1f", (double) v);
    else put(l, "%g", (double) v);
}

/* strings as they are, other objects by toString(), null as null */
static void arg_o(JNIEnv *env, line *l, jobject o) {
    sep(l);
    if (!o) { put(l, "null"); return; }
    jstring s = (jstring) (*env)->CallObjectMethod(env, o, to_string);
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(l, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
}

static void done(JNIEnv *env, line *l) {
    put(l, ")");
    jstring tag = (*env)->NewStringUTF(env, "fancade");
    jstring text = (*env)->NewStringUTF(env, l->text);
    (*env)->CallStaticIntMethod(env, log_class, log_v, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

#define N0(f) static void n_##f(JNIEnv *e, jclass c) { \
    line l; begin(&l, #f); done(e, &l); }
#define NI(f) static void n_##f(JNIEnv *e, jclass c, jint a) { \
    line l; begin(&l, #f); arg_i(&l, a); done(e, &l); }
#define NZ(f) static void n_##f(JNIEnv *e, jclass c, jboolean a) { \
    line l; begin(&l, #f); arg_z(&l, a); done(e, &l); }
#define NS(f) static void n_##f(JNIEnv *e, jclass c, jstring a) { \
    line l; begin(&l, #f); arg_o(e, &l, a); done(e, &l); }
#define NSS(f) static void n_##f(JNIEnv *e, jclass c, jstring a, jstring b) { \
    line l; begin(&l, #f); arg_o(e, &l, a); arg_o(e, &l, b); done(e, &l); }
#define NIS(f) static void n_##f(JNIEnv *e, jclass c, jint a, jstring b) { \
    line l; begin(&l, #f); arg_i(&l, a); arg_o(e, &l, b); done(e, &l); }
#define NIFF(f) static void n_##f(JNIEnv *e, jclass c, jint a, jfloat x, jfloat y) { \
    line l; begin(&l, #f); arg_i(&l, a); arg_f(&l, x); arg_f(&l, y); done(e, &l); }

N0(consent_on_showed) N0(consent_on_obtained) N0(consent_on_finished)
NSS(firebase_iap_verify) NIS(iap_price) NI(iap_purchased) N0(iap_cancelled)
NZ(ad_interstitial_on_loaded) NZ(ad_interstitial_on_showed)
NZ(ad_rewarded_on_loaded) NZ(ad_rewarded_on_showed) N0(ad_rewarded_on_rewarded)
N0(ad_on_inited) NI(keyboard_set_layout) NS(import_games_done) NZ(share_file_finished)
N0(on_resume) N0(on_pause)
NIFF(add_touch) NIFF(update_touch) NI(remove_touch) N0(cancel_touch)
NS(app_error) NS(app_info) NS(app_webview_message) NSS(app_set_fcm_token)
NS(menu_deeplink_open) NI(notification_set_allowed) NSS(notification_show_inapp)
N0(surface_created)

/* consent is given where GDPR does not apply, or where purpose 1 (store and access
 * information on a device) is consented: the first character of the purposes string */
static jboolean n_consent_is_given(JNIEnv *e, jclass c, jint gdpr_applies, jstring purposes) {
    line l; begin(&l, "consent_is_given"); arg_i(&l, gdpr_applies); arg_o(e, &l, purposes); done(e, &l);
    if (!gdpr_applies) return JNI_TRUE;
    if (!purposes) return JNI_FALSE;
    const char *p = (*e)->GetStringUTFChars(e, purposes, NULL);
    jboolean given = p[0] == '1';
    (*e)->ReleaseStringUTFChars(e, purposes, p);
    return given;
}

static void n_app_notify(JNIEnv *e, jclass c, jstring title, jstring body, jstring data) {
    line l; begin(&l, "app_notify"); arg_o(e, &l, title); arg_o(e, &l, body); arg_o(e, &l, data); done(e, &l);
}

static void n_accelerometer_set(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z) {
    line l; begin(&l, "accelerometer_set"); arg_f(&l, x); arg_f(&l, y); arg_f(&l, z); done(e, &l);
}

static void n_init_globals(JNIEnv *e, jclass c, jobject ctx, jobject assets, jstring path) {
    line l; begin(&l, "init_globals"); arg_o(e, &l, ctx); arg_o(e, &l, assets); arg_o(e, &l, path); done(e, &l);
    if (activity) (*e)->DeleteGlobalRef(e, activity);
    activity = ctx ? (*e)->NewGlobalRef(e, ctx) : NULL;
    first_frame = 1;
    if (path) {
        const char *p = (*e)->GetStringUTFChars(e, path, NULL);
        char temp[4096];
        snprintf(temp, sizeof temp, "%s/temp", p);
        mkdir(temp, 0700);
        (*e)->ReleaseStringUTFChars(e, path, p);
    }
}

static void n_set_screen_size(JNIEnv *e, jclass c, jint w, jint h, jfloat scale) {
    line l; begin(&l, "set_screen_size"); arg_i(&l, w); arg_i(&l, h); arg_f(&l, scale); done(e, &l);
}

static void n_set_screen_insets(JNIEnv *e, jclass c, jfloat l1, jfloat t1, jfloat r1, jfloat b1,
                                jfloat l2, jfloat t2, jfloat r2, jfloat b2) {
    line l; begin(&l, "set_screen_insets");
    arg_f(&l, l1); arg_f(&l, t1); arg_f(&l, r1); arg_f(&l, b1);
    arg_f(&l, l2); arg_f(&l, t2); arg_f(&l, r2); arg_f(&l, b2);
    done(e, &l);
}

/* the stand-in has no screen of its own to go back from */
static jboolean n_on_back(JNIEnv *e, jclass c) {
    line l; begin(&l, "on_back"); done(e, &l);
    return JNI_FALSE;
}

static void n_on_destroy(JNIEnv *e, jclass c) {
    line l; begin(&l, "on_destroy"); done(e, &l);
    if (activity) (*e)->DeleteGlobalRef(e, activity);
    activity = NULL;
}

static void n_surface_changed(JNIEnv *e, jclass c, jint w, jint h) {
    line l; begin(&l, "surface_changed"); arg_i(&l, w); arg_i(&l, h); done(e, &l);
}

static void call_activity(JNIEnv *e, const char *name, const char *sig, jobject arg) {
    if ((*e)->ExceptionCheck(e)) return;
    jclass ac = (*e)->GetObjectClass(e, activity);
    jmethodID m = (*e)->GetMethodID(e, ac, name, sig);
    (*e)->DeleteLocalRef(e, ac);
    if (!m) return; /* NoSuchMethodError pending */
    if (arg) (*e)->CallVoidMethod(e, activity, m, arg);
    else (*e)->CallVoidMethod(e, activity, m);
}

static void n_draw_frame(JNIEnv *e, jclass c) {
    line l; begin(&l, "draw_frame"); done(e, &l);
    if (first_frame && activity) {
        first_frame = 0;
        call_activity(e, "on_did_init", "(Landroid/content/Context;)V", activity);
        call_activity(e, "app_init_after", "()V", NULL);
        call_activity(e, "handle_oncreate_deeplink", "()V", NULL);
    }
}

#define M(f, sig) {#f, sig, (void *) n_##f}
#define S "Ljava/lang/String;"

static const JNINativeMethod fancade_methods[] = {
    M(consent_is_given, "(I" S ")Z"),
    M(consent_on_showed, "()V"), M(consent_on_obtained, "()V"), M(consent_on_finished, "()V"),
    M(firebase_iap_verify, "(" S S ")V"),
    M(iap_price, "(I" S ")V"), M(iap_purchased, "(I)V"), M(iap_cancelled, "()V"),
    M(ad_interstitial_on_loaded, "(Z)V"), M(ad_interstitial_on_showed, "(Z)V"),
    M(ad_rewarded_on_loaded, "(Z)V"), M(ad_rewarded_on_showed, "(Z)V"),
    M(ad_rewarded_on_rewarded, "()V"),
    M(accelerometer_set, "(FFF)V"),
    M(ad_on_inited, "()V"), M(keyboard_set_layout, "(I)V"),
    M(import_games_done, "(" S ")V"), M(share_file_finished, "(Z)V"),
    M(init_globals, "(Ljava/lang/Object;Landroid/content/res/AssetManager;" S ")V"),
    M(set_screen_size, "(IIF)V"), M(set_screen_insets, "(FFFFFFFF)V"),
    M(on_back, "()Z"), M(on_resume, "()V"), M(on_pause, "()V"), M(on_destroy, "()V"),
    M(add_touch, "(IFF)V"), M(update_touch, "(IFF)V"), M(remove_touch, "(I)V"), M(cancel_touch, "()V"),
    M(app_error, "(" S ")V"), M(app_info, "(" S ")V"), M(app_webview_message, "(" S ")V"),
    M(app_notify, "(" S S S ")V"), M(app_set_fcm_token, "(" S S ")V"),
    M(menu_deeplink_open, "(" S ")V"), M(notification_set_allowed, "(I)V"),
    M(notification_show_inapp, "(" S S ")V"),
};

static const JNINativeMethod renderer_methods[] = {
    M(surface_created, "()V"), M(surface_changed, "(II)V"), M(draw_frame, "()V"),
};

static int bind(JNIEnv *e, const char *name, const JNINativeMethod *m, int n) {
    jclass c = (*e)->FindClass(e, name);
    return c && (*e)->RegisterNatives(e, c, m, n) == JNI_OK;
}

/* FindClass here uses the class loader that called System.loadLibrary */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass lc = (*e)->FindClass(e, "android/util/Log");
    jclass oc = (*e)->FindClass(e, "java/lang/Object");
    if (!lc || !oc) return JNI_ERR;
    log_class = (*e)->NewGlobalRef(e, lc);
    log_v = (*e)->GetStaticMethodID(e, log_class, "v", "(" S S ")I");
    to_string = (*e)->GetMethodID(e, oc, "toString", "()" S);
    if (!log_v || !to_string) return JNI_ERR;
    if (!bind(e, "com/lorvetra/fancade/Fancade", fancade_methods,
              sizeof fancade_methods / sizeof fancade_methods[0])) return JNI_ERR;
    if (!bind(e, "com/lorvetra/fancade/RendererWrapper", renderer_methods,
              sizeof renderer_methods / sizeof renderer_methods[0])) return JNI_ERR;
    return JNI_VERSION_1_6;
}
