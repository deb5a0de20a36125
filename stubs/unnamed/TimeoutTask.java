// Stands in for the host platform's delayed task: runs a Runnable once delay milliseconds have passed
// (through Server.addTimeoutable).
package unnamed;

import base.Timeoutable;

import java.util.concurrent.atomic.AtomicLong;

public class TimeoutTask extends Timeoutable {
	private static final AtomicLong count = new AtomicLong();
	private final Runnable task;

	public TimeoutTask(long delay, Runnable task) {
		super(System.nanoTime() + delay * 1000000L, "TimeoutTask:" + count.incrementAndGet());
		this.task = task;
	}

	public void timeIsUpImpl() {
		task.run();
	}
}
