// Stands in for the host platform's scheduled task (base.Timeoutable): runs timeIsUpImpl once its
// deadline (System.nanoTime based) has passed; Server.addTimeoutable schedules it, cancelTimeoutable
// drops it by id.
package base;

public abstract class Timeoutable {
	private final long deadline;
	private final String id;

	public Timeoutable(long deadlineNanos, String id) {
		this.deadline = deadlineNanos;
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public long getDeadline() {
		return deadline;
	}

	public abstract void timeIsUpImpl();
}
