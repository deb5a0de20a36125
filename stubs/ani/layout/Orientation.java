// Stands in for the host platform's sprite stage: the direction a scroll bar runs in.
package ani.layout;

public enum Orientation {
	Vertical
}
