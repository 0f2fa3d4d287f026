/*
 * Stand-in for libvideojni.so, the native VDS client engine of VideoService (the real engine and
 * the building's VDS server cannot be had). Each jni* native of
 * com.zensavik.vds_phone.services.VideoService only forwards its arguments, with the VideoService
 * object first, to the static method of the same name in the Java stand-in vdsstub.Engine
 * (stubs/java/vdsstub/Engine.java) and returns its answer. The class is looked up on every call
 * with FindClass, which resolves through the loader of the calling class (no caching across
 * class loaders). Exceptions thrown by the Java side stay pending and reach the Java caller.
 * Generated mechanically from the native declarations.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "vdsstub/Engine");
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoCreateEngine(JNIEnv *env, jobject self, jstring objectid, jint level, jstring path, jstring logFileName) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoCreateEngine", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, c, m, self, objectid, level, path, logFileName);
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoDeleteEngine(JNIEnv *env, jobject self, jstring objectid) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoDeleteEngine", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, c, m, self, objectid);
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetSOS(JNIEnv *env, jobject self, jstring objectid) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetSOS", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoActivateOutput(JNIEnv *env, jobject self, jint functionID, jint enable, jint duration) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoActivateOutput", "(Lcom/zensavik/vds_phone/services/VideoService;III)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, functionID, enable, duration) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetSOSMode(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetSOSMode", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetAlarm(JNIEnv *env, jobject self, jstring objectid) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetAlarm", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoCheckObjectId(JNIEnv *env, jobject self, jstring objectid) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoCheckObjectId", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetDeviceListByType(JNIEnv *env, jobject self, jint deviceType, jobject outObjectIDs) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetDeviceListByType", "(Lcom/zensavik/vds_phone/services/VideoService;ILjava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, deviceType, outObjectIDs) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetDeviceList(JNIEnv *env, jobject self, jobject outControllers, jobject outRingbells, jobject outPowerSuplly) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetDeviceList", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, outControllers, outRingbells, outPowerSuplly) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetFilteredDeviceListByType(JNIEnv *env, jobject self, jstring countryFilter, jint deviceType, jobject outObjectIDs, jobject outBuildings, jobject outFloors, jobject outRooms, jobject outLocations) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetFilteredDeviceListByType", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, countryFilter, deviceType, outObjectIDs, outBuildings, outFloors, outRooms, outLocations) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetCallCameraShot(JNIEnv *env, jobject self, jstring controllerIpaddress, jstring objectid, jlong millis) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetCallCameraShot", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;J)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, controllerIpaddress, objectid, millis) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetReceptionMode(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetReceptionMode", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetDoctorMode(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetDoctorMode", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetCentralizedMode(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetCentralizedMode", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetCentralizedTime(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetCentralizedTime", "(Lcom/zensavik/vds_phone/services/VideoService;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetCentralizedTimeMode(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetCentralizedTimeMode", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetCentralizedLanguage(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetCentralizedLanguage", "(Lcom/zensavik/vds_phone/services/VideoService;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetControllerConfiguration(JNIEnv *env, jobject self, jstring objectid, jobject controller) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetControllerConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Controller;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid, controller) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetRingBellConfiguration(JNIEnv *env, jobject self, jstring objectid, jobject ringbell) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetRingBellConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Ringbell;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid, ringbell) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetPowerSupplyUnitConfiguration(JNIEnv *env, jobject self, jstring objectid, jobject powerSupply) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetPowerSupplyUnitConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/PowerSupply;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid, powerSupply) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetAllPowerFunctionsByControllerOid(JNIEnv *env, jobject self, jstring controllerOID, jobject outPowerFunction) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetAllPowerFunctionsByControllerOid", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, controllerOID, outPowerFunction) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetAllPowerFunctionsByRingBellOid(JNIEnv *env, jobject self, jstring ringbellOID, jobject outPowerFunction) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetAllPowerFunctionsByRingBellOid", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, ringbellOID, outPowerFunction) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetFreePowerFunctionsByControllerOid(JNIEnv *env, jobject self, jstring controllerOid, jobject outPowerFunction) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetFreePowerFunctionsByControllerOid", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/Object;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, controllerOid, outPowerFunction) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetExtraDeviceConfiguration(JNIEnv *env, jobject self, jstring objectid, jobject extraDevice) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetExtraDeviceConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/ExtraDevice;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid, extraDevice) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetDesktopConfiguration(JNIEnv *env, jobject self, jstring objectid, jobject desktop) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetDesktopConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Desktop;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectid, desktop) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetObjectIdForUpdate(JNIEnv *env, jobject self, jlong wait) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetObjectIdForUpdate", "(Lcom/zensavik/vds_phone/services/VideoService;J)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, wait) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetSIPNodeIPAddressByObjectID(JNIEnv *env, jobject self, jstring objectid) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetSIPNodeIPAddressByObjectID", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, objectid) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoCheckSystemPassword(JNIEnv *env, jobject self, jstring password) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoCheckSystemPassword", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, password) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoChangeSystemPassword(JNIEnv *env, jobject self, jstring oldPass, jstring newPass) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoChangeSystemPassword", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, oldPass, newPass) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniGetSipPassword(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniGetSipPassword", "(Lcom/zensavik/vds_phone/services/VideoService;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoCallServerScript(JNIEnv *env, jobject self, jstring cmd, jint retry, jobject localObjectIDs) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoCallServerScript", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;ILjava/util/ArrayList;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, cmd, retry, localObjectIDs) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetSOSMode(JNIEnv *env, jobject self, jboolean SOSMode) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetSOSMode", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, SOSMode) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetCentralizedMode(JNIEnv *env, jobject self, jboolean centralizedMode) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetCentralizedMode", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, centralizedMode) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetCentralizedLanguage(JNIEnv *env, jobject self, jstring location) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetCentralizedLanguage", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, location) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetCentralizedTimeMode(JNIEnv *env, jobject self, jboolean centralizedTimeMode) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetCentralizedTimeMode", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, centralizedTimeMode) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetCurrentTime(JNIEnv *env, jobject self, jstring currentTime) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetCurrentTime", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, currentTime) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetDoctorMode(JNIEnv *env, jobject self, jboolean presence) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetDoctorMode", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, presence) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetReceptionMode(JNIEnv *env, jobject self, jboolean mode) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetReceptionMode", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, mode) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetMicVolume(JNIEnv *env, jobject self, jint level) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetMicVolume", "(Lcom/zensavik/vds_phone/services/VideoService;I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, level) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetUserAvailability(JNIEnv *env, jobject self, jstring objectId, jint status, jstring message, jint connectivity_status) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetUserAvailability", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;ILjava/lang/String;I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, status, message, connectivity_status) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSendTextMessage(JNIEnv *env, jobject self, jstring objectId, jstring destObjectId, jstring message) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSendTextMessage", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, destObjectId, message) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSendBlobMessage(JNIEnv *env, jobject self, jstring objectId, jstring destObjectId, jstring bMessage) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSendBlobMessage", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, destObjectId, bMessage) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSendCommandMessage(JNIEnv *env, jobject self, jstring objectId, jstring destObjectId, jint command, jstring message) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSendCommandMessage", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, destObjectId, command, message) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSendServerBlobMessage(JNIEnv *env, jobject self, jstring servername, jint type, jstring bMessage, jstring format) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSendServerBlobMessage", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, servername, type, bMessage, format) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoPing(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoPing", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoIsRunning(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoIsRunning", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoRegisterClient(JNIEnv *env, jobject self, jstring objectId) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoRegisterClient", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoRegisterClient2(JNIEnv *env, jobject self, jstring objectId) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoRegisterClient2", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoRemoveObjectId(JNIEnv *env, jobject self, jstring objectId) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoRemoveObjectId", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoNotifyDeviceError(JNIEnv *env, jobject self, jstring objectId, jstring deviceObjectId, jint errorCode) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoNotifyDeviceError", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;I)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, deviceObjectId, errorCode) : 0;
}

JNIEXPORT void JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetSoapTimeouts(JNIEnv *env, jobject self, jint connectionTimeout, jint readTimeout, jint writeTimeout, jint delayTimeout) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetSoapTimeouts", "(Lcom/zensavik/vds_phone/services/VideoService;IIII)V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, c, m, self, connectionTimeout, readTimeout, writeTimeout, delayTimeout);
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetUserFriendlyName(JNIEnv *env, jobject self, jstring objectId, jstring res) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetUserFriendlyName", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, res) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoUpdateUserAvatar(JNIEnv *env, jobject self, jstring objectId, jstring data) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoUpdateUserAvatar", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, data) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetVisibilityMasterModeOnly(JNIEnv *env, jobject self, jboolean visibleModeOnly) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetVisibilityMasterModeOnly", "(Lcom/zensavik/vds_phone/services/VideoService;Z)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, visibleModeOnly) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetVisibilityMasterModeOnly(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetVisibilityMasterModeOnly", "(Lcom/zensavik/vds_phone/services/VideoService;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self) : 0;
}

JNIEXPORT jlong JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetUserLastUpdateId(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetUserLastUpdateId", "(Lcom/zensavik/vds_phone/services/VideoService;)J") : NULL;
    return m ? (*env)->CallStaticLongMethod(env, c, m, self) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetServerParameter(JNIEnv *env, jobject self, jint type, jint key, jstring value) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetServerParameter", "(Lcom/zensavik/vds_phone/services/VideoService;IILjava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, type, key, value) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetServerParameter(JNIEnv *env, jobject self, jint type, jint param) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetServerParameter", "(Lcom/zensavik/vds_phone/services/VideoService;II)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, type, param) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetControllerConfiguration(JNIEnv *env, jobject self, jstring objectId, jobject obj) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetControllerConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Controller;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, obj) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetDesktopConfiguration(JNIEnv *env, jobject self, jstring objectId, jobject obj) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetDesktopConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Desktop;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, obj) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetPowerSupplyUnitConfiguration(JNIEnv *env, jobject self, jstring objectId, jobject obj) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetPowerSupplyUnitConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/PowerSupply;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, obj) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoSetRingBellConfiguration(JNIEnv *env, jobject self, jstring objectId, jobject obj) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoSetRingBellConfiguration", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Lcom/zendelix/apps/vds_common_library/Ringbell;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, objectId, obj) : 0;
}

JNIEXPORT jint JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetVideoUrisByObjectID(JNIEnv *env, jobject self, jstring destObjectId, jobject uris) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetVideoUrisByObjectID", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;Ljava/util/ArrayList;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, self, destObjectId, uris) : 0;
}

JNIEXPORT jstring JNICALL Java_com_zensavik_vds_1phone_services_VideoService_jniVideoGetUserFriendlyName(JNIEnv *env, jobject self, jstring objectId) {
    jclass c = engine(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "jniVideoGetUserFriendlyName", "(Lcom/zensavik/vds_phone/services/VideoService;Ljava/lang/String;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, objectId) : NULL;
}
