/* native-lib: image processing behind com.velvitia.face.paste.HamProcessing */
#include <jni.h>
