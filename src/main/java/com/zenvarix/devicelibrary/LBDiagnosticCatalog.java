package com.zenvarix.devicelibrary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Parses a text catalog of diagnostic definitions into a map keyed by numeric type, and renders
 * raw diagnostic bodies as JSON using that map.
 */
class LBDiagnosticCatalog {

    enum ArgInfoType {
        // argument types
        BOOL_TYPE,          // b
        UINT8_TYPE,         // u1
        UINT16_TYPE,        // u2
        UINT32_TYPE,        // u4
        FLOAT16_TYPE,       // f2
        FLOAT32_TYPE,       // f4
        FLOAT64_TYPE,       // f8
        TIME4_TYPE,         // t4
        TIME6_TYPE,         // t6
        DURATION4_TYPE,     // d4
        DURATION6_TYPE,     // d6
        BENCHMARK_TYPE,     // m
        STRING_TYPE,        // s0
        UTF8_TYPE           // s1
    }

    static class ArgInfo {
        String name;
        ArgInfoType type;
    }

    static class Info {
        int type;
        String typeName;
        List<ArgInfo> argsInfo;
    }

    Map<Integer, Info> infoByType = new HashMap<>();
    /**
     * Lazily created on first call to instance(); the check and assignment are not synchronized,
     * so concurrent first calls can each build and load a catalog.
     */
    static LBDiagnosticCatalog instance;

    /**
     * Singleton access
     * @return The LBDiagnosticsCatalog Instance
     */
    static LBDiagnosticCatalog instance() {
        if (instance == null) {
            instance = new LBDiagnosticCatalog();

            // The catalog is loaded once, when the instance is created; later calls reuse the map
            // built here.
            final String catalog = new LBResource().read("/res/raw/diagnostic_catalog.txt");

            instance.setCatalog(catalog);
        }

        return instance;
    }

    /**
     * Split String on commas after removing spaces,
     * but consider string between double-quote only a single part by replacing all comma inside with ';'
     */
    String[] splitIntoParts(String line) {
        // Requires a pair of double quotes in the line; with none, indexOf returns -1 and
        // substring throws, which the caller logs as a skipped line.
        int firstQuoteIndex = line.indexOf("\"");

        int secondQuoteIndex = line.indexOf("\"", firstQuoteIndex + "\"".length());

        String format = line.substring(firstQuoteIndex + "\"".length(), secondQuoteIndex);

        // Commas inside the quoted format become ';' so the split below keeps the whole format as
        // one part, e.g. "b, f2" becomes "b;f2" once spaces are removed.
        format = format.replace(",", ";");

        line = line.substring(0, firstQuoteIndex + "\"".length()) // include first " in substring
                + format
                + line.substring(secondQuoteIndex, line.length()); // finally append the second " to line

        // Spaces are removed after the format is rewritten, so they vanish inside the quotes as
        // well.
        line = line.replace(" ", "");

        return line.split(",");
    }
    /**
     * Strips everything up to and including the DIAGNOSTICS_ prefix and lowercases the rest
     */
    String parseName(String name) {
        final String prefix = "DIAGNOSTICS_";

        // If the prefix is absent, indexOf gives -1 and the substring starts at prefix length
        // minus one, leaving a trailing fragment of the name instead of failing.
        int prefixIndex = name.indexOf("DIAGNOSTICS_");

        name = name.substring(prefixIndex + prefix.length());

        name = name.toLowerCase();

        return name;
    }
    /**
     * Strips the enclosing double quotes from the format part
     * @param format the quoted list of argument types
     * @return the argument types between the quotes
     */
    String parseFormat(String format) {
        // Expects the part to begin with a quote; the search starts at 1 to skip that opening
        // quote. An empty pair "" yields an empty format.
        int closingQuoteIndex = format.indexOf("\"", 1);

        format = format.substring(1, closingQuoteIndex);

        return format;
    }

    /**
     * Cuts the part off at the first ')' and removes any '&' to leave just the name of the argument
     */
    String parseArgName(String name) {
        // Argument names may carry a ')' and anything after it, or '&' characters; both are
        // stripped so only the bare name remains.
        int parenthesisIndex = name.indexOf(")");

        if (parenthesisIndex >= 0) {
            name = name.substring(0, parenthesisIndex);
        }

        name = name.replace("&", "");

        return name;
    }

    /**
     * Maps the short codes in a format string to argument types; any other code throws, which
     * drops the whole catalog line.
     */
    ArgInfoType parseArgType(String type) throws Exception {
        if (type.equals("b")) {
            return ArgInfoType.BOOL_TYPE;
        } else if (type.equals("u1")) {
            return ArgInfoType.UINT8_TYPE;
        } else if (type.equals("u2")) {
            return ArgInfoType.UINT16_TYPE;
        } else if (type.equals("u4")) {
            return ArgInfoType.UINT32_TYPE;
        } else if (type.equals("f2")) {
            return ArgInfoType.FLOAT16_TYPE;
        } else if (type.equals("f4")) {
            return ArgInfoType.FLOAT32_TYPE;
        } else if (type.equals("f8")) {
            return ArgInfoType.FLOAT64_TYPE;
        } else if (type.equals("t4")) {
            return ArgInfoType.TIME4_TYPE;
        } else if (type.equals("t6")) {
            return ArgInfoType.TIME6_TYPE;
        } else if (type.equals("d4")) {
            return ArgInfoType.DURATION4_TYPE;
        } else if (type.equals("d6")) {
            return ArgInfoType.DURATION6_TYPE;
        } else if (type.equals("m")) {
            return ArgInfoType.BENCHMARK_TYPE;
        } else if (type.equals("s0")) {
            return ArgInfoType.STRING_TYPE;
        } else if (type.equals("s1")) {
            return ArgInfoType.UTF8_TYPE;
        } else {
            throw new Exception("UnexpectedDiagnosticArgType");
        }
    }

    // build catalog from string with one entry per line, either
    //   #define DIAGNOSTICS_<NAME> 0x<type in hex>
    // or
    //   DIAGNOSTICS_<NAME>, "<arg type>, <arg type>, ...", <arg name>, <arg name>, ...
    // with one arg name per arg type; lines that fail to parse are logged and skipped
    Map<Integer, Info> loadCatalogFromString(String text) {
        Map<Integer, Info> entries = new HashMap<Integer, Info>();

        Map<String, Integer> types = new HashMap<>();

        // Accepts both \n and \r\n line endings.
        final String[] lines = text.split("\\r?\\n");
        
        for (String line : lines) {
            try {
                if (line.length() > 0) {
                    if (line.contains("#define")) {
                        // Assumes single spaces between tokens; extra spaces shift the fields and
                        // the parse fails or reads the wrong token.
                        String[] tags = line.split(" "); // #define NAME TYPE ->  NAME TYPE

                        String name = parseName(tags[1]);

                        // The hex value must start with a two-character prefix such as 0x; e.g.
                        // "0x1A" gives 26.
                        int type = Integer.parseInt(tags[2].substring("0x".length()), 16);

                        types.put(name, type);
                    } else {
                        String[] tags = splitIntoParts(line);

                        String name = parseName(tags[0]);

                        // A #define for the name must appear earlier in the text than its format
                        // line, since names are resolved in one pass.
                        Integer definedType = types.get(name);

                        if (definedType == null) {
                            throw new Exception("UnexpectedDiagnosticName");
                        }

                        int type = definedType;
                        String format = parseFormat(tags[1]); // ex. '"b;f2"' to 'b;f2'

                        List<ArgInfo> argsInfo = new ArrayList<>();

                        if (format.length() > 0) {
                            int nameIndex = 2; // arg names follow the name and the format

                            String[] formatFields = format.split(";");

                            for (String formatField : formatFields) {
                                ArgInfo info = new ArgInfo();

                                // Each format field consumes the next name part; fewer names than
                                // fields throws an index error and the line is skipped.
                                info.name = parseArgName(tags[nameIndex++]);

                                info.type = parseArgType(formatField);

                                argsInfo.add(info);
                            }
                        }
                        
                        Info info = new Info();
                        
                        info.type = type;
                        info.typeName = name;
                        info.argsInfo = argsInfo;

                        // A later line with the same type replaces the earlier entry.
                        entries.put(info.type, info);
                    }
                }
            } catch (Exception exception) {
                // One bad line never aborts loading; its entry is simply missing, so decodeToJson
                // later throws for that type.
                Timber.e("unexpected exception while parsing device diagnostics catalog: %s", exception.getMessage());
            }
        }

        return entries;
    }

    void setCatalog(String text) {
        this.infoByType = loadCatalogFromString(text);
    }

    Info getInfo(int type) {
        return this.infoByType.get(type);
    }

    static class LBTimeIntervalUtilities {

        static String stringFromTimeInterval(double interval) {
            // format: yyyy-MM-dd HH:mm:ss.ffffff +00:00

            int decimal = (int)((interval - (long)interval) * 1e6);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 

            // The whole part is passed to Date as milliseconds, while the fraction is printed as
            // microseconds after it.
            return String.format(Locale.US, "%s.%06d +00:00", dateFormat.format(new Date((long)interval)), decimal);
        }

        static String stringFromDuration(double duration) {
            // ex: 00:35:16.689234

            int decimal = (int)((duration - (long)duration) * 1e6);
            int seconds = (int)(duration);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            // Hours wrap at 24, so durations of a day or longer lose whole days.
            hours = hours % 24;

            return String.format(Locale.US, "%02d:%02d:%02d.%06d", hours, minutes, seconds, decimal);
        }
    }

    String replace(String str, String target, String replacement) {
        return str.replace(target, replacement);
    }

    String toJsonString(String str) {
        // Runs before the quote and slash steps so only the backslashes already in the string are
        // doubled, not the ones those steps add.
        str = replace(str, "\\", "\\\\"); // backslash -> escaped backslash
        str = replace(str, "\"", "\\\""); // double quote -> escaped double quote
        str = replace(str, "/", "\\/"); // forward slash -> escaped forward slash
        str = replace(str, "\b", "\\b"); // backspace -> escaped backspace
        str = replace(str, "\f", "\\f"); // form feed (new page) -> escaped form feed
        str = replace(str, "\n", "\\n"); // line feed (new line) -> escaped line feed
        str = replace(str, "\r", "\\r"); // carriage return -> escaped carriage return
        str = replace(str, "\t", "\\t"); // horizontal tab -> escaped horizontal tab

        return String.format("\"%s\"", str);
    }

    /**
     * Transform raw bytes into JSON representation using loaded device catalog.
     * @param timestamp Timestamp of the diagnostic
     * @param revision Revision, added to the JSON when non-zero
     * @param type Diagnostic type to look up in the catalog
     * @param body Raw argument bytes of the diagnostic
     * @return Returns JSON representation. Throws if the type or an argument type is unknown.
     */
    String decodeToJson(long timestamp, int revision, int type, final byte[] body) throws Exception {
        final Info info = getInfo(type);

        if (info == null) {
            throw new Exception("UnexpectedDiagnosticType");
        }

        StringBuilder json = new StringBuilder();

        // The timestamp is formatted as a time value, not quoted via toJsonString.
        json.append(String.format("{\"_time\": \"%s\", \"_type\": \"%s\"", LBTimeIntervalUtilities.stringFromTimeInterval(timestamp), info.typeName));

        if (revision != 0) {
            json.append(String.format(Locale.US, ", \"_revision\": %d", revision));
        }

        LBPacket packet = new LBPacket(body);

        // Arguments are read from the packet in catalog order; the order and sizes in the catalog
        // must match the body layout exactly.
        for (LBDiagnosticCatalog.ArgInfo arg : info.argsInfo) {
            json.append(String.format(", \"%s\":", arg.name));

            switch (arg.type) {
                case BOOL_TYPE:
                    boolean flag = packet.getUInt8() != 0;
                    json.append(flag ? "true" : "false");
                    break;
                case UINT8_TYPE:
                    int uint8 = packet.getUInt8();
                    json.append(String.format(Locale.US, "%d", uint8));
                    break;
                case UINT16_TYPE:
                    int uint16 = packet.getUInt16();
                    json.append(String.format(Locale.US, "%d", uint16));
                    break;
                case UINT32_TYPE:
                    // Masked into a long, so values above 2^31-1 print unsigned.
                    long uint32 = packet.getUInt32() & 0xFFFFFFFFL;
                    json.append(String.format(Locale.US, "%d", uint32));
                    break;
                case FLOAT16_TYPE:
                    float float16 = packet.getFloat16();
                    json.append(String.format(Locale.US, "%f", float16));
                    break;
                case FLOAT32_TYPE:
                    float float32 = packet.getFloat32();
                    json.append(String.format(Locale.US, "%f", float32));
                    break;
                case FLOAT64_TYPE:
                    double float64 = packet.getFloat64();
                    json.append(String.format(Locale.US, "%f", float64));
                    break;
                case TIME4_TYPE:
                    // seconds, while the time interval is in milliseconds
                    long time4 = packet.getUInt32() & 0xFFFFFFFFL;
                    json.append(toJsonString(LBTimeIntervalUtilities.stringFromTimeInterval(time4 * 1000)));
                    break;
                case TIME6_TYPE:
                    long time6 = packet.getTimeInterval();
                    json.append(toJsonString(LBTimeIntervalUtilities.stringFromTimeInterval(time6)));
                    break;
                case DURATION4_TYPE:
                    long duration4 = packet.getUInt32() & 0xFFFFFFFFL;
                    json.append(toJsonString(LBTimeIntervalUtilities.stringFromDuration(duration4)));
                    break;
                case DURATION6_TYPE:
                    // milliseconds, while the duration is in seconds
                    long duration6 = packet.getTimeInterval();
                    json.append(toJsonString(LBTimeIntervalUtilities.stringFromDuration(duration6 / 1000.0)));
                    break;
                case BENCHMARK_TYPE:
                    // A benchmark argument takes five consecutive fields: three 32-bit counts and
                    // two 32-bit floats.
                    int callCount = packet.getUInt32();
                    int minTime = packet.getUInt32();
                    int maxTime = packet.getUInt32();
                    float totalTime = packet.getFloat32();
                    float squaredTime = packet.getFloat32();

                    if (callCount == 0) {
                        // avoid dividing by zero
                        json.append("{\"call_count\":0, \"min_time\":0, \"max_time\":0, \"mean\":0, \"standard_deviation\":0}");
                    } else {
                        float mean = totalTime / callCount;
                        float stdev = 0;
                        // Variance is E[x²] - mean²; rounding can make it slightly negative, so
                        // stdev stays 0 unless it is positive.
                        double variance = squaredTime / callCount - (double)(mean * mean);
                        if (variance > 0) {
                            stdev = (float)Math.sqrt(variance);
                        }
                        json.append(String.format(Locale.US, "{\"call_count\":%d, \"min_time\":%d, \"max_time\":%d, \"mean\":%f, \"standard_deviation\":%f}", callCount, minTime, maxTime, mean, stdev));
                    }
                    break;
                case STRING_TYPE:
                    String string = packet.getString();
                    json.append(toJsonString(string));
                    break;
                case UTF8_TYPE:
                    String utf8 = packet.getUTF8();
                    json.append(toJsonString(utf8));
                    break;
                default: throw new Exception("UnexpectedDiagnosticArgType");
            }
        }

        json.append("}");

        Timber.d("decodeToJSon %s", json);

        return json.toString();
    }
}
