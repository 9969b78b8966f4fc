package com.tibco.ep.streambase.configuration.sbengine;

/**
 * Stand-in for the engine's configuration notifier (the engine is not part of this project). The
 * stand-in engine configures no data area.
 */
public final class StreamBaseEngineConfigurationNotifier {
    private StreamBaseEngineConfigurationNotifier() {
    }

    public static java.nio.file.Path getEngineDataAreaPath() {
        return null;
    }
}
