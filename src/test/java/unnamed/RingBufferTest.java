package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The editor's undo records: pushed on each change, popped newest first, the oldest dropped once full. */
public class RingBufferTest {

	@Test
	public void undoPopsNewestFirstAndDropsTheOldestWhenFull() {
		RingBuffer<String> undo = new RingBuffer<String>(3);
		undo.push("a");
		undo.push(null);
		undo.push("b");
		undo.push("c");
		undo.push("d");
		assertEquals("d", undo.peek());
		assertEquals("d", undo.pop());
		assertEquals("c", undo.pop());
		assertEquals("b", undo.pop());
		assertNull(undo.pop());
	}
}
