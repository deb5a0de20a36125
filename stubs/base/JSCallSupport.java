// Stands in for the host platform's browser JavaScript bridge (base.JSCallSupport).
package base;

public interface JSCallSupport {
	String executeJS(String script);

	Object eval(String js);

	String callFunction(String functionName, Object[] functionArguments);
}
