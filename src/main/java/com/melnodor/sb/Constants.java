package com.melnodor.sb;

/**
 * Constants shared by the engine and its clients.
 */
public final class Constants {
    public enum LeadershipStatus { LEADER, NON_LEADER }

    private Constants() {
    }
}
