/*
 * Checks Operator.setLogLevel against Logback. A level given by name or by enum sets the
 * operator's Logback logger. A logger that is not from Logback, or a name that does not match a
 * level, is rejected.
 */
package com.melnodor.sb.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Path;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

class LogLevelTest {
    @Test
    void setsTheLevelOfAnOperatorsLogbackLogger() throws Exception {
        OperatorServicesTest.Plain op = new OperatorServicesTest.Plain();
        op.setPath(new Path("app.logged"));
        Operator.setLogLevel(op.getLogger(), "ERROR");
        // The operator's logger name is its class name, a dot, and its path, so this lookup
        // returns the same logger instance.
        Logger logger = (Logger) LoggerFactory.getLogger(OperatorServicesTest.Plain.class.getName() + ".app.logged");
        assertEquals(Level.ERROR, logger.getLevel());
    }

    @Test
    void eachLevelReachesTheLogbackLevelOfTheSameName() throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger("levels");
        // Every LogLevel constant must map to the Logback level with the same name.
        for (Operator.LogLevel level : Operator.LogLevel.values()) {
            Operator.setLogLevel(logger, level);
            assertEquals(Level.toLevel(level.name()), logger.getLevel(), level.name());
        }
    }

    @Test
    void rejectsOtherLoggersAndUnknownLevelNames() {
        // NOPLogger is not a Logback Logger, so its level cannot be set and a StreamBaseException
        // results.
        assertThrows(StreamBaseException.class, () -> Operator.setLogLevel(NOPLogger.NOP_LOGGER, Operator.LogLevel.INFO));
        // The lowercase name "debug" is not accepted.
        assertThrows(IllegalArgumentException.class, () -> Operator.setLogLevel(LoggerFactory.getLogger("levels"), "debug"));
    }
}
