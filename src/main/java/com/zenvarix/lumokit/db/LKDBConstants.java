/*
 * Lists the schema versions with their integer values and names V3 as the latest, the version
 * LKDataSource opens the aggregate database with.
 */
package com.zenvarix.lumokit.db;

public class LKDBConstants {
    public static enum Version {
        V0(0), V1(1), V2(2), V3(3);
        private final int intValue;
        public int getIntValue(){return intValue;}
        Version(int value) {
            intValue = value;
        }
    }

    public static final Version LATEST_VERSION = Version.V3;

}
