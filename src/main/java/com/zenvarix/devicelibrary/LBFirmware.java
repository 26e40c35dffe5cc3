/*
 * Holds the description of one firmware image: its name and path, whether it is a base or plugin
 * image, its EEPROM and program address ranges, revision, digests, encryption data, raw bytes,
 * load address and symbol table. It performs no validation or computation. Every setter stores the
 * given value or reference as-is, and every getter returns it, so arrays and the symbol table are
 * shared with the caller rather than copied.
 */
package com.zenvarix.devicelibrary;

import java.util.Hashtable;

public class LBFirmware {

    /**
     * Plain int constants for `firmwareType`. The setter accepts any int, so values other than
     * these two are not rejected.
     */
    public class FirmwareType {
        public static final int FirmwareBase = 0;
        public static final int FirmwarePlugin = 1;
    }

    private String name;
    private String path;
    private int firmwareType;
    private int eepromPageSize;
    private int eepromAddress;
    private int eepromLength;
    private int programAddress;
    private int programLength;
    private int revision;
    private byte[] digest;
    private boolean isEncrypted;
    private byte[] encryptedDigest;
    private byte[] encryptedInitialization;
    private byte[] data;
    private int address;
    private Hashtable<String, Integer> symbols;

    /**
     * Starts unencrypted, with an EEPROM page size of 256 and an empty symbol table, so
     * `getSymbols` returns a usable table until `setSymbols` replaces it. All other numeric fields
     * start at 0 and arrays at null.
     */
    public LBFirmware() {
        this.isEncrypted = false;
        this.eepromPageSize = 256;
        this.symbols = new Hashtable<String, Integer>();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFirmwareType(int firmwareType) {
        this.firmwareType = firmwareType;
    }

    public void setEEPROMPageSize(int eepromPageSize) {
        this.eepromPageSize = eepromPageSize;
    }

    public void setEEPROMAddress(int eepromAddress) {
        this.eepromAddress = eepromAddress;
    }

    public void setEEPROMLength(int eepromLength) {
        this.eepromLength = eepromLength;
    }

    public void setProgramAddress(int programAddress) {
        this.programAddress = programAddress;
    }

    public void setProgramLength(int programLength) {
        this.programLength = programLength;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * The array is kept by reference; later changes to it by the caller show up in `getDigest`.
     */
    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setEncrypted(boolean encrypted) {
        this.isEncrypted = encrypted;
    }

    public void setEncryptedDigest(byte[] encryptedDigest) { this.encryptedDigest = encryptedDigest; }

    /**
     * Returns the live table, so entries put into it by the caller change this firmware's symbols.
     */
    public Hashtable<String, Integer> getSymbols() { return this.symbols; }

    /**
     * Replaces the whole table, which drops any symbols added to the previous one.
     */
    public void setSymbols(Hashtable<String, Integer> symbols) {
        this.symbols = symbols;
    }

    public void setEncryptedInitialization(byte[] encryptedInitialization) {
        this.encryptedInitialization = encryptedInitialization;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public int getFirmwareType() {
        return this.firmwareType;
    }

    public int getEEPROMPageSize() { return this.eepromPageSize; }

    public int getEEPROMAddress() {
        return this.eepromAddress;
    }

    public int getEEPROMLength() {
        return this.eepromLength;
    }

    public int getProgramAddress() {
        return this.programAddress;
    }

    public int getProgramLength() {
        return this.programLength;
    }

    public int getRevision() {
        return this.revision;
    }

    public byte[] getDigest() {
        return this.digest;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getAddress() {
        return this.address;
    }

    public boolean isEncrypted() {
        return this.isEncrypted;
    }

    public byte[] getEncryptedDigest() {
        return this.encryptedDigest;
    }

    public byte[] getEncryptedInitialization() {
        return this.encryptedInitialization;
    }
}
