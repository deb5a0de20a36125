package unnamed;

import base.JSCallSupport;

import telvotia.testStart$1$ParseException;

/**
 * No JavaScript engine: each call only logs and returns null.
 */
public class StandaloneJSSupport implements JSCallSupport {
	public final StandaloneChat owner;

	public StandaloneJSSupport(StandaloneChat owner) {
		this.owner = owner;
	}

	public String executeJS(final String script) {
		try {
			owner.log("There is no JavascriptSupport for the StandaloneApp(executeJS)",
					script);
			return null;
		} catch (testStart$1$ParseException e) {
		}
		return null;
	}

	public Object eval(final String js) {
		try {
			owner.log("There is no JavascriptSupport for the StandaloneApp(eval)", js);
		} catch (testStart$1$ParseException e) {
		}
		return null;
	}

	public String callFunction(final String functionName,
			final Object[] functionArguments) {
		try {
			// The arguments array is appended through its default toString, not its elements.
			owner.log(
					"There is no JavascriptSupport for the StandaloneApp(callFunction)",
					functionName + functionArguments);
		} catch (testStart$1$ParseException e) {
		}
		return null;
	}
}
