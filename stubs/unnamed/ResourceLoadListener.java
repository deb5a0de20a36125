// Stands in for the host platform's resource-download callback: told the resource name, its data and
// checksum once loading has ended.
package unnamed;

public interface ResourceLoadListener {
	void onResourceReceived(String resourcesName, byte[] data, String resourceChecksum);
}
