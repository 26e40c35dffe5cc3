// Bug-reporting SDK stand-in: whether the SDK's feature settings have been fetched yet. Nothing is
// fetched from a server here; whoever loads the feature settings calls setFeaturesFetched(true).
package com.instabug.library.core;

public class InstabugCore {
    private static volatile boolean featuresFetched;

    public static boolean isFeaturesFetchedBefore() {
        return featuresFetched;
    }

    public static void setFeaturesFetched(boolean fetched) {
        featuresFetched = fetched;
    }
}
