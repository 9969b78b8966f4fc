/*
 * Reads symbol,price lines from standard input into tuples of a two-field schema, then builds a
 * ThresholdFilter inside a StandInEngine using the parameters text from the file named by the only
 * argument. It drives the engine through resume, deliver, suspend, deliver, resume and shutdown,
 * and then prints the filter's state and heartbeat count, each output port's result and the
 * engine's errors. All input is read before any tuple is delivered. The input schema is set on the
 * engine before load is called.
 */
package com.melnodor.sb.example;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.StandInEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Runs a ThresholdFilter in the stand-in engine: the parameters come from the {@code <params>}
 * file named on the command line, the input from standard input, one {@code symbol,price} a line.
 * The first half of the input arrives while the operator runs, the rest while it is suspended
 * (and dropped), then it is resumed and shut down.
 */
public final class ExampleMain {
    private ExampleMain() {
    }

    public static void main(String[] args) throws Exception {
        // Without exactly one argument there is no parameters file to read, so the program exits
        // with status 2.
        if (args.length != 1) {
            System.err.println("usage: ExampleMain <params.xml>  (input lines symbol,price on stdin)");
            System.exit(2);
        }
        Operator.setLogLevel(LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME), Operator.LogLevel.WARN);
        // The two field names are the ones the loop below sets. No provider is passed because both
        // types are simple.
        Schema schema = SchemaUtil.createSchema(
                "<schema><field name='symbol' type='string'/><field name='price' type='double'/></schema>",
                ByteOrder.nativeOrder(), null);
        List<Tuple> input = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Limit 2 splits only at the first comma, so "IBM,12,5" gives symbol "IBM" and price
            // text "12,5". A line without a comma gives one part and is skipped.
            String[] parts = line.split(",", 2);
            if (parts.length == 2) {
                Tuple tuple = new Tuple(schema);
                tuple.setField("symbol", parts[0].trim());
                try {
                    // A price that does not parse, such as "12,5", is stored as its trimmed text,
                    // so the filter receives a non-Number and sends the tuple to error output.
                    tuple.setField("price", Double.valueOf(parts[1].trim()));
                } catch (NumberFormatException e) {
                    tuple.setField("price", parts[1].trim());
                }
                input.add(tuple);
            }
        }

        ThresholdFilter filter = new ThresholdFilter();
        StandInEngine engine = new StandInEngine(filter, new StreamBaseURI("sb://localhost/example"));
        engine.setInputSchema(0, schema);
        engine.load("example.ThresholdFilter", new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        engine.resume();
        // Rounds up: 5 tuples give half 3, so tuples 0 to 2 are delivered while running and 3 to 4
        // while suspended. With no input, both sublists are empty.
        int half = (input.size() + 1) / 2;
        for (Tuple tuple : input.subList(0, half)) {
            engine.deliver(0, tuple);
        }
        engine.suspend();
        for (Tuple tuple : input.subList(half, input.size())) {
            engine.deliver(0, tuple);
        }
        engine.resume();
        engine.shutdown();

        System.out.println("state: " + filter.getStateAsString() + ", heartbeats: " + filter.heartbeats());
        for (int port = 0; port < filter.getOutputPortCount(); port++) {
            System.out.println("output port " + port + ": " + engine.getOutput(port));
        }
        System.out.println("errors: " + engine.getErrors());
    }
}
