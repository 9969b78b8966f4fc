package com.tibco.ep.sb.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engine's operator artifact manager (the engine is not part of this project):
 * one manager per operator name.
 */
public class OperatorArtifactManager {
    private static final Map<String, OperatorArtifactManager> MANAGERS = new ConcurrentHashMap<>();

    private OperatorArtifactManager() {
    }

    public static OperatorArtifactManager getOperatorArtifactManager(String operatorName) {
        return MANAGERS.computeIfAbsent(operatorName, name -> new OperatorArtifactManager());
    }
}
