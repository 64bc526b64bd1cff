/*
 * Exposes a USB serial adapter to the page's JavaScript. list reports driver-backed devices as a
 * JSON array. open picks one device and either connects at once or posts a permission poller.
 * connect opens the driver's first port at 115200 8N1, starts a SerialIoManager and registers a
 * detach receiver; write then pushes base64-decoded bytes through that manager, and close removes
 * the receivers, flags the session closed, logs the link duration and closes the port. Link state
 * (port, ioManager, byte counters, deviceId, receivers) is read and changed from several threads,
 * so the methods that touch it are synchronized on the bridge. formatError and the regex helpers
 * strip addresses, paths and long hex runs from exception text before it is logged.
 */
package app.bridge;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebView;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import kz.quanolia.configurator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.crash.AppLog;
import app.export.ReportExporter;
import app.flag.Toggle;
import app.state.SerialIoManager;
import relay.FrameProcessor;

/**
 * Мост к физическому USB-CDC адаптеру через usb-serial-for-android.
 */
public final class UsbSerialBridge {

    public final MainActivity activity;
    public final UsbManager usbManager;
    public final UsbSerialProber prober;
    /**
     * Settles page callbacks by id with an ok or error result; every branch of open and connect
     * that does not hand off to the permission poller settles its callback exactly once.
     */
    public final JsBridge jsReply;

    public UsbSerialBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.jsReply = new JsBridge(webView);
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // Maps the vendor/product pair also checked by isTargetDevice to the CDC-ACM driver; list,
        // open and connect fall back to the default prober for any other device.
        ProbeTable probeTable = new ProbeTable();
        probeTable.addProduct(0x0483, 0x572B, CdcAcmSerialDriver.class);

        this.prober = new UsbSerialProber(probeTable);
    }

    /**
     * Stops only at whitespace, quotes and angle brackets, so trailing punctuation stays inside
     * the match; redact kind 1 splits it off again with TRAILING_PUNCT_PATTERN.
     */
    public static final java.util.regex.Pattern URL_PATTERN =
            java.util.regex.Pattern.compile(
                    "(?i)(?:https?|wss?)://[^\\s\"'<>]+");

    /**
     * After the URI itself it may also take up to six space-separated words ending in a short
     * extension that starts with a letter, so a file name containing spaces is hidden as a whole.
     */
    public static final java.util.regex.Pattern FILE_URI_PATTERN =
            java.util.regex.Pattern.compile(
                    "(?i)(?:file|content|blob)://\\S*(?:(?:[ \\t][^\\s/\\\\:\"']+){0,6}?"
                            + "\\.\\p{L}[\\p{L}\\p{N}]{0,7})?");

    /**
     * Group 1 captures the preceding boundary character (empty at the start of the text) so kind 3
     * can put it back; the lookahead rejects a seventh octet or letters glued to the end.
     */
    public static final java.util.regex.Pattern MAC_PATTERN =
            java.util.regex.Pattern.compile(
                    "(^|[^0-9A-Za-z])[0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5}(?![0-9A-Za-z])");

    /**
     * Group 1 is the preceding character and group 2 the dotted quad; a dot is excluded on both
     * sides, so in 1.2.3.4.5 no four-number slice matches.
     */
    public static final java.util.regex.Pattern IPV4_PATTERN =
            java.util.regex.Pattern.compile(
                    "(^|[^0-9A-Za-z.])(\\d{1,3}(?:\\.\\d{1,3}){3})(?![\\d.])");

    /**
     * At least three colons are required, so a clock time such as 12:30:45, which has only two, is
     * left alone.
     */
    public static final java.util.regex.Pattern IPV6_PATTERN =
            java.util.regex.Pattern.compile(
                    "(^|[^0-9A-Za-z:])((?:[0-9A-Fa-f]{0,4}:){3,7}[0-9A-Fa-f]{0,4})"
                            + "(?![0-9A-Za-z:])");

    /**
     * A drive root or UNC prefix, then any number of directory segments, where a segment may hold
     * up to six space-separated words as long as a slash follows, then an optional final name;
     * group 1 is the boundary character.
     */
    public static final java.util.regex.Pattern WINDOWS_PATH_PATTERN =
            java.util.regex.Pattern.compile(
                    "(^|[^\\p{L}\\p{N}._@-])(?:[A-Za-z]:[\\\\/]+|\\\\\\\\)"
                            + "(?:[^\\s/\\\\:\"']+(?:[ \\t][^\\s/\\\\:\"']+){0,6}?"
                            + "(?=[/\\\\])[\\\\/]+)*"
                            + "(?:[^\\s/\\\\:\"']+)?"
                            + "(?:(?:[ \\t][^\\s/\\\\:\"']+){0,6}?"
                            + "\\.\\p{L}[\\p{L}\\p{N}]{0,7})?");

    /**
     * Needs at least one directory segment followed by a further named segment, so /a/b matches
     * but a lone /name does not; group 1 is the boundary character.
     */
    public static final java.util.regex.Pattern UNIX_PATH_PATTERN =
            java.util.regex.Pattern.compile(
                    "(^|[^\\p{L}\\p{N}._@-])"
                            + "(?:/[^\\s/\\\\:\"']+(?:[ \\t][^\\s/\\\\:\"']+){0,6}?"
                            + "(?=[/\\\\]))+/[^\\s/\\\\:\"']+(?:(?:[ \\t][^\\s/\\\\:\"']+){0,6}?"
                            + "\\.\\p{L}[\\p{L}\\p{N}]{0,7})?");

    /**
     * Only whole-word runs of 16 or more hex digits; shorter ones such as colour codes are kept.
     */
    public static final java.util.regex.Pattern HEX_PATTERN =
            java.util.regex.Pattern.compile("\\b[0-9a-fA-F]{16,}\\b");

    public static final java.util.regex.Pattern TRAILING_PUNCT_PATTERN =
            java.util.regex.Pattern.compile("[.,;:!?)»]+$");

    /**
     * Group 1 is the authority (userinfo, host, port) and group 2 the path; both stop before any
     * query or fragment, which is therefore dropped from the shortened form.
     */
    public static final java.util.regex.Pattern URL_PARTS_PATTERN =
            java.util.regex.Pattern.compile("(?i)(?:https?|wss?)://([^/?#]*)([^?#]*)");

    /**
     * Applied with lookingAt to the text right after an IPv4 match, to recognise an address:port
     * pair.
     */
    public static final java.util.regex.Pattern PORT_PATTERN =
            java.util.regex.Pattern.compile(":\\d{1,5}(?!\\d)");

    public static final java.util.regex.Pattern TRAILING_PORT_PATTERN =
            java.util.regex.Pattern.compile(":\\d+$");

    /**
     * Paths starting with /dev/ or \\.\ survive kind 6 redaction, so /dev/ttyUSB0 stays readable
     * in the log.
     */
    public static final java.util.regex.Pattern DEVICE_PATH_PATTERN =
            java.util.regex.Pattern.compile("^(?:/dev/|\\\\\\\\\\.\\\\)");

    /**
     * Only URLs whose host, lower-cased and without a port, equals one of these entries keep a
     * shortened form; any other host becomes <адрес>.
     */
    public static final String[] LOCAL_HOSTS = {
            "cfg.example",
            "appassets.androidplatform.net",
            "localhost",
            "127.0.0.1",
    };

    // Заменяет найденные шаблоном адреса, пути и hex-строки заглушками; kind выбирает правило замены.
    public static String redact(String message, java.util.regex.Pattern pattern, int kind) {
        java.util.regex.Matcher matcher = pattern.matcher(message);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            switch (kind) {
                case 1: {
                    String matched = matcher.group();
                    java.util.regex.Matcher tail =
                            TRAILING_PUNCT_PATTERN.matcher(matched);
                    String punct = tail.find() ? tail.group() : "";
                    String url = matched.substring(0, matched.length() - punct.length());
                    java.util.regex.Matcher parts = URL_PARTS_PATTERN.matcher(url);
                    if (!parts.find()) {
                        replacement = "<адрес>" + punct;
                        break;
                    }
                    String host = parts.group(1);
                    // Drops userinfo: for user:pw@Host:8080 the host becomes Host:8080.
                    int userInfoEnd = host.lastIndexOf('@');
                    if (userInfoEnd >= 0) {
                        host = host.substring(userInfoEnd + 1);
                    }
                    // hostName is used only for the comparison; the replacement keeps host with
                    // its original case and port.
                    String hostName = TRAILING_PORT_PATTERN.matcher(
                            host.toLowerCase()).replaceAll("");
                    boolean isLocalHost = false;
                    for (String local : LOCAL_HOSTS) {
                        if (local.equals(hostName)) {
                            isLocalHost = true;
                        }
                    }
                    if (host.isEmpty() || !isLocalHost) {
                        replacement = "<адрес>" + punct;
                        break;
                    }
                    // Counts non-empty path segments: localhost/a/b/c.html becomes
                    // localhost/…/c.html, localhost/a stays localhost/a, and an empty path leaves
                    // just localhost.
                    String[] segments = parts.group(2).split("/");
                    int depth = 0;
                    String last = "";
                    for (String segment : segments) {
                        if (!segment.isEmpty()) {
                            depth++;
                            last = segment;
                        }
                    }
                    if (depth == 0) {
                        replacement = host + punct;
                        break;
                    }
                    replacement = host + (depth > 1 ? "/…/" : "/") + last + punct;
                    break;
                }
                case 2:
                    replacement = "<адрес>";
                    break;
                case 3:
                case 5:
                    replacement = matcher.group(1) + "<адрес>";
                    break;
                case 4: {
                    String prev = matcher.group(1);
                    String dotted = matcher.group(2);
                    // The text after the match, used to check for a following :port.
                    String rest = message.substring(matcher.end());
                    // Скрываются только адреса, похожие на сетевые; прочие четвёрки чисел остаются.
                    boolean keep = true;
                    String[] octets = dotted.split("\\.");
                    if (octets.length == 4) {
                        int[] values = new int[4];
                        boolean ok = true;
                        for (int i = 0; i < 4; i++) {
                            try {
                                values[i] = Integer.parseInt(octets[i]);
                                if (values[i] > 255) {
                                    ok = false;
                                }
                            } catch (NumberFormatException e) {
                                ok = false;
                            }
                        }
                        if (ok && values[0] != 127) {
                            boolean inRange = (("/".equals(prev)
                                            || "@".equals(prev)
                                            || PORT_PATTERN.matcher(rest).lookingAt())
                                    || values[0] == 10
                                    || (values[0] == 192 && values[1] == 168)
                                    || (values[0] == 172 && values[1] >= 16 && values[1] <= 31)
                                    || (values[0] == 169 && values[1] == 254));
                            keep = !inRange;
                        }
                    }
                    replacement = prev + (keep ? matcher.group(2) : "<адрес>");
                    break;
                }
                case 6: {
                    // Strips the boundary character in group 1, so the device-path test is
                    // anchored at the path's own first character.
                    String rest = matcher.group().substring(matcher.group(1).length());
                    replacement = DEVICE_PATH_PATTERN.matcher(rest).find()
                            ? matcher.group()
                            : matcher.group(1) + "<путь>";
                    break;
                }
                default:
                    // A 32-digit hex run becomes hex:32.
                    replacement = "hex:" + matcher.group().length();
                    break;
            }
            // Quoting stops a $ or backslash inside the replacement, for example one taken from a
            // URL's last segment, from being read as a group reference.
            matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match; text between matches was already copied unchanged
        // by appendReplacement.
        matcher.appendTail(out);
        return out.toString();
    }

    public static String formatError(Throwable e) {
        // Line breaks and tabs are collapsed first so the entry stays on one log line and the
        // patterns, which stop at whitespace, see a single line.
        String message = errorMessage(e)
                .replaceAll("[\\r\\n\\t]+", " ");
        message = redact(message, URL_PATTERN, 1);
        // File URIs are replaced before the path patterns run, so their path part is not redacted
        // a second time under kind 6.
        message = redact(message, FILE_URI_PATTERN, 2);
        message = redact(message, MAC_PATTERN, 3);
        message = redact(message, IPV4_PATTERN, 4);
        message = redact(message, IPV6_PATTERN, 5);
        message = redact(message, WINDOWS_PATH_PATTERN, 6);
        message = redact(message, UNIX_PATH_PATTERN, 6);
        // Hex runs are handled last and see the text after all other replacements.
        message = redact(message, HEX_PATTERN, 7);
        return "err=" + e.getClass().getSimpleName() + " msg=" + quoteForLog(message);
    }

    /**
     * Null or empty gives —, a value without spaces is returned bare, otherwise double quotes
     * inside become single quotes and the whole is quoted: a b"c becomes "a b'c".
     */
    public static String quoteForLog(String value) {
        String text = value == null ? "" : value.replace('\n', ' ').replace('"', '\'');
        if (text.isEmpty()) return "—";
        if (text.indexOf(' ') < 0) return text;
        return "\"" + text + "\"";
    }

    /**
     * Falls back to the class's simple name when the message is null or empty, so the page and the
     * log never get a blank reason.
     */
    public static String errorMessage(Throwable e) {
        String msg = e.getMessage();
        return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
    }

    public static boolean isTargetDevice(UsbDevice device) {
        return device.getVendorId() == 0x0483 && device.getProductId() == 0x572B;
    }

    /**
     * Falls back to the product name, then to a hex vendor:product label in the form USB
     * 0001:0002.
     */
    public static String deviceLabel(UsbDevice device) {
        if (isTargetDevice(device)) return "Адаптер U1";
        String name = device.getProductName();
        if (name == null || name.isEmpty()) {
            name = String.format("USB %04X:%04X", device.getVendorId(), device.getProductId());
        }
        return name;
    }

    /**
     * Оставляет от строки только латинские буквы и цифры и показывает не больше четырёх последних.
     */
    public static String maskSerial(String value) {
        // For example AB-12 34:56 becomes AB123456 and then …3456; four or fewer characters are
        // returned whole.
        String raw = value == null ? "" : value;
        String clean = raw.replaceAll("[^0-9A-Za-z]", "");
        return clean.length() <= 4 ? clean : "…" + clean.substring(clean.length() - 4);
    }

    @android.webkit.JavascriptInterface
    public String list() {
        // Every attached device is counted as seen, but only those a driver claims are listed; the
        // id is the platform device id as a string, the value open later compares against.
        java.util.HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        JSONArray listed = new JSONArray();
        int total = 0;
        for (UsbDevice dev : devices.values()) {
            total++;
            UsbSerialDriver drv = prober.probeDevice(dev);
            if (drv == null) drv = UsbSerialProber.getDefaultProber().probeDevice(dev);
            if (drv == null) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("id", String.valueOf(dev.getDeviceId()));
                item.put("label", deviceLabel(dev));
            } catch (Exception ignored) {
                continue;
            }
            listed.put(item);
        }
        AppLog.info("link.list", "via=usb found=" + listed.length() + " seen=" + total);
        return listed.toString();
    }

    public UsbSerialPort port;
    public SerialIoManager ioManager;
    public UsbPermissionReceiver permissionReceiver;
    public volatile boolean permissionPending;
    public UsbDetachReceiver detachReceiver;
    public volatile FrameProcessor session;
    public int deviceId = -1;

    /**
     * A RuntimeException from hasPermission is logged with the caller's tag and prefix and
     * reported as no permission instead of being rethrown.
     */
    public static Toggle checkPermission(UsbManager usbManager, UsbDevice device,
                                                  String tag, String prefix) {
        try {
            return new Toggle(usbManager.hasPermission(device));
        } catch (RuntimeException e) {
            AppLog.warn(tag, prefix + "outcome=has-failed " + formatError(e));
            return new Toggle(false);
        }
    }

    @android.webkit.JavascriptInterface
    public void open(int callbackId, String id) {
        try {
            // With an empty id a device is picked only when exactly one driver-backed device is
            // attached, so two adapters give not-found and the page must name one; with an id the
            // first device whose id string matches is taken.
            java.util.HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            UsbDevice target = null;
            int found = 0;
            for (UsbDevice dev : devices.values()) {
                UsbSerialDriver drv = prober.probeDevice(dev);
                if (drv == null) drv = UsbSerialProber.getDefaultProber().probeDevice(dev);
                if (drv == null) continue;
                if (id == null || id.isEmpty()) {
                    found++;
                    target = dev;
                } else if (String.valueOf(dev.getDeviceId()).equals(id)) {
                    target = dev;
                    found = 1;
                    break;
                }
            }
            if (found != 1) {
                target = null;
            }
            if (target == null) {
                AppLog.warn("link.up",
                        "via=usb outcome=not-found want=" + (id == null || id.isEmpty() ? "any" : "named"));
                jsReply.settle(callbackId, JsBridge.errorResult(id == null || id.isEmpty()
                        ? "адаптер не найден — проверьте кабель и переходник OTG"
                        : "выбранный адаптер не найден — подключите его заново"));
                return;
            }
            // With permission already granted, connect runs on the calling thread and settles the
            // callback itself.
            if (usbManager.hasPermission(target)) {
                connect(target, callbackId);
                return;
            }
            // Only one permission request runs at a time: a second open while a receiver is
            // registered or a poll is pending is answered with a wait error and is not queued.
            if (permissionReceiver != null || permissionPending) {
                AppLog.info("link.perm", "via=usb outcome=pending");
                jsReply.settle(callbackId, JsBridge.errorResult("ждём разрешения доступа к адаптеру"));
                return;
            }
            // The flag is set before posting so a concurrent open sees it; the poller runs on the
            // main looper with a deadline 8000 ms after now on elapsedRealtime and is given the
            // callback id.
            permissionPending = true;
            long deadline = SystemClock.elapsedRealtime() + 8000;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new UsbPermissionPoller(this, target, callbackId, deadline, mainHandler));
        } catch (Exception e) {
            AppLog.warn("link.up", "via=usb outcome=exception " + formatError(e));
            jsReply.settle(callbackId, JsBridge.errorResult(errorMessage(e)));
        }
    }

    public final synchronized void connect(UsbDevice device, int callbackId) {
        long start = SystemClock.elapsedRealtime();
        try {
            // Any earlier link is logged as closed by reopen and its port closed before probing,
            // so a failed connect never leaves the old link open.
            logLinkDown("reopen", "");
            closePort();
            UsbSerialDriver drv = prober.probeDevice(device);
            if (drv == null) drv = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (drv == null) {
                AppLog.warn("link.up", "via=usb outcome=no-driver own=" + yesNo(isTargetDevice(device)));
                jsReply.settle(callbackId, JsBridge.errorResult("это устройство не умеет работать портом"));
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                AppLog.warn("link.up", "via=usb outcome=busy own=" + yesNo(isTargetDevice(device))
                        + " ms=" + (SystemClock.elapsedRealtime() - start));
                jsReply.settle(callbackId, JsBridge.errorResult("устройство занято другой программой или отключилось"));
                return;
            }
            UsbSerialPort serialPort = drv.getPorts().get(0);
            serialPort.open(connection);
            // Fixed at 115200 baud, 8 data bits, 1 stop bit and no parity; a failure to set DTR
            // does not abort the connect.
            serialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            try {
                serialPort.setDTR(true);
            } catch (Exception ignored) {
            }
            // The manager is prepared first; the old session is stopped and the timer and counters
            // reset before start, and port and ioManager are published only after start returns.
            SerialIoManager manager = new SerialIoManager(serialPort, new UsbLinkHolder(this));
            manager.prepare();
            FrameProcessor previous = this.session;
            if (previous != null) previous.stop();
            linkStartMillis = SystemClock.elapsedRealtime();
            rxBytes = 0;
            txBytes = 0;
            manager.start();
            this.port = serialPort;
            this.ioManager = manager;
            registerDetach(device);
            AppLog.info("link.up", "via=usb outcome=ok own=" + yesNo(isTargetDevice(device))
                    + " ms=" + (SystemClock.elapsedRealtime() - start));
            jsReply.settle(callbackId, JsBridge.okResult(deviceLabel(device)));
        } catch (Exception e) {
            // The log gets the redacted formatError text while the page gets the plain
            // errorMessage.
            AppLog.warn("link.up", "via=usb outcome=exception own=" + yesNo(isTargetDevice(device))
                    + " ms=" + (SystemClock.elapsedRealtime() - start) + " " + formatError(e));
            closePort();
            jsReply.settle(callbackId, JsBridge.errorResult(errorMessage(e)));
        }
    }

    public static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Stops the I/O manager before closing the port and swallows errors from either, so both
     * fields end up null.
     */
    public final synchronized void closePort() {
        if (ioManager != null) {
            try {
                ioManager.stop();
            } catch (Exception ignored) {
            }
            ioManager = null;
        }
        if (port != null) {
            try {
                port.close();
            } catch (Exception ignored) {
            }
            port = null;
        }
    }

    /**
     * Zero means no link is being timed; rxBytes and txBytes hold the totals of the current link
     * and are reported and reset by logLinkDown.
     */
    public long linkStartMillis;
    public long rxBytes;
    public long txBytes;

    /**
     * Logs at most once per link: the first call after connect clears linkStartMillis, so a later
     * close or reopen logs nothing until the next connect sets it again.
     */
    public final synchronized void logLinkDown(String reason, String extra) {
        if (linkStartMillis == 0) return;
        long ms = SystemClock.elapsedRealtime() - linkStartMillis;
        linkStartMillis = 0;
        AppLog.info("link.down", "via=usb by=" + reason + " ms=" + ms
                + " rx=" + rxBytes + " tx=" + txBytes + (extra.isEmpty() ? "" : " " + extra));
        rxBytes = 0;
        txBytes = 0;
    }

    public final synchronized boolean isOpen() {
        return port != null;
    }

    @android.webkit.JavascriptInterface
    public synchronized boolean write(String base64) {
        SerialIoManager current = ioManager;
        if (current == null) return false;
        try {
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            current.write(data);
            txBytes += data.length;
            return true;
        } catch (Exception e) {
            AppLog.warn("link.write_fail", "via=usb " + formatError(e));
            return false;
        }
    }

    /**
     * deviceId is reset to -1 even when no receiver is registered.
     */
    public final synchronized void unregisterDetach() {
        this.deviceId = -1;
        UsbDetachReceiver receiver = this.detachReceiver;
        if (receiver == null) return;
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        this.detachReceiver = null;
    }

    /**
     * Removes any earlier receiver first, so only one detach receiver is registered at a time, and
     * records the id of the device whose detach it should handle.
     */
    public final synchronized void registerDetach(UsbDevice device) {
        unregisterDetach();
        this.deviceId = device.getDeviceId();
        this.detachReceiver = new UsbDetachReceiver(this);
        ReportExporter.registerReceiverCompat(
                activity,
                this.detachReceiver,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    @android.webkit.JavascriptInterface
    public synchronized void close() {
        UsbPermissionReceiver receiver = this.permissionReceiver;
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            this.permissionReceiver = null;
        }
        unregisterDetach();
        FrameProcessor current = this.session;
        if (current != null) current.closed = true;
        logLinkDown("app", "");
        closePort();
    }

}
