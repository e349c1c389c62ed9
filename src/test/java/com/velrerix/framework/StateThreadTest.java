/*
 * Unit tests of the StateThread state machine, driven on a Worker directly or as a real thread:
 * the handshake between reset and the worker's claim, which transitions are refused from which
 * states, the single hand-over of a result through takeResult, and cancelling before and after the
 * claim. status is static, so the failure codes checked here are shared by every StateThread.
 */
package com.velrerix.framework;

import static org.junit.Assert.*;

import org.junit.Test;

public class StateThreadTest {

    /** A worker as GameLoop runs one: waits for a task, claims it, reports success. */
    static class Worker extends StateThread {
        public void run() {
            try {
                // Blocks until reset moves the state off -1; the claim then succeeds only from 0.
                waitWhileIdle();
                if (transition((byte) 1))
                    complete();
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void aWaitingWorkerClaimsThePreparedTaskAndTheUiTakesTheResultOnce() throws Exception {
        Worker w = new Worker();
        w.start();
        // Gives the worker time to reach waitWhileIdle before the task is prepared.
        Thread.sleep(100);
        assertTrue(w.isIdle());
        // Idle with nothing finished: takeResult gives -1 and leaves the state alone.
        assertEquals(-1, w.takeResult());
        assertTrue(w.reset());
        w.join(2000);
        assertTrue(w.isIdle());
        assertEquals(4, w.takeResult());
        // The first takeResult put the state back to -1, so a second call finds no result.
        assertEquals(-1, w.takeResult());
        assertEquals(-1, w.currentState());
    }

    @Test
    public void claimFailureAndNoResetWhileATaskRuns() {
        Worker w = new Worker();
        // From -1 nothing can be claimed, and from 0 no result can be reported before the claim.
        assertFalse(w.transition((byte) 1));
        assertTrue(w.reset());
        assertFalse(w.transition((byte) 4));
        assertTrue(w.transition((byte) 1));
        assertFalse(w.transition((byte) 1));
        assertTrue(w.isRunning());
        assertFalse(w.isIdle());
        assertFalse(w.reset());
        assertEquals(-1, w.takeResult());
        assertTrue(w.fail(-6));
        assertEquals(-6, StateThread.getStatus());
        assertTrue(w.reset());            // a waiting result is dropped by the next task
        assertTrue(w.transition((byte) 1));
        assertTrue(w.fail(-20));
        assertEquals(5, w.takeResult());
        assertEquals(-20, StateThread.status);
    }

    @Test
    public void cancelWhileRunningAndBeforeTheClaim() {
        Worker w = new Worker();
        w.reset();
        w.transition((byte) 1);
        // While running, cancel only asks, moving to 2 and returning false; the worker has to
        // confirm.
        assertFalse(w.cancel());
        assertTrue(w.isCancelRequested());
        assertFalse(w.reset());
        w.confirmCancel();
        assertFalse(w.isCancelRequested());
        assertEquals(3, w.takeResult());

        w.reset();
        w.transition((byte) 1);
        w.cancel();
        assertTrue(w.fail(5));            // a task that answers a cancel with a failure still ends
        assertEquals(5, w.takeResult());

        assertFalse(w.cancel());        // nothing to cancel
        w.reset();
        // Before the claim, cancel ends the task at once as 3, so the worker's later claim is
        // refused.
        assertTrue(w.cancel());
        assertFalse(w.transition((byte) 1));
        assertEquals(3, w.takeResult());
    }
}
