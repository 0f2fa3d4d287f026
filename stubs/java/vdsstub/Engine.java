/*
 * Stand-in for the native VDS client engine (libvideojni.so and the libraries it needs; the real
 * engine cannot be had). stubs/native/videojni.c forwards each jni* native of VideoService here,
 * to the static method of the same name, with the VideoService object first. The engine talks to
 * the stand-in server (VdsServer) when it was created with that server's address and port; without
 * an engine, or against another address, calls fail as a lost server would (-1, "" or null).
 * Results follow what VideoService reads: 0 = success for setters and sends, > 0 = count for lists,
 * 0 = success for configuration getters.
 */
package vdsstub;

import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.vds_phone.services.VideoService;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class Engine {
    private static volatile String serverIp;
    private static volatile int serverPort;
    private static int connectTimeout;
    private static int micVolume = -1;

    private Engine() {
    }

    private static boolean up() {
        return serverIp != null && VdsServer.isAt(serverIp, serverPort);
    }

    private static String me(VideoService self) {
        return VdsServer.isClient(self) ? VdsServer.clientId() : self.mObjectID;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    // ---------------------------------------------------------------- engine and registration

    public static synchronized void jniVideoCreateEngine(VideoService self, String serverIp, int serverPort, String localIp, String mac) {
        Engine.serverIp = serverIp;
        Engine.serverPort = serverPort;
    }

    public static synchronized void jniVideoDeleteEngine(VideoService self, String objectId) {
        VdsServer.unregister(self);
        serverIp = null;
        serverPort = 0;
    }

    public static synchronized int jniVideoIsRunning(VideoService self) {
        return up() ? 1 : 0;
    }

    public static int jniVideoRegisterClient2(VideoService self, String objectId) {
        String ip;
        int port;
        synchronized (Engine.class) {
            if (!up()) return -1;
            ip = serverIp;
            port = serverPort;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), connectTimeout > 0 ? connectTimeout * 1000 : 5000);
        } catch (Exception e) {
            return -1;
        }
        return VdsServer.register(self, objectId, self.getPushNotificationToken(), VideoService.getDeviceVersion());
    }

    public static int jniVideoRegisterClient(VideoService self, String objectId) {
        return jniVideoRegisterClient2(self, objectId);
    }

    public static int jniVideoPing(VideoService self) {
        return up() && VdsServer.isClient(self) ? 0 : -1;
    }

    public static void jniVideoSetSoapTimeouts(VideoService self, int connection, int read, int write, int delay) {
        connectTimeout = connection;
    }

    public static int jniVideoCheckObjectId(VideoService self, String objectId) {
        return up() ? VdsServer.checkObjectId(objectId) : -1;
    }

    public static int jniVideoRemoveObjectId(VideoService self, String objectId) {
        return up() ? VdsServer.removeObjectId(objectId) : -1;
    }

    // ---------------------------------------------------------------- devices

    public static int jniVideoGetDeviceListByType(VideoService self, int deviceType, Object out) {
        return up() ? VdsServer.listByType(deviceType, list(out), null) : -1;
    }

    // The Java caller reads the first list as ringbells, the second as controllers (DeviceType 3, 4).
    public static int jniVideoGetDeviceList(VideoService self, Object outRingbells, Object outControllers, Object outPowerSupplies) {
        if (!up()) return -1;
        return VdsServer.listByType(2, list(outRingbells), null) + VdsServer.listByType(3, list(outControllers), null)
                + VdsServer.listByType(4, list(outControllers), null) + VdsServer.listByType(9, list(outPowerSupplies), null);
    }

    // One list per type: ringbells, desktops, controllers, extra devices, power supplies.
    public static int jniVideoGetFilteredDeviceListByType(VideoService self, String filterId, int deviceType,
            Object ringbells, Object desktops, Object controllers, Object extraDevices, Object powerSupplies) {
        if (!up()) return -1;
        Object out = deviceType == 2 ? ringbells : deviceType == 7 ? desktops : deviceType == 3 || deviceType == 4 ? controllers
                : deviceType == 10 ? extraDevices : deviceType == 9 ? powerSupplies : null;
        return out == null ? 0 : VdsServer.listByType(deviceType, list(out), filterId);
    }

    public static int jniVideoGetControllerConfiguration(VideoService self, String objectId, Controller out) {
        return up() ? VdsServer.getConfiguration(objectId, out) : -1;
    }

    public static int jniVideoGetRingBellConfiguration(VideoService self, String objectId, Ringbell out) {
        return up() ? VdsServer.getConfiguration(objectId, out) : -1;
    }

    public static int jniVideoGetPowerSupplyUnitConfiguration(VideoService self, String objectId, PowerSupply out) {
        return up() ? VdsServer.getConfiguration(objectId, out) : -1;
    }

    public static int jniVideoGetExtraDeviceConfiguration(VideoService self, String objectId, ExtraDevice out) {
        return up() ? VdsServer.getConfiguration(objectId, out) : -1;
    }

    public static int jniVideoGetDesktopConfiguration(VideoService self, String objectId, Desktop out) {
        return up() ? VdsServer.getConfiguration(objectId, out) : -1;
    }

    public static int jniVideoSetControllerConfiguration(VideoService self, String objectId, Controller in) {
        return up() ? VdsServer.setConfiguration(objectId, in) : -1;
    }

    public static int jniVideoSetDesktopConfiguration(VideoService self, String objectId, Desktop in) {
        return up() ? VdsServer.setConfiguration(objectId, in) : -1;
    }

    public static int jniVideoSetPowerSupplyUnitConfiguration(VideoService self, String objectId, PowerSupply in) {
        return up() ? VdsServer.setConfiguration(objectId, in) : -1;
    }

    public static int jniVideoSetRingBellConfiguration(VideoService self, String objectId, Ringbell in) {
        return up() ? VdsServer.setConfiguration(objectId, in) : -1;
    }

    public static int jniVideoGetAllPowerFunctionsByControllerOid(VideoService self, String controllerId, Object out) {
        return up() ? VdsServer.functions(controllerId, null, false, list(out)) : -1;
    }

    public static int jniVideoGetAllPowerFunctionsByRingBellOid(VideoService self, String ringbellId, Object out) {
        return up() ? VdsServer.functions(null, ringbellId, false, list(out)) : -1;
    }

    public static int jniVideoGetFreePowerFunctionsByControllerOid(VideoService self, String controllerId, Object out) {
        return up() ? VdsServer.functions(controllerId, null, true, list(out)) : -1;
    }

    public static String jniVideoGetSIPNodeIPAddressByObjectID(VideoService self, String objectId) {
        return up() ? VdsServer.sipNodeAddress(objectId) : "";
    }

    public static int jniVideoGetVideoUrisByObjectID(VideoService self, String objectId, ArrayList<String> uris) {
        return up() ? VdsServer.videoUris(objectId, uris) : -1;
    }

    // Called with (object id, call id, timestamp): fetches the panel's shot and stores it as a file.
    public static int jniVideoGetCallCameraShot(VideoService self, String objectId, String callId, long timestamp) {
        if (!up()) return -1;
        String url = "http://" + serverIp + ":" + serverPort + "/shots/" + objectId;
        new Thread(() -> {
            String path = "";
            try (InputStream in = new URL(url).openStream()) {
                File dir = new File(VideoService.CALL_CAMERA_SHOTS_PATH);
                dir.mkdirs();
                File f = new File(dir, "CallCameraShot_" + objectId + "_" + timestamp + ".png");
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                path = f.getAbsolutePath();
            } catch (Exception e) {
                System.err.println("Engine: camera shot of " + objectId + " failed: " + e);
            }
            VideoService.getCallCameraShotCallback(objectId, path, timestamp);
        }, "vds-engine-shot").start();
        return 0;
    }

    // ---------------------------------------------------------------- modes and settings

    public static int jniVideoGetSOSMode(VideoService self) {
        return up() ? VdsServer.getMode("sos") : -1;
    }

    public static int jniVideoSetSOSMode(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("sos", on) : -1;
    }

    public static int jniVideoGetReceptionMode(VideoService self) {
        return up() ? VdsServer.getMode("reception") : -1;
    }

    public static int jniVideoSetReceptionMode(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("reception", on) : -1;
    }

    public static int jniVideoGetDoctorMode(VideoService self) {
        return up() ? VdsServer.getMode("doctor") : -1;
    }

    public static int jniVideoSetDoctorMode(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("doctor", on) : -1;
    }

    public static int jniVideoGetVisibilityMasterModeOnly(VideoService self) {
        return up() ? VdsServer.getMode("visibility") : -1;
    }

    public static int jniVideoSetVisibilityMasterModeOnly(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("visibility", on) : -1;
    }

    public static int jniVideoGetCentralizedMode(VideoService self) {
        return up() ? VdsServer.getMode("centralized") : -1;
    }

    public static int jniVideoSetCentralizedMode(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("centralized", on) : -1;
    }

    public static int jniVideoGetCentralizedTimeMode(VideoService self) {
        return up() ? VdsServer.getMode("centralizedTime") : -1;
    }

    public static int jniVideoSetCentralizedTimeMode(VideoService self, boolean on) {
        return up() ? VdsServer.setModeFromClient("centralizedTime", on) : -1;
    }

    public static String jniVideoGetCentralizedTime(VideoService self) {
        return up() ? VdsServer.time() : null;
    }

    public static int jniVideoSetCurrentTime(VideoService self, String time) {
        return up() ? VdsServer.setTime(time) : -1;
    }

    public static String jniVideoGetCentralizedLanguage(VideoService self) {
        return up() ? VdsServer.language() : null;
    }

    public static int jniVideoSetCentralizedLanguage(VideoService self, String language) {
        return up() ? VdsServer.setLanguageFromClient(language) : -1;
    }

    public static String jniVideoGetServerParameter(VideoService self, int type, int key) {
        return up() ? VdsServer.param(type, key) : null;
    }

    public static int jniVideoSetServerParameter(VideoService self, int type, int key, String value) {
        return up() ? VdsServer.setParam(type, key, value) : -1;
    }

    public static int jniVideoSetMicVolume(VideoService self, int level) {
        micVolume = level;
        return 0;
    }

    /** The microphone level last set by the app (-1 = never). */
    public static int micVolume() {
        return micVolume;
    }

    // ---------------------------------------------------------------- passwords

    public static String jniGetSipPassword(VideoService self) {
        return up() ? VdsServer.sipPassword() : null;
    }

    public static int jniVideoCheckSystemPassword(VideoService self, String password) {
        return up() ? VdsServer.checkSystemPassword(password) : -1;
    }

    public static int jniVideoChangeSystemPassword(VideoService self, String oldPassword, String newPassword) {
        return up() ? VdsServer.changeSystemPassword(oldPassword, newPassword) : -1;
    }

    // ---------------------------------------------------------------- users

    public static String jniVideoGetUserFriendlyName(VideoService self, String objectId) {
        return up() ? VdsServer.friendlyName(objectId) : null;
    }

    public static int jniVideoSetUserFriendlyName(VideoService self, String objectId, String name) {
        return up() ? VdsServer.setFriendlyName(objectId, name) : -1;
    }

    // data is the path of the image file; the engine uploads its content.
    public static int jniVideoUpdateUserAvatar(VideoService self, String objectId, String data) {
        if (!up() || objectId == null || data == null) return -1;
        try {
            VdsServer.setAvatar(objectId, Files.readAllBytes(new File(data).toPath()));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static long jniVideoGetUserLastUpdateId(VideoService self) {
        return up() ? VdsServer.lastUpdateId() : -1;
    }

    public static String jniVideoGetObjectIdForUpdate(VideoService self, long update) {
        return up() ? VdsServer.objectIdForUpdate(update) : "";
    }

    public static int jniVideoSetUserAvailability(VideoService self, String objectId, int status, String message, int voicemail) {
        return up() ? VdsServer.setAvailability(objectId, status, message, voicemail) : -1;
    }

    // ---------------------------------------------------------------- messages and requests

    public static int jniVideoSendTextMessage(VideoService self, String from, String to, String text) {
        return up() ? VdsServer.send(from, to, "text", text) : -1;
    }

    public static int jniVideoSendBlobMessage(VideoService self, String from, String to, String data) {
        return up() ? VdsServer.send(from, to, "blob", data) : -1;
    }

    public static int jniVideoSendCommandMessage(VideoService self, String from, String to, int command, String message) {
        return up() ? VdsServer.command(from, to, command, message) : -1;
    }

    public static int jniVideoSendServerBlobMessage(VideoService self, String from, int type, String data, String format) {
        return up() ? VdsServer.request(from, "blob", type + " " + format + " " + data) : -1;
    }

    public static int jniVideoCallServerScript(VideoService self, String callerId, int command, ArrayList<String> args) {
        return up() ? VdsServer.request(callerId, "script", command + " " + args) : -1;
    }

    public static int jniVideoGetSOS(VideoService self, String objectId) {
        return up() ? VdsServer.request(objectId, "sos", "") : -1;
    }

    public static int jniVideoGetAlarm(VideoService self, String objectId) {
        return up() ? VdsServer.request(objectId, "alarm", "") : -1;
    }

    public static int jniVideoActivateOutput(VideoService self, int functionId, int enable, int duration) {
        return up() ? VdsServer.request(me(self), "output", functionId + " " + enable + " " + duration) : -1;
    }

    public static int jniVideoNotifyDeviceError(VideoService self, String from, String deviceId, int error) {
        return up() ? VdsServer.request(from, "error", deviceId + " " + error) : -1;
    }
}
