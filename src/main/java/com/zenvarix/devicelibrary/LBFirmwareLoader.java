/*
 * Turns Intel-HEX style firmware text into one contiguous byte image on an LBFirmware, then checks
 * that the image fits the firmware's program window. firmwareInfoFor fills in the fixed EEPROM and
 * program regions and the file path for a firmware type. load(firmware) reads that path through
 * Resource and passes the text to read. load(firmware, bytes) takes the same format, but with
 * lines separated by a backslash-n pair. Both parsers give each record line to a fresh HexScanner
 * and collect data records as HexRecord entries; they then size, pad and fill the image, fill in
 * default digest fields for unencrypted firmware, and throw for images outside the window. Parsing
 * reads the program address that firmwareInfoFor sets, so that call comes first.
 */
package com.zenvarix.devicelibrary;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

// =============================================================================
public class LBFirmwareLoader
{
    // -------------------------------------------------------------------------
    public LBFirmware firmwareInfoFor(int firmwareType) {
        // Each type gets a 131072-byte EEPROM region: base at offset 0 and plugin directly after
        // it at 131072, so the two regions do not overlap.
        LBFirmware firmware = new LBFirmware();
        firmware.setFirmwareType(firmwareType);
        // A type outside the two cases leaves the regions unset and the name null, so the path
        // below becomes "null.hex".
        switch (firmwareType) {
            case LBFirmware.FirmwareType.FirmwareBase:
                firmware.setEEPROMAddress(0);
                firmware.setEEPROMLength(131072);
                firmware.setProgramAddress(LBConstants.ProgramBaseStart);
                firmware.setProgramLength(LBConstants.ProgramBaseLength);
                firmware.setName("LUMObase");
                break;
            case LBFirmware.FirmwareType.FirmwarePlugin:
                firmware.setEEPROMAddress(131072);
                firmware.setEEPROMLength(131072);
                firmware.setProgramAddress(LBConstants.ProgramPluginStart);
                firmware.setProgramLength(LBConstants.ProgramPluginLength);
                firmware.setName("LUMOplugin");
                break;
        }
        // The path is the bare name plus ".hex", so FileInputStream in Resource resolves it
        // against the process's working directory.
        firmware.setPath(firmware.getName()+".hex");
        return firmware;
    }

    // -------------------------------------------------------------------------
    public void load(LBFirmware firmware) {
        // Errors are logged, and a failed load leaves the firmware with no data, which callers
        // check for.
        try {
            // If Resource cannot read the file it returns null, and the split in read then throws,
            // so that failure also ends in the catch below.
            Resource resource = new Resource();
            String string = resource.readAllText(firmware.getPath());
            read(firmware, string);
        } catch (Exception e) {
            Timber.e("Firmware Load Error: %s", e.getMessage());
            firmware.setData(null);
        }
    }

    // -------------------------------------------------------------------------
    public void load(LBFirmware firmware, byte[] bytes) throws Exception {
        // Segment or linear base from the most recent type 2 or 4 record; it starts at 0 and is
        // added to each data record's 16-bit address.
        int address = 0;
        List<HexRecord> recordList = new ArrayList<>();

        String text = null;
        try {
            // Every Java platform must support UTF-8, so this catch exists because the String
            // constructor declares the checked exception.
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Firmware Data Decoding failed");
            throw new Exception("Firmware Data Decoding failed");
        }

        // Quotes are stripped and the text is split on the two characters backslash and n, not on
        // real line breaks, so this accepts firmware held as an escaped string such as
        // ":00000001FF\n".
        text = text.replace("\"", "");
        String[] strings = text.split("\\\\n");

        for (String s: strings) {
            // All whitespace inside a piece is removed before matching, so "; revision = 5" still
            // reads as revision 5, and real newlines or carriage returns left in the text do not
            // disturb parsing.
            s = s.replaceAll("\\s+", "");
            if (s.length() > 0) {
                // Each substring offset equals its prefix length. Metadata lines can appear
                // anywhere, because they only set fields that are read after the loop ends.
                if (s.startsWith(";revision=")) {
                    String stringRevision = s.substring(10);
                    // A non-numeric revision throws NumberFormatException, which propagates out of
                    // this method.
                    firmware.setRevision(Integer.parseInt(stringRevision));
                    Timber.d("Firmware loader, found revision %s", stringRevision);
                } else if (s.startsWith(";digest=")) {
                    String stringDigest = s.substring(8);
                    firmware.setDigest(hexToData(stringDigest));
                } else if (s.startsWith(";encrypted=")) {
                    String stringEncrypted = s.substring(11);
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other value means unencrypted.
                    firmware.setEncrypted(Boolean.parseBoolean(stringEncrypted));
                    Timber.d("Firmware loader, found encrypted flag %s", stringEncrypted);
                } else if (s.startsWith(";encrypted_initialization=")) {
                    String stringEncryptedInitialization = s.substring(26);
                    firmware.setEncryptedInitialization(hexToData(stringEncryptedInitialization));
                } else if (s.startsWith(";encrypted_digest=")) {
                    String stringEncryptedDigest = s.substring(18);
                    firmware.setEncryptedDigest(hexToData(stringEncryptedDigest));
                } else {
                    // Anything else must be a record: a colon, then byte count, 16-bit address,
                    // type, data bytes and checksum. They are parsed in that order because each
                    // call advances the scanner and adds to its running checksum.
                    HexScanner scanner = new HexScanner(s);
                    scanner.parseMark();
                    int byteCount = scanner.parseHexByte();
                    int word = scanner.parseHexWord();
                    int type = scanner.parseHexByte();
                    byte[] data = scanner.parseHexData(byteCount);
                    scanner.parseChecksum();

                    switch (type) {
                        case 0: {
                            HexRecord record = new HexRecord();
                            // Example: after a type 4 record with data 0x00 0x01 sets address
                            // 0x10000, a data record at offset 0x0100 lands at 0x10100.
                            record.address = address + word;
                            record.data = data;
                            recordList.add(record);
                            break;
                        }

                        // Types 1, 3 and 5 are accepted but ignored, so an end-of-file record does
                        // not stop the loop and later lines are still parsed.
                        case 1:
                            break;

                        case 2:
                            // Type 2 sets a segment base of value times 16. Example: bytes 0x12
                            // 0x34 give 0x12340.
                            address = ((data[0] & 0xFF) << 12) | ((data[1] & 0xFF) << 4);
                            break;

                        case 3:
                            break;

                        // Type 4 sets the upper 16 bits of a linear address. Both base record
                        // types read data[0] and data[1], so such a record with fewer than two
                        // data bytes throws ArrayIndexOutOfBoundsException.
                        case 4:
                            address = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16);
                            break;

                        case 5:
                            break;

                        // A type from 6 to 255 aborts the whole load.
                        default:
                            Timber.e("Firmware File Read Error: Unexpected Type Found");
                            throw new Exception("Firmware File Read Error: Unexpected Type Found");
                }
            }
        }
    }

        // Because min and max start at the program address, the image never begins above it. The
        // range check at the end also requires address >= program address, so an accepted image
        // starts exactly at the program address.
        int min = firmware.getProgramAddress();
        int max = min;

        for (HexRecord record: recordList) {
            if (record.address < min) {
                min = record.address;
            }
            if (record.address > max) {
                max = record.address;
            }
            // bottom is the first address past the record, so max ends as an exclusive end.
            // Example: 16 bytes at 0x2000 push max to 0x2010.
            int bottom = record.address + record.data.length;
            if (bottom < min) {
                min = bottom;
            }
            if (bottom > max) {
                max = bottom;
            }
        }

        firmware.setAddress(min);
        int length = max - min;

        // Length is rounded up to whole EEPROM pages. Example: with a page size of 256, a span of
        // 300 bytes gives 2 pages and a 512-byte image.
        int pageCount = (length + firmware.getEEPROMPageSize() - 1) / firmware.getEEPROMPageSize();
        length = pageCount * firmware.getEEPROMPageSize();

        // Bytes not covered by any record, including the rounding padding, stay 0, since new Java
        // arrays are zero-filled.
        byte[] image = new byte[length];

        // Records are copied in file order, so where two overlap the later one wins.
        for (HexRecord record: recordList) {
            int addressData = record.address - firmware.getAddress();

            System.arraycopy(record.data, 0, image, addressData, record.data.length);
        }

        firmware.setData(image);

        // Missing metadata on unencrypted firmware gets defaults: a SHA-1 of the padded image as
        // digest, 16 zero bytes for the initialization field, and that digest as the encrypted
        // digest. Encrypted firmware keeps only what its metadata lines supplied, which may be
        // null.
        if (!firmware.isEncrypted()) {

            if (firmware.getDigest() == null) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(firmware.getData());
                byte[] hash = sha1.digest();

                firmware.setDigest(hash);
            }

            if (firmware.getEncryptedInitialization() == null) {
                firmware.setEncryptedInitialization(new byte[16]);
            }

            if (firmware.getEncryptedDigest() == null) {
                firmware.setEncryptedDigest(firmware.getDigest());
            }
        }

        // The range check runs after setData, so a rejected firmware still carries its image and
        // digest when the exception is thrown.
        if (!checkAddressSectorRange(firmware)) {
            Timber.e("Firmware File Read Error: Unexpected address range");
            throw new Exception("Firmware File Read Error: Unexpected address range");
        }
    }

    // -------------------------------------------------------------------------
    public void read(LBFirmware firmware, String string) throws Exception {
        int address = 0;
        List<HexRecord> recordList = new ArrayList<>();

        // Unlike load(firmware, bytes), this splits on real newlines and neither strips quotes nor
        // removes whitespace. Metadata lines must therefore match their prefixes exactly, and a
        // record must begin with its colon.
        String[] strings = string.split("\n");

        for (String s: strings) {
            if (s.length() > 0) {
                if (s.startsWith(";revision=")) {
                    String stringRevision = s.substring(10);
                    firmware.setRevision(Integer.parseInt(stringRevision));
                } else if (s.startsWith(";digest=")) {
                    String stringDigest = s.substring(8);
                    firmware.setDigest(hexToData(stringDigest));
                } else if (s.startsWith(";encrypted=")) {
                    String stringEncrypted = s.substring(11);
                    firmware.setEncrypted(Boolean.parseBoolean(stringEncrypted));
                } else if (s.startsWith(";encrypted_initialization=")) {
                    String stringEncryptedInitialization = s.substring(26);
                    firmware.setEncryptedInitialization(hexToData(stringEncryptedInitialization));
                } else if (s.startsWith(";encrypted_digest=")) {
                    String stringEncryptedDigest = s.substring(18);
                    firmware.setEncryptedDigest(hexToData(stringEncryptedDigest));
                } else {
                    HexScanner scanner = new HexScanner(s);
                    scanner.parseMark();
                    int byteCount = scanner.parseHexByte();
                    int word = scanner.parseHexWord();
                    int type = scanner.parseHexByte();
                    byte[] data = scanner.parseHexData(byteCount);
                    // Characters after the checksum byte are never read, so trailing text on a
                    // record line, such as a carriage return, is ignored.
                    scanner.parseChecksum();

                    switch (type) {
                        case 0: {
                            HexRecord record = new HexRecord();
                            record.address = address + word;
                            record.data = data;
                            recordList.add(record);
                            break;
                        }

                        case 1:
                            break;

                        case 2:
                            address = ((data[0] & 0xFF) << 12) | ((data[1] & 0xFF) << 4);
                            break;

                        case 3:
                            break;

                        case 4:
                            address = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16);
                            break;

                        case 5:
                            break;

                        default:
                            Timber.e("Firmware File Read Error: Unexpected Type Found");
                            throw new Exception("Firmware File Read Error: Unexpected Type Found");
                    }
                }
            }
        }

        // The image is built as in load(firmware, bytes): the span starts at or below the program
        // address, is rounded to pages and zero-filled, and later records overwrite earlier ones.
        int min = firmware.getProgramAddress();
        int max = min;

        for (HexRecord record: recordList) {
            if (record.address < min) {
                min = record.address;
            }
            if (record.address > max) {
                max = record.address;
            }
            int bottom = record.address + record.data.length;
            if (bottom < min) {
                min = bottom;
            }
            if (bottom > max) {
                max = bottom;
            }
        }

        firmware.setAddress(min);
        int length = max - min;

        int pageCount = (length + firmware.getEEPROMPageSize() - 1) / firmware.getEEPROMPageSize();
        length = pageCount * firmware.getEEPROMPageSize();

        byte[] image = new byte[length];

        for (HexRecord record: recordList) {
            int addressData = record.address - firmware.getAddress();

            System.arraycopy(record.data, 0, image, addressData, record.data.length);
        }

        firmware.setData(image);

        if (!firmware.isEncrypted()) {

            if (firmware.getDigest() == null) {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(firmware.getData());
                byte[] hash = sha1.digest();

                firmware.setDigest(hash);
            }

            if (firmware.getEncryptedInitialization() == null) {
                firmware.setEncryptedInitialization(new byte[16]);
            }

            if (firmware.getEncryptedDigest() == null) {
                firmware.setEncryptedDigest(firmware.getDigest());
            }
        }

        if (!checkAddressSectorRange(firmware)) {
            Timber.e("Firmware File Read Error: Unexpected address range");
            throw new Exception("Firmware File Read Error: Unexpected address range");
        }
    }

    // -------------------------------------------------------------------------
    private byte []hexToData(String hex) {
        // Each pair of hex characters becomes one byte, high nibble first: "1aFF" gives 0x1A,
        // 0xFF. An odd-length string throws StringIndexOutOfBoundsException on its last character.
        byte[] data = new byte[hex.length()/2];

        for (int i = 0; i < hex.length(); i += 2) {
            data[i/2] = (byte)((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    // -------------------------------------------------------------------------
    private boolean checkAddressSectorRange(LBFirmware firmware) {
        // Passes only when the image start is a multiple of 256 and the whole page-rounded image
        // lies inside the program window. Example: a window at 0x1000 of length 0x2000 accepts a
        // 0x2000-byte image at 0x1000 (ending at 0x3000) but not a 0x2100-byte one.
        int address = firmware.getAddress();
        int length = firmware.getData().length;
        return((address & 0xFF) == 0 && address >= firmware.getProgramAddress()
                && address + length <= firmware.getProgramAddress() + firmware.getProgramLength());
    }

    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    private class HexScanner {
        /**
         * One record line, read left to right through index; a scanner is built per line and never
         * rewound.
         */
        private String string;
        private int index;
        /**
         * Running sum of every byte parsed, kept in a byte so it wraps modulo 256. A record is
         * valid when the sum including the checksum byte is 0. Example: ":00000001FF" sums
         * 0x00+0x00+0x00+0x01+0xFF = 0x100, which wraps to 0.
         */
        private byte checksum;

        // ---------------------------------------------------------------------
        public HexScanner(String line) {
            string = line;
        }

        // ---------------------------------------------------------------------
        private char getCharacter() throws Exception {
            // Running past the end throws, so a line shorter than its byte count claims is
            // rejected.
            if (index < string.length()) {
                return string.charAt(index++);
            } else {
                Timber.e("HexScanner Error: Unexpected End Of Line");
                throw new Exception("HexScanner Error: Unexpected End Of Line");
            }
        }

        // ---------------------------------------------------------------------
        private void parseMark() throws Exception {
            char c = getCharacter();
            if (c != ':') {
                Timber.e("HexScanner Error: Unexpected Mark %c", c);
                throw new Exception("Unexpected Mark");
            }
        }

        // ---------------------------------------------------------------------
        private int parseHexNibble() throws Exception {
            // Upper- and lower-case hex digits are both accepted; anything else, a space included,
            // throws.
            char c = getCharacter();
            int n;
            if ('0' <= c && c <= '9') {
                n = c - '0';
            } else if ('a' <= c && c <= 'f') {
                n = c - 'a' + 10;
            } else if ('A' <= c && c <= 'F') {
                n = c - 'A' + 10;
            } else {
                Timber.e("HexScanner Error: Unexpected Hex Character");
                throw new Exception("Unexpected Hex Character");
            }
            return n;
        }

        // ---------------------------------------------------------------------
        private int parseHexByte() throws Exception {
            int hi = parseHexNibble();
            int lo = parseHexNibble();

            // Every byte of every field is added to the checksum here, which is why parseHexWord
            // and parseHexData go through this method.
            int value = (hi << 4) | lo;
            checksum += value;

            return value;
        }

        // ---------------------------------------------------------------------
        private int parseHexWord() throws Exception {
            int hi = parseHexByte();
            int lo = parseHexByte();

            // Big-endian: "0100" gives 0x0100 = 256.
            return (hi << 8) | lo;
        }

        // ---------------------------------------------------------------------
        private byte[] parseHexData(int length) throws Exception {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                // Values 128 to 255 become negative Java bytes, which is why the base-address
                // cases mask with 0xFF.
                data[i] = (byte) this.parseHexByte();
            }
            return data;
        }

        // ---------------------------------------------------------------------
        private void parseChecksum() throws Exception {
            // The checksum byte is read through parseHexByte so it joins the sum before the zero
            // test. This must be the last parse call on a scanner.
            this.parseHexByte();
            if (checksum != 0) {
                Timber.e("LBFirmwareLoader Parse Checksum Error: Unexpected Hex Character");
                throw new Exception("LBFirmwareLoader Parse Checksum Error: Unexpected Checksum");
            }
        }
    }

    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    private class HexRecord
    {
        /**
         * Absolute address: the current base plus the record's 16-bit offset.
         */
        private int address;
        private byte []data;
    }

    /**
     * Reads a whole text file into one string with a newline after each line, or returns null when
     * an IOException occurs.
     */
    private class Resource {
        public String readAllText(String path) {

            InputStreamReader inputStreamReader = null;
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;

            StringBuilder stringBuilder = null;
            try {
                fileInputStream = new FileInputStream(path);
                // No charset is given, so the platform default decodes the file.
                inputStreamReader = new InputStreamReader(fileInputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                stringBuilder = new StringBuilder();

                // readLine drops line terminators, and a newline is appended after every line, the
                // last included.
                while ( (line = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }

                inputStreamReader.close();
                fileInputStream.close();
                bufferedReader.close();

            } catch (IOException e) {
                stringBuilder = null;
                Timber.e("Resource Error: Error reading firmware files");
            }

            return stringBuilder != null ? stringBuilder.toString() : null;
        }
    }
}
