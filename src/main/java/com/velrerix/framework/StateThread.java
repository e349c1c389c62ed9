package com.velrerix.framework;

/**
 * Worker thread with a task state shared with the UI: -1 idle, 0 ready, 1 running, 2 cancelling,
 * 3 cancelled, 4 done, 5 failed. The UI prepares a task with reset(), cancels with cancel() and
 * takes the result with takeResult(); the worker claims with transition(1) and reports 3, 4 or 5.
 */
public abstract class StateThread extends Thread {
	/**
	 * status is static and shared by every instance; fail overwrites it, so only the latest
	 * failure code is kept.
	 */
	public static int status;
	private byte state = -1;

	public static int getStatus() {
		return status;
	}

	public synchronized boolean reset() {
		// A claimed or cancelling task cannot be replaced, but a finished result (3..5) is dropped
		// by the new task.
		if (state == 1 || state == 2)
			return false;
		state = 0;
		// Wakes a worker blocked in waitWhileIdle.
		notifyAll();
		return true;
	}

	public synchronized byte takeResult() {
		byte result = state;
		// While nothing has finished, -1 is returned and the state is left alone.
		if (result < 3)
			return -1;
		state = -1;
		return result;
	}

	public synchronized boolean isIdle() {
		return state == -1 || state >= 3;
	}

	public synchronized boolean cancel() {
		// A running task only gets a request; the worker must answer it, so false is returned
		// here.
		if (state == 1) {
			state = 2;
			return false;
		}
		// An unclaimed task ends at once as cancelled.
		if (state == 0)
			state = 3;
		return state >= 3;
	}

	public synchronized boolean transition(byte next) {
		// Only 0 to 1 and 1 or 2 to 3..5 are allowed, so a cancelling task may still complete or
		// fail.
		if ((next == 1 && state == 0) || (next >= 3 && next <= 5 && (state == 1 || state == 2))) {
			state = next;
			return true;
		}
		return false;
	}

	public synchronized boolean isCancelRequested() {
		return state == 2;
	}

	public synchronized void confirmCancel() {
		if (state == 2)
			state = 3;
	}

	public synchronized boolean complete() {
		return transition((byte) 4);
	}

	public synchronized boolean fail(int code) {
		// The code is stored even when the transition is refused.
		status = code;
		return transition((byte) 5);
	}

	public synchronized boolean isRunning() {
		return state == 1;
	}

	public synchronized byte currentState() {
		return state;
	}

	public synchronized void waitWhileIdle() throws InterruptedException {
		// Returns on any state but -1, including a finished result not yet taken.
		while (state == -1)
			wait();
	}
}
