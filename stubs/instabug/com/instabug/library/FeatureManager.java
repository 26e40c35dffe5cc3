// Bug-reporting SDK stand-in: holds the state of each Feature; every feature starts ENABLED.
package com.instabug.library;

import java.util.EnumMap;
import java.util.Map;

/**
 * Process-wide and kept in memory only, so states set here last until the process ends.
 */
public class FeatureManager {
    private static final FeatureManager INSTANCE = new FeatureManager();
    private final Map<Feature, Feature.State> states = new EnumMap<>(Feature.class);

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public synchronized Feature.State getFeatureState(Feature feature) {
        Feature.State state = states.get(feature);
        return state == null ? Feature.State.ENABLED : state;
    }

    public synchronized void setFeatureState(Feature feature, Feature.State state) {
        states.put(feature, state);
    }
}
