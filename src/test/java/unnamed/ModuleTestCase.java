package unnamed;

import org.junit.After;

/** Base of the module tests: the module a test started (t) is ended after the test. */
public abstract class ModuleTestCase<S extends ModuleTestSupport> {
	protected S t;

	@After
	public void stopModule() throws Exception {
		if (t != null) {
			t.stop();
		}
	}
}
