/*
 * Stand-in for the building's VDS server (the real one cannot be had). A plain server in memory,
 * seeded from stubs/vds-server.properties (see that file for its format): devices with their
 * configurations and power functions, modes, names, avatars, passwords. It advertises itself with
 * JmDNS as _x-ZAsteriskServerKA._tcp.local. on the machine's non-loopback IPv4 address, serves over
 * HTTP (same address; port 80 when it can be had, else an ephemeral one; that port is also the
 * advertised one) /avatars/<id>, /blobs/<name> and /shots/<id>, pings its registered client
 * (the app's VideoService) and calls VideoService's callbacks when its state changes, from its
 * own thread as the real engine does. Messages to other devices are kept in a mailbox.
 * vdsstub.Engine (the stand-in for the native client engine) is its only client-side caller; tests
 * and tries use the public static methods.
 */
package vdsstub;

import android.os.Bundle;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;
import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.vds_phone.services.VideoService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Keeps the whole server in static fields guarded by the class lock: start resets them from the
 * properties file named by the vds.stub.data system property (default
 * stubs/vds-server.properties), then opens HTTP and the mDNS advertisement, and stop takes these
 * down again. The public methods act for the building's side and the package-private ones answer
 * Engine; a change the client must hear about is queued by post onto the single daemon vds-server
 * thread, and post drops it while no client is registered or before start has made that thread.
 * Device configurations are handed out as copies made by dup and copyFields, so a caller that
 * edits what it received does not change the server's own object until setConfiguration copies it
 * back. Update ids are positions in the updates list counted from 1, so lastUpdateId is its size
 * and objectIdForUpdate maps n to entry n-1. register works only after start, since it schedules
 * pings on that thread and returns -1 while the server is not running.
 */
public final class VdsServer {
    public static final String SERVICE_TYPE = "_x-ZAsteriskServerKA._tcp.local.";
    static final long PING_PERIOD_MS = 20 * 1000;

    /** One message the server carried: from, to, type (text, blob, command, ...) and text. */
    public static final class Mail {
        public final String from, to, type, text;

        Mail(String from, String to, String type, String text) {
            this.from = from;
            this.to = to;
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return from + " -> " + to + " [" + type + "] " + text;
        }
    }

    private static boolean running;
    private static String name;
    private static InetAddress address;
    private static int port;
    private static HttpServer http;
    private static JmDNS jmdns;
    private static ScheduledExecutorService events;
    private static ScheduledFuture<?> pings;
    private static VideoService client;
    private static String clientId;

    // devices by id (Controller, Ringbell, PowerSupply, Desktop, ExtraDevice); external controllers
    private static final Map<String, Object> devices = new TreeMap<>();
    private static final List<String> external = new ArrayList<>();
    private static final Map<String, List<String>> cameras = new HashMap<>();
    private static final Map<String, Integer> images = new HashMap<>();
    private static final Map<String, byte[]> avatars = new HashMap<>();
    private static final Map<String, byte[]> blobs = new HashMap<>();
    private static final Map<String, Integer> modes = new HashMap<>();
    private static final Map<String, String> params = new HashMap<>();
    private static final Map<String, String> availability = new HashMap<>();
    private static final List<String> updates = new ArrayList<>(); // update id n concerns updates.get(n-1)
    private static final List<Mail> mailbox = new ArrayList<>();
    private static String sipPassword, systemPassword, language, time, pushToken;

    private VdsServer() {
    }

    // ---------------------------------------------------------------- start, stop, test entries

    /** Loads the data, starts HTTP and the mDNS advertisement. Does nothing when running. */
    public static synchronized void start() {
        if (running) return;
        try {
            address = localAddress();
            load();
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            } catch (IOException e) {
                http = HttpServer.create(new InetSocketAddress(address, 0), 0);
            }
            port = http.getAddress().getPort();
            http.createContext("/", ex -> {
                byte[] body = resource(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
                ex.close();
            });
            http.start();
            events = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "vds-server");
                t.setDaemon(true);
                return t;
            });
            jmdns = JmDNS.create(address, "vds-stub");
            jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, port, "VDS stand-in server"));
            running = true;
        } catch (IOException e) {
            stop();
            throw new UncheckedIOException(e);
        }
    }

    /** Unregisters the client, stops pings, HTTP and the advertisement. */
    public static synchronized void stop() {
        running = false;
        unregister(client);
        if (jmdns != null) try {
            jmdns.unregisterAllServices();
            jmdns.close();
        } catch (IOException ignore) {
        }
        if (http != null) http.stop(0);
        if (events != null) events.shutdownNow();
        jmdns = null;
        http = null;
        events = null;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String address() {
        return address == null ? null : address.getHostAddress();
    }

    public static synchronized int port() {
        return port;
    }

    public static synchronized String name() {
        return name;
    }

    /** Object id of the registered client, or null. */
    public static synchronized String clientId() {
        return clientId;
    }

    /** What the server carried so far (messages, commands, requests), oldest first. */
    public static synchronized List<Mail> mailbox() {
        return new ArrayList<>(mailbox);
    }

    public static synchronized void clearMailbox() {
        mailbox.clear();
    }

    /**
     * Another device sends text to the client: it arrives through pushTextMessageCallback; a plain
     * message (not INFINITEPLAY-COMMAND@...) is then announced through the client's notifyMessageReceived.
     */
    public static synchronized void deliverText(String from, String text) {
        mail(from, clientId, "text", text);
        final String f = from;
        final VideoService c = client;
        post(() -> {
            VideoService.pushTextMessageCallback(f, text);
            if (!text.startsWith("INFINITEPLAY-COMMAND")) callClient(c, "notifyMessageReceived", f);
        });
    }

    /**
     * Another device sends a file: kept under /blobs/<from>_<fileName>, its URL goes to
     * pushBlobMessageCallback; the client downloads it (downloadBlobMessageData) and announces it
     * (notifyMessageReceived).
     */
    public static synchronized void deliverBlob(String from, String fileName, byte[] data) {
        String blob = from + "_" + fileName;
        blobs.put(blob, data);
        mail(from, clientId, "blob", blob);
        String url = url("/blobs/" + blob);
        final VideoService c = client;
        post(() -> {
            VideoService.pushBlobMessageCallback(from, url);
            callClient(null, "downloadBlobMessageData", android.net.Uri.parse(url));
            callClient(c, "notifyMessageReceived", from);
        });
    }

    // The engine calls the client's own (also private) methods, as native code can.
    private static Object callClient(VideoService c, String method, Object arg) {
        try {
            for (java.lang.reflect.Method m : VideoService.class.getDeclaredMethods()) {
                if (!m.getName().equals(method)) continue;
                m.setAccessible(true);
                return m.invoke(c, arg);
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a mode (sos, reception, doctor, visibility, centralized, centralizedTime) as the building's admin would. */
    public static synchronized void setMode(String mode, boolean on) {
        int v = on ? 1 : 0;
        modes.put(mode, v);
        if (mode.equals("sos")) post(() -> VideoService.notifySOSModeCallback(v));
        if (mode.equals("reception")) post(() -> VideoService.notifyReceptionModeCallback(v));
        if (mode.equals("doctor")) post(() -> VideoService.notifyDoctorModeCallback(v));
        if (mode.equals("visibility")) post(() -> VideoService.notifyVisibilityMasterModeOnlyCallback(v));
    }

    public static synchronized boolean mode(String mode) {
        return modes.getOrDefault(mode, 0) != 0;
    }

    public static synchronized void setLanguage(String lang) {
        language = lang;
        post(() -> VideoService.notifyCentralizedLanguageChangedCallback(lang));
    }

    public static synchronized String language() {
        return language;
    }

    /** A user changes its friendly name. */
    public static synchronized int setFriendlyName(String id, String friendlyName) {
        Object d = devices.get(id);
        if (!(d instanceof Controller)) return -1;
        ((Controller) d).description = friendlyName;
        updates.add(id);
        int update = updates.size();
        if (id.equals(clientId)) post(() -> VideoService.notifyNameOrLocationCallback(friendlyName));
        else post(() -> VideoService.notifyChangeUserInfoFriendlyNameCallback(update, id, friendlyName));
        return 0;
    }

    public static synchronized String friendlyName(String id) {
        Object d = devices.get(id);
        return d instanceof Controller ? ((Controller) d).description : "";
    }

    /** A user changes its avatar (image bytes, e.g. PNG): the client is told its URL. */
    public static synchronized void setAvatar(String id, byte[] png) {
        avatars.put(id, png);
        updates.add(id);
        if (!id.equals(clientId)) {
            String url = url("/avatars/" + id);
            post(() -> VideoService.pushAvatarImageCallback(id, url));
        }
    }

    public static synchronized byte[] avatar(String id) {
        return avatars.get(id);
    }

    /** A device goes on or off line. */
    public static synchronized void setConnected(String id, boolean connected) {
        Object d = devices.get(id);
        if (d == null) return;
        setField(d, "isConnected", connected ? 1 : 0);
        Object copy = dup(d);
        int type = typeOf(id);
        int status = connected ? CommonDefs.DEVICE_CONNECTION_STATUS_CONNECTED : CommonDefs.DEVICE_CONNECTION_STATUS_DISCONNECTED;
        post(() -> VideoService.notifyChangeDeviceConnectionStatusCallback(id, status, (Parcelable) copy, type));
    }

    /** Changes a public field of a device's configuration (as its installer would). */
    public static synchronized void setDeviceField(String id, String field, String value) {
        Object d = devices.get(id);
        if (d == null) throw new IllegalArgumentException("unknown device " + id);
        setField(d, field, value);
        configurationChanged(id);
    }

    /** A copy of a device's configuration as the server has it, or null. */
    public static synchronized Object device(String id) {
        Object d = devices.get(id);
        return d == null ? null : dup(d);
    }

    /** A controller's input event (CommonDefs.ControllerInputEvent ordinal). */
    public static synchronized void inputEvent(int event) {
        post(() -> VideoService.notifyInputEventCallback(event));
    }

    /** A neighbour's call changes state. */
    public static synchronized void neighbourCallStatus(String id, String callerName, String callerAddress, int status) {
        post(() -> VideoService.notifyChangeNeighbourCallStatusCallback(id, callerName, callerAddress, status));
    }

    /** The server asks its clients to restart in delay seconds. */
    public static synchronized void reboot(int delay) {
        post(() -> VideoService.rebootCallback(delay));
    }

    public static synchronized String sipPassword() {
        return sipPassword;
    }

    public static synchronized String systemPassword() {
        return systemPassword;
    }

    /** The push token the client gave when it registered. */
    public static synchronized String pushToken() {
        return pushToken;
    }

    /** "status|message|voicemail" as last set by the user, or null. */
    public static synchronized String availability(String id) {
        return availability.get(id);
    }

    // ---------------------------------------------------------------- client side (Engine)

    static synchronized boolean isAt(String ip, int p) {
        return running && address.getHostAddress().equals(ip) && port == p;
    }

    static synchronized int register(VideoService vs, String id, String token, String version) {
        if (!running) return -1;
        if (pings != null) pings.cancel(false);
        client = vs;
        clientId = id;
        Controller me = (Controller) devices.get(id);
        if (me == null) {
            me = new Controller(id);
            me.sipUri = sipUri(id);
            me.isConfigurationValid = 1;
            devices.put(id, me);
        }
        me.isConnected = 1;
        me.version = version == null ? "" : version;
        pushToken = token;
        final VideoService target = vs;
        pings = events.scheduleAtFixedRate(() -> {
            try {
                target.pingReceivedCallback();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, 1000, PING_PERIOD_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    static synchronized void unregister(VideoService vs) {
        if (vs == null || vs != client) return;
        if (pings != null) pings.cancel(false);
        Object me = devices.get(clientId);
        if (me instanceof Controller) ((Controller) me).isConnected = 0;
        pings = null;
        client = null;
        clientId = null;
    }

    static synchronized boolean isClient(VideoService vs) {
        return vs != null && vs == client;
    }

    /** 0 = in use, 1 = free, 2 = its flat's master controller is missing. */
    static synchronized int checkObjectId(String id) {
        if (id == null) return 2;
        if (devices.containsKey(id)) return 0;
        if (id.length() != 10 || !(devices.get(id.substring(0, 8) + "00") instanceof Controller)) return 2;
        return 1;
    }

    static synchronized int removeObjectId(String id) {
        if (!(devices.get(id) instanceof Controller)) return -1;
        devices.remove(id);
        avatars.remove(id);
        return 0;
    }

    /** Fills list with copies of the devices of that type (DeviceType ordinal; 0 = all). */
    static synchronized int listByType(int type, List<Object> list, String filterId) {
        Object f = filterId == null ? null : devices.get(filterId);
        Controller filter = f instanceof Controller ? (Controller) f : null;
        int n = 0;
        for (Map.Entry<String, Object> e : devices.entrySet()) {
            int t = typeOf(e.getKey());
            if (type != 0 && t != type) continue;
            if (filter != null && !visible(filter, e.getKey(), t)) continue;
            list.add(dup(e.getValue()));
            n++;
        }
        return n;
    }

    // A non-empty controllers/desktops/extradevices list of the asking controller limits what it sees.
    private static boolean visible(Controller filter, String id, int type) {
        List<String> only = type == 3 || type == 4 ? filter.controllers
                : type == 7 ? filter.desktops : type == 10 ? filter.extradevices : null;
        return only == null || only.isEmpty() || only.contains(id);
    }

    /** Copies a device's configuration into out, if id is a device of out's class. */
    static synchronized int getConfiguration(String id, Object out) {
        Object d = devices.get(id);
        if (d == null || d.getClass() != out.getClass()) return -1;
        copyFields(d, out);
        return 0;
    }

    static synchronized int setConfiguration(String id, Object in) {
        Object d = devices.get(id);
        if (d == null || d.getClass() != in.getClass()) return -1;
        copyFields(in, d);
        setField(d, "id", id);
        configurationChanged(id);
        return 0;
    }

    /** Functions of all power supplies: by controller (null = all), by ringbell, or only free ones. */
    static synchronized int functions(String controllerId, String ringbellId, boolean freeOnly, List<Object> out) {
        Object o = controllerId == null || controllerId.isEmpty() ? null : devices.get(controllerId);
        if (controllerId != null && !controllerId.isEmpty() && !(o instanceof Controller)) return -1;
        Controller c = (Controller) o;
        int n = 0;
        for (Object d : devices.values()) {
            if (!(d instanceof PowerSupply)) continue;
            for (PowerFunction f : ((PowerSupply) d).connectors) {
                if (c != null && !c.functions.isEmpty() && !c.functions.contains(f.id)) continue;
                if (ringbellId != null && !f.ringbellIds.contains(ringbellId)) continue;
                if (freeOnly && !f.ringbellIds.isEmpty()) continue;
                out.add(dup(f));
                n++;
            }
        }
        return n;
    }

    static synchronized int send(String from, String to, String type, String text) {
        if (!devices.containsKey(to)) return -1;
        mail(from, to, type, text);
        if (to.equals(clientId) && type.equals("text")) post(() -> VideoService.pushTextMessageCallback(from, text));
        return 0;
    }

    /** Activates the function at position on power supply to. */
    static synchronized int command(String from, String to, int position, String message) {
        Object d = devices.get(to);
        if (!(d instanceof PowerSupply)) return -1;
        for (PowerFunction f : ((PowerSupply) d).connectors) {
            if (f.position == position) {
                mail(from, to, "command", position + (message == null || message.isEmpty() ? "" : " " + message));
                return 0;
            }
        }
        return -1;
    }

    /** Records a request to the server itself (sos, alarm, output, error, ...). */
    static synchronized int request(String from, String type, String text) {
        mail(from, "server", type, text);
        return 0;
    }

    static synchronized int getMode(String mode) {
        return modes.getOrDefault(mode, 0);
    }

    static synchronized int setModeFromClient(String mode, boolean on) {
        setMode(mode, on);
        return 0;
    }

    static synchronized int setLanguageFromClient(String lang) {
        setLanguage(lang);
        return 0;
    }

    public static synchronized String time() {
        return time != null ? time : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static synchronized int setTime(String t) {
        time = t;
        return 0;
    }

    static synchronized String param(int type, int key) {
        return params.getOrDefault(type + "." + key, "");
    }

    static synchronized int setParam(int type, int key, String value) {
        params.put(type + "." + key, value);
        post(VideoService::notifyConfigurationChangeCallback);
        return 0;
    }

    /** A user sets its availability (1 = available, 2 = not); others are told through notifyChangeUserInfoCallback. */
    public static synchronized int setAvailability(String id, int status, String message, int voicemail) {
        availability.put(id, status + "|" + message + "|" + voicemail);
        if (!id.equals(clientId)) post(() -> VideoService.notifyChangeUserInfoCallback(id));
        return 0;
    }

    static synchronized int checkSystemPassword(String pw) {
        return systemPassword.equals(pw) ? 0 : -1;
    }

    static synchronized int changeSystemPassword(String oldPw, String newPw) {
        if (!systemPassword.equals(oldPw) || newPw == null || newPw.isEmpty()) return -1;
        systemPassword = newPw;
        return 0;
    }

    static synchronized long lastUpdateId() {
        return updates.size();
    }

    /** The user an update concerns, or "" when it does not concern the client's view (or is unknown). */
    static synchronized String objectIdForUpdate(long update) {
        if (update < 1 || update > updates.size()) return "";
        String id = updates.get((int) update - 1);
        return id.equals(clientId) ? "" : id;
    }

    static synchronized String sipNodeAddress(String id) {
        return devices.containsKey(id) ? address.getHostAddress() : "";
    }

    static synchronized int videoUris(String id, List<String> out) {
        List<String> uris = cameras.getOrDefault(id, Collections.emptyList());
        out.addAll(uris);
        return uris.size();
    }

    /** Full URL of a path on the server's HTTP (e.g. /avatars/<id>). */
    public static synchronized String url(String path) {
        return "http://" + address.getHostAddress() + (port == 80 ? "" : ":" + port) + path;
    }

    // ---------------------------------------------------------------- internals

    private static void configurationChanged(String id) {
        Object copy = dup(devices.get(id));
        int type = typeOf(id);
        post(() -> VideoService.notifyChangeDeviceConfigurationCallback(id, (Parcelable) copy, type));
    }

    private static void mail(String from, String to, String type, String text) {
        mailbox.add(new Mail(from, to, type, text));
    }

    // Callbacks go to the registered client from the server's own thread.
    private static void post(Runnable r) {
        if (client == null || events == null) return;
        events.execute(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private static synchronized byte[] resource(String path) {
        String[] p = path.split("/", 3);
        if (p.length < 3) return null;
        if (p[1].equals("avatars")) return avatars.get(p[2]);
        if (p[1].equals("blobs")) return blobs.get(p[2]);
        if (p[1].equals("shots") && devices.get(p[2]) instanceof Ringbell) return png(images.getOrDefault(p[2], 0x808080));
        return null;
    }

    private static int typeOf(String id) {
        Object d = devices.get(id);
        CommonDefs.DeviceType t = d instanceof Ringbell ? CommonDefs.DeviceType.DT_RINGBELL
                : d instanceof Desktop ? CommonDefs.DeviceType.DT_DESKTOP
                : d instanceof PowerSupply ? CommonDefs.DeviceType.DT_POWER_SUPPLY_UNIT
                : d instanceof ExtraDevice ? CommonDefs.DeviceType.DT_EXTRA_DEVICE
                : external.contains(id) ? CommonDefs.DeviceType.DT_CONTROLLER_EXTERNAL
                : CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL;
        return t.ordinal();
    }

    private static String sipUri(String id) {
        return "sip:" + id + "@" + address.getHostAddress();
    }

    private static InetAddress localAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() || ni.getName().startsWith("tun")) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) return a;
            }
        }
        throw new IOException("no non-loopback IPv4 address");
    }

    private static void load() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("vds.stub.data", "stubs/vds-server.properties")), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        devices.clear();
        external.clear();
        cameras.clear();
        images.clear();
        avatars.clear();
        blobs.clear();
        modes.clear();
        params.clear();
        availability.clear();
        updates.clear();
        mailbox.clear();
        time = null;
        name = p.getProperty("server.name", "VDS");
        sipPassword = p.getProperty("sip.password", "");
        systemPassword = p.getProperty("system.password", "");
        language = p.getProperty("language", "en");
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("mode.")) modes.put(k.substring(5), Integer.parseInt(p.getProperty(k).trim()));
        }
        Map<String, String> sorted = new TreeMap<>();
        for (String k : p.stringPropertyNames()) sorted.put(k, p.getProperty(k).trim());
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            String[] k = e.getKey().split("\\.", 3);
            if (k.length == 3 && k[0].equals("device") && k[2].equals("kind")) devices.put(k[1], create(k[1], e.getValue()));
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            String[] k = e.getKey().split("\\.", 3);
            if (k.length < 3 || !k[0].equals("device") || k[2].equals("kind")) continue;
            Object d = devices.get(k[1]);
            if (d == null) throw new IOException("device " + k[1] + " has no kind");
            String v = e.getValue();
            if (k[2].equals("camera")) {
                List<String> uris = new ArrayList<>();
                for (String u : v.split(",")) uris.add(u.trim().replace("{server}", address.getHostAddress()));
                cameras.put(k[1], uris);
            } else if (k[2].equals("image")) {
                images.put(k[1], Integer.parseInt(v, 16));
                if (d instanceof Controller) {
                    avatars.put(k[1], png(images.get(k[1])));
                    updates.add(k[1]);
                }
            } else if (k[2].startsWith("function.")) {
                String[] f = v.split(",", 3);
                PowerFunction pf = new PowerFunction(k[1], k[1] + "-" + k[2].substring(9), Integer.parseInt(k[2].substring(9)));
                pf.description = f[0].trim();
                pf.function = Integer.parseInt(f[1].trim());
                if (f.length > 2) pf.ringbellIds.addAll(Arrays.asList(f[2].trim().split("\\s+")));
                ((PowerSupply) d).connectors.add(pf);
            } else {
                setField(d, k[2], v);
            }
        }
    }

    private static Object create(String id, String kind) {
        Object d;
        switch (kind) {
            case "controller": d = new Controller(id); break;
            case "external": d = new Controller(id); external.add(id); break;
            case "ringbell": d = new Ringbell(id); break;
            case "powersupply": d = new PowerSupply(id); break;
            case "desktop": d = new Desktop(id); break;
            case "extra": d = new ExtraDevice(id); break;
            default: throw new IllegalArgumentException("unknown kind " + kind + " of " + id);
        }
        setField(d, "isConnected", 1);
        setField(d, "isConfigurationValid", 1);
        if (!(d instanceof PowerSupply)) setField(d, "sipUri", sipUri(id));
        return d;
    }

    // Sets a public field from a value or a text (int, String, or comma separated List<String>).
    private static void setField(Object o, String field, Object value) {
        try {
            Field f = o.getClass().getField(field);
            if (value instanceof String && f.getType() == int.class) value = Integer.parseInt((String) value);
            else if (value instanceof String && f.getType() == List.class) {
                List<String> l = new ArrayList<>();
                for (String s : ((String) value).split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
                value = l;
            }
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + field + " in " + o.getClass().getSimpleName(), e);
        }
    }

    // Copies every public field; lists, maps and bundles are copied, not shared.
    static <T> T copyFields(Object src, T dst) {
        try {
            for (Field f : src.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = f.get(src);
                if (v instanceof List) {
                    List<Object> l = new ArrayList<>();
                    for (Object o : (List<?>) v) l.add(o instanceof PowerFunction ? dup(o) : o);
                    v = l;
                } else if (v instanceof HashMap) {
                    v = new HashMap<>((HashMap<?, ?>) v);
                } else if (v instanceof Bundle) {
                    v = new Bundle((Bundle) v);
                }
                f.set(dst, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return dst;
    }

    static Object dup(Object o) {
        Object d = o instanceof Controller ? new Controller("") : o instanceof Ringbell ? new Ringbell("")
                : o instanceof PowerSupply ? new PowerSupply("") : o instanceof Desktop ? new Desktop("")
                : o instanceof ExtraDevice ? new ExtraDevice("") : new PowerFunction(null, null, 0);
        return copyFields(o, d);
    }

    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
