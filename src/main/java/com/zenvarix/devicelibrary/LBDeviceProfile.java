/*
 * Builds 128-bit custom UUIDs by formatting an index into a fixed template whose first four hex
 * digits come from a constant.
 */
package com.zenvarix.devicelibrary;

import java.util.UUID;

public class LBDeviceProfile {
    static final int LUMO_COMPANY_ID_BYTES = 0xaf12;

    // Custom UUIDs are 128 bits
    static final String customUUIDPrefix = String.format("%04x", LUMO_COMPANY_ID_BYTES) + "%04x-31d4-48e8-a1f8-5c09c020ae42";

    public static UUID customUUID(int i) {
        return UUID.fromString(String.format(customUUIDPrefix, i));
    }
}
