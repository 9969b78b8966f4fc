/*
 * Forwards a tuple when its configured field holds a Number at or above threshold, sends a tuple
 * whose field is not a Number to error output, and drops the rest. typecheck rejects an input
 * schema that lacks the field and reuses the input schema as the output schema. init registers the
 * heartbeat runnable, which counts passes until shouldRun() turns false. fieldName, threshold and
 * heartbeatMillis are set through the bean setters.
 */
package com.melnodor.sb.example;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

/**
 * An example operator: forwards the tuples whose numeric field reaches a threshold, drops the
 * others, and counts heartbeats in a thread of its own while it runs.
 */
public class ThresholdFilter extends Operator implements Parameterizable {
    private static final long serialVersionUID = 1L;
    private String fieldName = "price";
    private double threshold;
    private int heartbeatMillis = 100;
    /**
     * Volatile because the heartbeat runnable increments it while other threads, like ExampleMain
     * through heartbeats(), read it. The increment happens only inside that runnable.
     */
    private volatile int heartbeats;

    public ThresholdFilter() {
        setPortHints(1, 1);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public int getHeartbeatMillis() {
        return heartbeatMillis;
    }

    public void setHeartbeatMillis(int heartbeatMillis) {
        this.heartbeatMillis = heartbeatMillis;
    }

    public int heartbeats() {
        return heartbeats;
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        Schema input = getInputSchema(0);
        // A missing input schema and a missing field give the same error, reported against the
        // fieldName property.
        if (input == null || input.getField(fieldName) == null) {
            throw new PropertyTypecheckException("fieldName", "The input has no field " + fieldName);
        }
        setOutputSchema(0, input);
    }

    @Override
    public void init() throws StreamBaseException {
        registerRunnable("heartbeat", () -> {
            while (shouldRun()) {
                heartbeats++;
                try {
                    Thread.sleep(heartbeatMillis);
                } catch (InterruptedException e) {
                    // A state change: shouldRun() tells what to do next.
                }
            }
        }, true);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        Object value = tuple.getField(fieldName);
        // instanceof also rejects null, so an unset field goes to error output. With threshold 10,
        // a price of 9.5 is dropped and 10.0 is forwarded, because the test is >=.
        if (!(value instanceof Number)) {
            sendErrorOutput(new StreamBaseException("No number in " + fieldName), inputPort, tuple);
        } else if (((Number) value).doubleValue() >= threshold) {
            sendOutput(0, tuple);
        }
    }
}
