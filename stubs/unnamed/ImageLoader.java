// Stands in for the host platform's image source: anything that hands out images by path
// (base.module.Server is one).
package unnamed;

import base.KImage;

public interface ImageLoader {
	KImage getImage(String path);
}
