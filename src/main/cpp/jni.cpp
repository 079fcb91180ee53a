// JNI glue for com.belvonor.engine.Engine. Natives are registered in JNI_OnLoad; the Java
// field `nativeEngine` holds the belvonor::Engine pointer. Engine errors become
// com.belvonor.engine.BelvonorException. Strings cross as UTF-16 and are converted to UTF-8
// here (not JNI's modified UTF-8), so characters above U+FFFF survive.

#include <jni.h>

#include <cstdint>
#include <string>
#include <vector>

#include "engine.h"
#include "text.h"

namespace {

using belvonor::Engine;

jclass gVector, gResult, gWordDump, gAbbrevDump, gException, gNullPointer;
jmethodID gVectorInit, gVectorAdd, gResultInit, gWordDumpInit, gAbbrevDumpInit, gExceptionInit;
jfieldID gNativeEngine;

// Thrown in C++ when a Java exception is already pending.
struct JavaPending {};

void check(JNIEnv* env) {
  if (env->ExceptionCheck()) throw JavaPending();
}

std::string fromJava(JNIEnv* env, jstring s) {
  if (!s) {
    env->ThrowNew(gNullPointer, "null string passed to Engine");
    throw JavaPending();
  }
  jsize length = env->GetStringLength(s);
  const jchar* chars = env->GetStringChars(s, nullptr);
  if (!chars) throw JavaPending();
  std::string out = belvonor::utf16ToUtf8(reinterpret_cast<const char16_t*>(chars), length);
  env->ReleaseStringChars(s, chars);
  return out;
}

jstring toJava(JNIEnv* env, const std::string& s) {
  std::u16string u = belvonor::toU16(s);
  jstring out = env->NewString(reinterpret_cast<const jchar*>(u.data()), u.size());
  check(env);
  return out;
}

jobject newVector(JNIEnv* env) {
  jobject v = env->NewObject(gVector, gVectorInit);
  check(env);
  return v;
}

// Adds obj to the vector and drops the local reference to it.
void add(JNIEnv* env, jobject vector, jobject obj) {
  env->CallBooleanMethod(vector, gVectorAdd, obj);
  env->DeleteLocalRef(obj);
  check(env);
}

jobject stringVector(JNIEnv* env, const std::vector<std::string>& strings) {
  jobject v = newVector(env);
  for (const std::string& s : strings)
    add(env, v, toJava(env, s));
  return v;
}

Engine& engine(JNIEnv* env, jobject self) {
  auto* e = reinterpret_cast<Engine*>(static_cast<intptr_t>(env->GetLongField(self, gNativeEngine)));
  if (!e) throw belvonor::Error("engine already finalized");
  return *e;
}

void throwBelvonor(JNIEnv* env, const std::string& message) {
  try {
    jstring text = toJava(env, message);
    auto ex = static_cast<jthrowable>(env->NewObject(gException, gExceptionInit, text));
    if (ex) env->Throw(ex);
  } catch (const JavaPending&) {
  }
}

// Runs body, turning C++ exceptions into Java ones.
template <typename Body>
void run(JNIEnv* env, Body body) {
  try {
    body();
  } catch (const JavaPending&) {
  } catch (const std::exception& e) {
    throwBelvonor(env, e.what());
  }
}

// --- natives ---

jlong nativeInit(JNIEnv* env, jobject) {
  jlong handle = 0;
  run(env, [&] { handle = static_cast<jlong>(reinterpret_cast<intptr_t>(new Engine())); });
  return handle;
}

void nativeFinalize(JNIEnv* env, jobject self) {
  delete reinterpret_cast<Engine*>(static_cast<intptr_t>(env->GetLongField(self, gNativeEngine)));
  env->SetLongField(self, gNativeEngine, 0);
}

// Returns null when interrupted, or on an error.
jobject expand(JNIEnv* env, jobject self, jstring input) {
  jobject out = nullptr;
  try {
    std::vector<belvonor::Result> results;
    if (!engine(env, self).expand(fromJava(env, input), results)) return nullptr;
    out = newVector(env);
    for (const belvonor::Result& r : results) {
      jstring text = toJava(env, r.text);
      jstring debug = toJava(env, r.debug);
      jobject result = env->NewObject(gResult, gResultInit, text, debug,
                                      static_cast<jint>(r.sourceFlags),
                                      static_cast<jint>(r.matchPoint));
      env->DeleteLocalRef(text);
      env->DeleteLocalRef(debug);
      check(env);
      add(env, out, result);
    }
  } catch (const JavaPending&) {
    return nullptr;
  } catch (const std::exception&) {
    return nullptr;
  }
  return out;
}

void interrupt(JNIEnv* env, jobject self) {
  auto* e = reinterpret_cast<Engine*>(static_cast<intptr_t>(env->GetLongField(self, gNativeEngine)));
  if (e) e->interrupt();
}

// The flags argument is not used: the callers only pass NO_FLAGS.
void loadDictFile(JNIEnv* env, jobject self, jstring id, jint, jstring file) {
  run(env, [&] { engine(env, self).loadDict(fromJava(env, id), fromJava(env, file)); });
}

void loadDictBuffer(JNIEnv* env, jobject self, jstring id, jint, jstring file, jobject buf,
                    jint offset, jint length) {
  run(env, [&] {
    std::string dictId = fromJava(env, id);
    std::string label = fromJava(env, file);
    if (!buf) throw belvonor::Error("null buffer");
    auto* data = static_cast<const char*>(env->GetDirectBufferAddress(buf));
    jlong capacity = env->GetDirectBufferCapacity(buf);
    if (!data) throw belvonor::Error("not a direct buffer");
    if (offset < 0 || length < 0 || static_cast<jlong>(offset) + length > capacity)
      throw belvonor::Error("offset and length lie outside the buffer");
    engine(env, self).loadDict(dictId, label, data + offset, static_cast<size_t>(length));
  });
}

void newDict(JNIEnv* env, jobject self, jstring id) {
  run(env, [&] { engine(env, self).newDict(fromJava(env, id)); });
}

void saveDict(JNIEnv* env, jobject self, jstring id, jstring file) {
  run(env, [&] { engine(env, self).saveDict(fromJava(env, id), fromJava(env, file)); });
}

void unloadDict(JNIEnv* env, jobject self, jstring id) {
  run(env, [&] { engine(env, self).unloadDict(fromJava(env, id)); });
}

void selectDict(JNIEnv* env, jobject self, jstring mainId, jstring userId) {
  run(env, [&] { engine(env, self).selectDict(fromJava(env, mainId), fromJava(env, userId)); });
}

void useWord(JNIEnv* env, jobject self, jstring word, jstring abbrev) {
  run(env, [&] { engine(env, self).useWord(fromJava(env, word), fromJava(env, abbrev), false); });
}

void useWordInContext(JNIEnv* env, jobject self, jstring word, jstring abbrev) {
  run(env, [&] { engine(env, self).useWord(fromJava(env, word), fromJava(env, abbrev), true); });
}

void delWord(JNIEnv* env, jobject self, jstring word) {
  run(env, [&] { engine(env, self).delWord(fromJava(env, word)); });
}

// The extra argument is the typed input (see Belvonor.java); it does not change the deletion.
void delWord2(JNIEnv* env, jobject self, jstring word, jstring) { delWord(env, self, word); }

void delAbbrev(JNIEnv* env, jobject self, jstring abbrev, jstring word) {
  run(env, [&] { engine(env, self).delAbbrev(fromJava(env, abbrev), fromJava(env, word)); });
}

void delAbbrev3(JNIEnv* env, jobject self, jstring abbrev, jstring word, jstring) {
  delAbbrev(env, self, abbrev, word);
}

// Shared by the getters that map one string key to one string.
template <typename Getter>
jstring lookup(JNIEnv* env, jobject self, jstring key, Getter getter) {
  jstring out = nullptr;
  run(env, [&] { out = toJava(env, (engine(env, self).*getter)(fromJava(env, key))); });
  return out;
}

jstring getTelemetry(JNIEnv* env, jobject self, jstring key) {
  return lookup(env, self, key, &Engine::telemetry);
}
jstring getTelemetryDescription(JNIEnv* env, jobject self, jstring key) {
  return lookup(env, self, key, &Engine::telemetryDescription);
}
jstring getSetting(JNIEnv* env, jobject self, jstring key) {
  return lookup(env, self, key, &Engine::setting);
}
jstring getSettingDescription(JNIEnv* env, jobject self, jstring key) {
  return lookup(env, self, key, &Engine::settingDescription);
}
jstring getSettingDefault(JNIEnv* env, jobject self, jstring key) {
  return lookup(env, self, key, &Engine::settingDefault);
}

void setSetting(JNIEnv* env, jobject self, jstring key, jstring value) {
  run(env, [&] { engine(env, self).setSetting(fromJava(env, key), fromJava(env, value)); });
}

void resetSetting(JNIEnv* env, jobject self, jstring key) {
  run(env, [&] { engine(env, self).resetSetting(fromJava(env, key)); });
}

jobject getSettingKeys(JNIEnv* env, jobject self) {
  jobject out = nullptr;
  run(env, [&] { out = stringVector(env, engine(env, self).settingKeys()); });
  return out;
}

jobject getTelemetryKeys(JNIEnv* env, jobject self) {
  jobject out = nullptr;
  run(env, [&] { out = stringVector(env, engine(env, self).telemetryKeys()); });
  return out;
}

jint queryWord(JNIEnv* env, jobject self, jstring word) {
  jint flags = 0;
  run(env, [&] { flags = engine(env, self).queryWord(fromJava(env, word)); });
  return flags;
}

jint queryAbbrev(JNIEnv* env, jobject self, jstring word, jstring abbrev) {
  jint flags = 0;
  run(env, [&] { flags = engine(env, self).queryAbbrev(fromJava(env, word), fromJava(env, abbrev)); });
  return flags;
}

void gcDict(JNIEnv* env, jobject self, jstring id) {
  run(env, [&] { engine(env, self).gcDict(fromJava(env, id)); });
}

void dumpUserDict(JNIEnv* env, jobject self, jobject words, jobject abbrevs) {
  run(env, [&] {
    if (!words || !abbrevs) {
      env->ThrowNew(gNullPointer, "null vector passed to dumpUserDict");
      throw JavaPending();
    }
    std::vector<std::pair<std::string, int>> w;
    std::vector<std::pair<std::string, std::string>> a;
    engine(env, self).dumpUserDict(w, a);
    for (const auto& entry : w) {
      jstring word = toJava(env, entry.first);
      jobject dump = env->NewObject(gWordDump, gWordDumpInit, word, static_cast<jint>(entry.second));
      env->DeleteLocalRef(word);
      check(env);
      add(env, words, dump);
    }
    for (const auto& entry : a) {
      jstring abbrev = toJava(env, entry.first);
      jstring word = toJava(env, entry.second);
      jobject dump = env->NewObject(gAbbrevDump, gAbbrevDumpInit, abbrev, word);
      env->DeleteLocalRef(abbrev);
      env->DeleteLocalRef(word);
      check(env);
      add(env, abbrevs, dump);
    }
  });
}

#define STR "Ljava/lang/String;"

const JNINativeMethod METHODS[] = {
    {(char*)"nativeInit", (char*)"()J", (void*)nativeInit},
    {(char*)"nativeFinalize", (char*)"()V", (void*)nativeFinalize},
    {(char*)"expand", (char*)"(" STR ")Ljava/util/Vector;", (void*)expand},
    {(char*)"interrupt", (char*)"()V", (void*)interrupt},
    {(char*)"loadDict", (char*)"(" STR "I" STR ")V", (void*)loadDictFile},
    {(char*)"loadDict", (char*)"(" STR "I" STR "Ljava/nio/ByteBuffer;II)V", (void*)loadDictBuffer},
    {(char*)"newDict", (char*)"(" STR ")V", (void*)newDict},
    {(char*)"saveDict", (char*)"(" STR STR ")V", (void*)saveDict},
    {(char*)"unloadDict", (char*)"(" STR ")V", (void*)unloadDict},
    {(char*)"selectDict", (char*)"(" STR STR ")V", (void*)selectDict},
    {(char*)"useWord", (char*)"(" STR STR ")V", (void*)useWord},
    {(char*)"useWordInContext", (char*)"(" STR STR ")V", (void*)useWordInContext},
    {(char*)"delWord", (char*)"(" STR ")V", (void*)delWord},
    {(char*)"delWord", (char*)"(" STR STR ")V", (void*)delWord2},
    {(char*)"delAbbrev", (char*)"(" STR STR ")V", (void*)delAbbrev},
    {(char*)"delAbbrev", (char*)"(" STR STR STR ")V", (void*)delAbbrev3},
    {(char*)"getTelemetry", (char*)"(" STR ")" STR, (void*)getTelemetry},
    {(char*)"getTelemetryDescription", (char*)"(" STR ")" STR, (void*)getTelemetryDescription},
    {(char*)"getSetting", (char*)"(" STR ")" STR, (void*)getSetting},
    {(char*)"getSettingDescription", (char*)"(" STR ")" STR, (void*)getSettingDescription},
    {(char*)"getSettingDefault", (char*)"(" STR ")" STR, (void*)getSettingDefault},
    {(char*)"setSetting", (char*)"(" STR STR ")V", (void*)setSetting},
    {(char*)"getSettingKeys", (char*)"()Ljava/util/Vector;", (void*)getSettingKeys},
    {(char*)"resetSetting", (char*)"(" STR ")V", (void*)resetSetting},
    {(char*)"getTelemetryKeys", (char*)"()Ljava/util/Vector;", (void*)getTelemetryKeys},
    {(char*)"queryWord", (char*)"(" STR ")I", (void*)queryWord},
    {(char*)"queryWord", (char*)"(" STR STR ")I", (void*)queryAbbrev},
    {(char*)"gcDict", (char*)"(" STR ")V", (void*)gcDict},
    {(char*)"dumpUserDict", (char*)"(Ljava/util/Vector;Ljava/util/Vector;)V", (void*)dumpUserDict},
};

jclass globalClass(JNIEnv* env, const char* name) {
  jclass local = env->FindClass(name);
  if (!local) return nullptr;
  auto global = static_cast<jclass>(env->NewGlobalRef(local));
  env->DeleteLocalRef(local);
  return global;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
  JNIEnv* env = nullptr;
  if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
  jclass engineClass = env->FindClass("com/belvonor/engine/Engine");
  if (!engineClass || !(gVector = globalClass(env, "java/util/Vector")) ||
      !(gResult = globalClass(env, "com/belvonor/engine/Result")) ||
      !(gWordDump = globalClass(env, "com/belvonor/engine/Engine$WordDump")) ||
      !(gAbbrevDump = globalClass(env, "com/belvonor/engine/Engine$AbbrevDump")) ||
      !(gException = globalClass(env, "com/belvonor/engine/BelvonorException")) ||
      !(gNullPointer = globalClass(env, "java/lang/NullPointerException")))
    return JNI_ERR;
  gVectorInit = env->GetMethodID(gVector, "<init>", "()V");
  gVectorAdd = env->GetMethodID(gVector, "add", "(Ljava/lang/Object;)Z");
  gResultInit = env->GetMethodID(gResult, "<init>", "(Ljava/lang/CharSequence;" STR "II)V");
  gWordDumpInit = env->GetMethodID(gWordDump, "<init>", "(" STR "I)V");
  gAbbrevDumpInit = env->GetMethodID(gAbbrevDump, "<init>", "(" STR STR ")V");
  gExceptionInit = env->GetMethodID(gException, "<init>", "(" STR ")V");
  gNativeEngine = env->GetFieldID(engineClass, "nativeEngine", "J");
  if (!gVectorInit || !gVectorAdd || !gResultInit || !gWordDumpInit || !gAbbrevDumpInit ||
      !gExceptionInit || !gNativeEngine)
    return JNI_ERR;
  if (env->RegisterNatives(engineClass, METHODS, sizeof METHODS / sizeof METHODS[0]) != JNI_OK)
    return JNI_ERR;
  env->DeleteLocalRef(engineClass);
  return JNI_VERSION_1_6;
}
