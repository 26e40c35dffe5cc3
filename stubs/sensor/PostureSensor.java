// Sensor stand-in: the posture sensor itself. It holds the sensor's state (identity, owner,
// firmware and its flash, battery, settings, posture, activity log, diagnostics) and answers the
// packets and JSON commands the app sends over its radio (SensorRadio), computing every reply from
// the request and that state. Tests drive it like a person would: press its button, wear it, walk
// away with it, plug in its charger.
package sensor;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostureSensor {
    public static final UUID PRIMARY = uuid(0x0101);
    private static final int SECTOR = 4096;

    static UUID uuid(int id) {
        return UUID.fromString(String.format("af12%04x-31d4-48e8-a1f8-5c09c020ae42", id));
    }

    private final String name;
    private final SensorRadio radio;
    private String softId = UUID.randomUUID().toString().replace("-", "");
    private final byte[] hardwareId = {0x4c, 0x55, 0x4d, 0x4f, 0x00, 0x01, 0x02, 0x03};
    private String owner;
    private int baseRevision = 100000, pendingBaseRevision, pluginRevision = 102588;
    private final int capabilities = 0x1;                       // bit 0: over-the-air update
    private final Map<Integer, byte[]> flash = new HashMap<>(); // written sectors; absent = erased
    private final byte[][] metadata = new byte[2][];            // committed image of each type
    private final float volts = 3.85f;
    private boolean charging;
    private int communication;                                  // bit 0 upload, bit 1 plugin, bit 2 active
    private long clockOffsetMs, utcOffsetSecs;                  // set by the app: RTC and MIDNIGHT
    private final Map<String, String> settings = new HashMap<>();
    private int buzzes, sessionLeft;
    private final double forwardTolerance = 5, backwardTolerance = 5;   // degrees around upright
    private final TreeMap<Long, long[]> log = new TreeMap<>();  // 5-minute slot start -> {steps, good secs}
    private final Set<Long> acked = new HashSet<>();             // slots the phone has stored
    private final ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
    private int uploadPage;
    private byte[] pendingPage;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    /** Switches the sensor on near the phone: it starts advertising as {@code name}. */
    public PostureSensor(Context context, String name, String address) {
        this.name = name;
        radio = new SensorRadio(this, context, address, name);
        settings.put("CHTOG", "1");
    }

    public PostureSensor ownedBy(String email) { owner = email; return this; }

    /** A sensor still running older firmware revisions, as shipped. */
    public PostureSensor runningFirmware(int base, int plugin) { baseRevision = base; pluginRevision = plugin; return this; }

    // ---- what a person does with it -------------------------------------------------------------

    /**
     * The button press shows as a '*' in the advertised name; while connected, it takes the
     * present posture as the target one and reports that calibration.
     */
    public void pressButton() {
        if (radio.isConnected()) json("CALIB_START");
        else radio.advertise(name + "*");
    }

    public void leaveRange() { radio.inRange = false; radio.drop(8); }

    public void returnToRange() { radio.inRange = true; radio.advertise(name); radio.reconnectLater(); }

    /** The sensor reports posture changes live while the phone has it in the active state. */
    public void setPosture(String act, double angle) {
        if ((communication & 4) != 0) json("REC", "act1", act, "angle", angle);
    }

    /** Logs steps and good-posture seconds into the current 5-minute slot and uploads the log. */
    public void recordActivity(int steps, int goodSecs) { recordActivity(0, steps, goodSecs); }

    /** The same, worn {@code daysAgo} days back at this time of day: the log keeps it until uploaded. */
    public void recordActivity(int daysAgo, int steps, int goodSecs) {
        long slot = (now() / 1000 - daysAgo * 86400L) / 300 * 300;
        long[] totals = log.computeIfAbsent(slot, t -> new long[2]);
        totals[0] += steps;
        totals[1] += goodSecs;
        acked.remove(slot);
        uploadActivity();
    }

    public void plugCharger(boolean plugged) {
        charging = plugged;
        if (radio.isConnected()) packet(0x000b, property(7, null).array()); // pushed unasked
    }

    public void logReset(int reason) { logDiagnostic(0x0001, new Bytes().u32(reason)); }
    public void logBattery() { logDiagnostic(0x0002, new Bytes().f16(volts).u8(charging ? 1 : 0)); }
    public void logAssert(String file, int line) { logDiagnostic(0x0003, new Bytes().text(file).u16(line)); }

    /** Sends the logged diagnostics as one upload page; it is dropped once the phone acks it. */
    public void uploadDiagnostics() {
        if (pendingPage == null) {
            byte[] page = new Bytes().u8(4).u8(1).bytes(Arrays.copyOf(hardwareId, 6)).bytes(new byte[6])
                    .bytes(diagnostics.toByteArray()).array();
            pendingPage = new Bytes().u16(Bytes.crc16(page, 0, page.length)).bytes(page).array();
            uploadPage++;
            diagnostics.reset();
        }
        if ((communication & 1) == 0 || !radio.isConnected()) return;
        for (int offset = 0; offset < pendingPage.length; offset += 128) {
            byte[] part = Arrays.copyOfRange(pendingPage, offset, Math.min(pendingPage.length, offset + 128));
            packet(0x0004, new Bytes().u16(uploadPage).u16(pendingPage.length).u16(offset).bytes(part).array());
        }
    }

    // ---- what a test may look at ------------------------------------------------------------------

    public boolean isConnected() { return radio.isConnected(); }
    public String owner() { return owner; }
    public String softId() { return softId; }
    public int baseRevision() { return baseRevision; }
    public int pluginRevision() { return pluginRevision; }
    public int buzzes() { return buzzes; }
    public int feedbackSessionLeft() { return sessionLeft; }
    public String setting(String name) { return settings.get(name); }
    public int unackedActivitySlots() { return log.size() - acked.size(); }
    public boolean diagnosticsPending() { return pendingPage != null; }

    // ---- the radio's side -------------------------------------------------------------------------

    long now() { return System.currentTimeMillis() + clockOffsetMs; }

    void linkUp() {
        input.reset();
        communication = 0;
        if (pendingBaseRevision != 0) { baseRevision = pendingBaseRevision; pendingBaseRevision = 0; } // boots the new base
    }

    private void reboot() {
        radio.notify(SensorRadio.PING, new byte[] {3, (byte) 0x80, 1}); // goodbye, reason: restart
        radio.drop(0x13);
        radio.reconnectLater();
    }

    /** Bytes of one app-to-sensor transfer: a stream of ZO packets. */
    void received(byte[] data) {
        input.write(data, 0, data.length);
        byte[] b = input.toByteArray();
        int i = 0;
        while (b.length - i >= 8 && radio.isConnected()) {
            if (b[i] != 'Z' || b[i + 1] != 'O') { i++; continue; }
            int type = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff), length = ((b[i + 4] & 0xff) << 8) | (b[i + 5] & 0xff);
            if (b.length - i < length + 8) break;
            int crc = ((b[i + 6 + length] & 0xff) << 8) | (b[i + 7 + length] & 0xff);
            if (Bytes.crc16(b, i, length + 6) == crc) handle(type, ByteBuffer.wrap(b, i + 6, length).slice());
            i += length + 8;
        }
        input.reset();
        if (radio.isConnected()) input.write(b, i, b.length - i);
    }

    private void handle(int type, ByteBuffer p) {
        switch (type) {
            case 0x0001: getProperties(p); break;
            case 0x0002: setProperties(p); break;
            case 0x0003: p.position(5); softId = ascii(p, p.get() & 0xff); owner = null; reboot(); break; // mint
            case 0x0004: if ((p.getShort() & 0xffff) == uploadPage) pendingPage = null; break;         // upload ack
            case 0x0007: for (int a = p.getInt(), end = a + p.getInt(); a < end; a += SECTOR) flash.remove(a); break;
            case 0x0008: commit(p); break;
            case 0x000c: reboot(); break;
            case 0x000d: radio.drop(0x13); break;                                                     // goodbye
            case 0x8000: command(ascii(p, p.remaining()).trim()); break;
            default: break;                                                                           // e.g. 0x0006 indicator
        }
    }

    private void getProperties(ByteBuffer p) {
        Bytes reply = new Bytes();
        while (p.hasRemaining()) {
            int id = p.get() & 0xff;
            Bytes value = property(id, p);
            if (value != null) reply.bytes(value.array());
        }
        packet(0x0001, reply.array());
    }

    /** One property, id first, or null for ones this sensor does not have. */
    private Bytes property(int id, ByteBuffer request) {
        Bytes v = new Bytes().u8(id);
        switch (id) {
            case 1: return v.u16(1).u16(2).u32(baseRevision).u32(capabilities);
            case 2: return v.time6(now()).u8(clockOffsetMs != 0 ? 1 : 0);
            case 3: return v.u8(0);
            case 5: return v.bytes(hardwareId);
            case 6: return v.u8(communication);
            case 7: return v.f16(volts).u8(charging ? 1 : 0).u8(charging ? 1 : 0).f16(charging ? 0.05f : 0)
                    .f16(0.01f).f64(Math.max(0, Math.min(1, (volts - 3.6) / 0.5)));
            case 9:
                for (int type = 0; type < 2; type++) {
                    v.bytes(metadata[type] != null ? metadata[type] : new Bytes().u8(type).u32(-1).u32(-1).u32(-1).u32(-1).bytes(new byte[20]).array());
                }
                return v;
            case 10: {
                int address = request.getInt(), length = request.getInt(), count = request.getInt();
                v.u32(address).u32(length).u32(count);
                for (int i = 0; i < count; i++) v.u32(Bytes.crc16(sector(address + i * length), 0, length));
                return v;
            }
            case 11: return v.bytes(new byte[] {0, 40, 12, 20, 12, 20});
            case 14: case 15: return v.u8(0);
            case 16: return v.bytes(Arrays.copyOf(softId.getBytes(StandardCharsets.US_ASCII), 32));
            case 30: return v.u32(request.getInt());
            default: return null;
        }
    }

    private void setProperties(ByteBuffer p) {
        while (p.hasRemaining()) {
            int id = p.get() & 0xff;
            if (id == 6) {
                int flags = p.get();
                if ((flags & ~communication & 4) != 0) {          // live streaming starts: tolerances first
                    json("SBF_GET", "val", forwardTolerance);
                    json("SBB_GET", "val", backwardTolerance);
                }
                communication = flags;
            } else if (id == 2) clockOffsetMs = (p.getInt() & 0xffffffffL) * 1000 + (p.getShort() & 0xffff) / 64 - System.currentTimeMillis();
            else return;
        }
        uploadActivity();
    }

    private byte[] sector(int address) {
        byte[] s = flash.get(address);
        if (s != null) return s;
        byte[] erased = new byte[SECTOR];
        Arrays.fill(erased, (byte) 0xff);
        return erased;
    }

    /** A 256-byte update block: flash only clears bits, so it lands on erased sectors intact. */
    void writeFlash(int address, byte[] data) {
        int base = address & -SECTOR;
        byte[] s = flash.computeIfAbsent(base, this::sector);
        for (int i = 0; i < data.length; i++) s[address - base + i] &= data[i];
    }

    private void commit(ByteBuffer p) {
        for (int n = p.get(); n > 0; n--) {
            byte[] entry = new byte[37];
            p.get(entry);
            int version = ByteBuffer.wrap(entry, 1, 4).getInt(), revision = ByteBuffer.wrap(entry, 5, 4).getInt();
            if (version > 2) p.position(p.position() + 40);
            metadata[entry[0]] = entry;
            if (entry[0] == 0) pendingBaseRevision = revision; else pluginRevision = revision;
        }
    }

    // ---- JSON commands ------------------------------------------------------------------------------

    private void command(String text) {
        String cmd;
        try {
            cmd = new JSONObject(text).getString("CMD");
        } catch (JSONException e) {
            return;
        }
        int colon = cmd.indexOf(':');
        String name = colon < 0 ? cmd : cmd.substring(0, colon), arg = colon < 0 ? null : cmd.substring(colon + 1);
        switch (name) {
            case "REVISION": json("REVISION", "val", Integer.toString(pluginRevision)); break;
            case "OWNER_GET": json("OWNER_GET", "str", owner == null ? "" : owner); break;
            case "ECHO": json("ECHO", "str", arg); break;
            case "OWN": {
                String email = arg.substring(0, arg.indexOf(','));
                boolean ok = owner == null || owner.equals(email);
                if (ok) owner = email;
                json(ok ? "OWN_OK" : "OWN_NOTOK");
                break;
            }
            case "BUZZ": case "BUZZSTR": buzzes++; break;
            case "AL_LEN": case "ALERTLEN": settings.put("ALERTLEN", arg); break;
            case "AL_LEN_GET": json("AL_LEN_GET", "val", Long.parseLong(settings.getOrDefault("ALERTLEN", "0"))); break;
            case "CHTOG":
                if (arg == null) json("CHTOG", "val", Long.parseLong(settings.get("CHTOG")));
                else settings.put("CHTOG", arg);
                break;
            case "BSE_START": sessionLeft = Integer.parseInt(arg != null ? arg : settings.getOrDefault("BSE_SET", "0"));
                json("BSE_START", "val", sessionLeft); break;
            case "BSE_KILL": sessionLeft = 0; break;
            case "BSE_GET": json("BSE_GET", "val", Long.parseLong(settings.getOrDefault("BSE_SET", "0")), "left", sessionLeft); break;
            case "MIDNIGHT":   // local midnight as UTC seconds tells the sensor its time zone
                utcOffsetSecs = Math.floorMod(-Long.parseLong(arg), 86400);
                if (utcOffsetSecs > 14 * 3600) utcOffsetSecs -= 86400;
                settings.put(name, arg);
                break;
            case "GET_LIVE": {
                long nowSecs = now() / 1000, hour = nowSecs / 3600 * 3600;
                long midnight = Math.floorDiv(nowSecs + utcOffsetSecs, 86400) * 86400 - utcOffsetSecs;
                long steps = total(0, midnight, nowSecs), good = total(1, midnight, nowSecs);
                json("STEPS", "val", steps, "DIST", steps * 7 / 10);
                json("STEPSH", "val", total(0, midnight, hour));
                json("CALS", "val", steps / 20);
                json("TGOOD", "val", good, "HOURS", good / 3600, "SECS", total(1, hour, nowSecs));
                break;
            }
            case "ACT": acked.add(Long.parseLong(arg)); break;   // the phone stored that slot
            default: settings.put(name, arg == null ? "" : arg); break;     // USER_*, BPSM, BSE_SET, ...
        }
    }

    /** Activity pages (CACT), one per unacknowledged slot, sent while uploads are enabled. */
    private void uploadActivity() {
        if ((communication & 1) == 0 || !radio.isConnected()) return;
        int pagesLeft = unackedActivitySlots();
        for (Map.Entry<Long, long[]> slot : log.entrySet()) {
            if (acked.contains(slot.getKey())) continue;
            long t = slot.getKey(), good = slot.getValue()[1];
            String v = t + "|" + (t + utcOffsetSecs) + "|300|" + pagesLeft-- + "#C_STEPS|" + slot.getValue()[0]
                    + ";C_BGSEC|" + good + ";SG|" + good * 100 / 300 + ";@";   // a lone "@" closes the slot
            json("CACT", "v", v);
        }
    }

    private long total(int field, long fromSecs, long toSecs) {
        long sum = 0;
        for (long[] slot : log.subMap(fromSecs, true, toSecs, true).values()) sum += slot[field];
        return sum;
    }

    private void logDiagnostic(int type, Bytes args) {
        byte[] a = args.array();
        byte[] entry = new Bytes().time6(now()).u8(4 + 3 + a.length).u8(4).u32(baseRevision).u16(type).bytes(a).array();
        diagnostics.write(entry, 0, entry.length);
    }

    private void json(String type, Object... fields) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        packet(0x8000, new Bytes().text(o.toString()).array());
    }

    private void packet(int type, byte[] payload) { radio.send(Bytes.frame(type, payload)); }

    private static String ascii(ByteBuffer p, int length) {
        byte[] b = new byte[length];
        p.get(b);
        return new String(b, StandardCharsets.US_ASCII).replace("\0", "");
    }
}
