/*
 * Drives an Operator through the engine's lifecycle: load, resume, suspend, resume again and
 * shutdown. Worker's registered runnable counts ticks while shouldRun() lets it continue, and
 * records the order of events across threads. Further tests check that a runnable which never
 * yields makes a state change time out and forces shutdown, which invalid transitions throw, how
 * operator threads are named, and the operator's default identity and settings.
 */
package com.melnodor.sb.operator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Path;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class OperatorLifecycleTest {
    static class Worker extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * ticks counts loop passes, events records order across the runnable and the lifecycle
         * callbacks, and started is released once the thread is running.
         */
        final AtomicInteger ticks = new AtomicInteger();
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);

        @Override
        public void typecheck() {
        }

        @Override
        public void init() throws StreamBaseException {
            registerRunnable("worker", () -> {
                started.countDown();
                // The loop checks shouldRun before every pass. It blocks while the operator is
                // suspended and ends the loop once shutdown begins.
                while (shouldRun()) {
                    ticks.incrementAndGet();
                    // The interrupt is ignored and the loop goes back to shouldRun, which then
                    // reports the new state.
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        // a state change
                    }
                }
                // This runs only after shouldRun has ended the loop. Its place between "shutdown"
                // and "postShutdown" shows that shutdown waited for the runnable.
                events.add("runnable returned");
            }, true);
        }

        @Override
        public void processTuple(int inputPort, Tuple theTuple) {
        }

        @Override
        public void shutdown() {
            events.add("shutdown");
        }

        @Override
        public void postShutdown() {
            events.add("postShutdown");
        }
    }

    /**
     * Loads the operator at path "app.op" with empty params. The operator is then initialised but
     * not yet started.
     */
    private static StandInEngine load(Operator op) throws StreamBaseException {
        StandInEngine engine = new StandInEngine(op, new StreamBaseURI("sb://localhost"));
        engine.load("app.op", "<params/>");
        return engine;
    }

    @Test
    void engineResumesSuspendsResumesAndShutsDownTheOperatorAndItsThreads() throws Exception {
        Worker op = new Worker();
        StandInEngine engine = load(op);
        assertTrue(op.hasNotYetStarted());
        engine.resume();
        assertTrue(op.started.await(5, TimeUnit.SECONDS));
        assertTrue(op.isRunning());
        // The engine lists the thread as the operator path plus the runnable's name.
        assertEquals(List.of("app.op.worker"), engine.getRegisteredThreadNames());

        engine.suspend();
        assertTrue(op.isSuspended());
        // Takes a sample of the tick count, waits, and expects no change while the thread is
        // parked in shouldRun.
        int ticks = op.ticks.get();
        Thread.sleep(50);
        assertEquals(ticks, op.ticks.get(), "a suspended thread blocks in shouldRun()");

        engine.resume();
        // Polls for up to five seconds until the count moves, rather than relying on one fixed
        // sleep.
        for (long deadline = System.currentTimeMillis() + 5000; op.ticks.get() == ticks && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(5);
        }
        assertTrue(op.ticks.get() > ticks, "running again after resume");

        engine.shutdown();
        assertTrue(op.isShutdown());
        assertEquals(List.of("shutdown", "runnable returned", "postShutdown"), op.events);
        // Joining each thread makes sure it has unregistered before the names are checked.
        for (Thread thread : op.getRegisteredThreads()) {
            thread.join(5000);
        }
        assertEquals(List.of(), engine.getRegisteredThreadNames(), "the thread unregistered as it ended");
    }

    @Test
    void aThreadThatNeverAcceptsTimesOutAndForcesShutdown() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Worker op = new Worker() {
            private static final long serialVersionUID = 1L;

            @Override
            public void init() throws StreamBaseException {
                // This runnable waits on the latch, swallows interrupts and never calls shouldRun,
                // so it never acknowledges a state change.
                registerRunnable("stuck", () -> {
                    while (release.getCount() > 0) {
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            // ignored: this thread never accepts a state change
                        }
                    }
                }, true);
            }
        };
        // A 100 ms timeout keeps the failing resume short.
        op.setStateChangeTimeout(100);
        StandInEngine engine = load(op);
        // resume waits for the stuck thread, gives up after the timeout, throws, and leaves the
        // operator shut down.
        StreamBaseException e = assertThrows(StreamBaseException.class, engine::resume);
        assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        assertTrue(op.isShutdown());
        // Releasing the latch lets the stuck thread finish so it does not outlive the test.
        release.countDown();
    }

    @Test
    void invalidTransitionsThrowOnlyWhenAskedTo() throws Exception {
        Worker op = new Worker();
        load(op);
        // The operator is loaded but not started. Suspending it is an invalid transition that is
        // ignored when the flag is false and throws when it is true.
        assertDoesNotThrow(() -> op.suspendImpl(false));
        assertThrows(StreamBaseException.class, () -> op.suspendImpl(true));
        op.resumeImpl(true);
        assertDoesNotThrow(() -> op.resumeImpl(true), "resuming a running operator is fine");
        // Runnables can only be registered during init. shouldRun can only be called from an
        // operator thread.
        assertThrows(StreamBaseException.class, () -> op.registerRunnable(() -> { }), "too late to register");
        assertThrows(UnsupportedOperationException.class, op::shouldRun, "not an operator thread");
        // Once the operator is shut down, resume throws only when asked to, and the state stays
        // shut down either way.
        op.shutdownImpl();
        assertThrows(StreamBaseException.class, () -> op.resumeImpl(true));
        assertDoesNotThrow(() -> op.resumeImpl(false));
        assertTrue(op.isShutdown());
    }

    @Test
    void unnamedRunnablesAreNumberedUnderThePath() throws Exception {
        Worker op = new Worker() {
            private static final long serialVersionUID = 1L;

            @Override
            public void init() throws StreamBaseException {
                // The unnamed runnable gets the path with a counter, app.op:1. The named one keeps
                // its given name, which here already starts with the path.
                registerRunnable(() -> { }, false);
                registerRunnable("app.op.named", () -> { }, false);
            }
        };
        load(op);
        // Names are sorted because the test does not rely on the order of getRegisteredThreads.
        List<String> names = op.getRegisteredThreads().stream().map(Thread::getName).sorted().toList();
        assertEquals(List.of("OperatorThread(app.op.named)", "OperatorThread(app.op:1)"), names);
    }

    @Test
    void identityDefaultsPathAndSettings() throws Exception {
        Worker op = new Worker();
        // Defaults: the display name is the full class name, the short name is the simple name,
        // and the description is empty.
        assertEquals(Worker.class.getName(), op.getDisplayName());
        assertEquals("Worker", op.getShortDisplayName());
        assertEquals("", op.getDisplayDescription());
        op.setDisplayName("Display");
        assertEquals("Display", op.getDisplayName());

        // A null path is refused, and once a path is set, setting another one throws.
        assertThrows(NullPointerException.class, () -> op.setPath(null));
        op.setPath(new Path("container.module.op"));
        assertThrows(StreamBaseException.class, () -> op.setPath(new Path("other")));
        // For the path container.module.op, the name is the last segment and the container is the
        // first segment.
        assertEquals("op", op.getName());
        assertEquals("container", op.getContainerName());
        assertEquals("container.module.op", op.getFullyQualifiedName());
        assertEquals(Worker.class.getName() + ".container.module.op", op.getLogger().getName());

        assertEquals(Operator.DEFAULT_STATE_CHANGE_TIMEOUT, op.getStateChangeTimeout());
        op.setStateChangeTimeout(500);
        assertEquals(500, op.getStateChangeTimeout());

        // The default suspend behaviour drops tuples, and 7 matches no state, so the setting stays
        // unchanged.
        assertTrue(op.isDroppingTuples());
        op.setSuspendBehavior(7);
        assertTrue(op.isDroppingTuples(), "a bad value is logged and ignored");
        op.setSuspendBehavior(Operator.SuspendBehaviorStates.PROCESSING_TUPLES);
        assertTrue(op.isProcessingTuples());

        // FLATTEN is the default capture strategy and RAW is refused. isRuntime is false while no
        // engine is attached.
        assertEquals(CaptureTransformStrategy.FLATTEN, op.getCaptureStrategy());
        assertThrows(IllegalArgumentException.class, () -> op.setCaptureStrategy(CaptureTransformStrategy.RAW));
        assertFalse(op.isRuntime());
    }
}
