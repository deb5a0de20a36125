// Stands in for the host platform's marker for a TextPanel's owner (base.PrivateFrameParent); the
// chat channel is one.
package base;

public interface PrivateFrameParent {
}
