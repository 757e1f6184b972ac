/*
 * Keeps loaded images in a Hashtable keyed by resource path. load returns a stored image, or loads
 * one through Utils.loadImageVariant with a leading slash and stores it. The key leaves out
 * charId, so a later call with another charId gets the image stored first.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ImageCache {
	public Hashtable cache = new Hashtable();

	private void put(Image image, String id) {
		if (cache.containsKey(id)) {
			return;
		}
		cache.put(id, image);
	}

	public Image load(String resourcePath, int charId) {
		if (cache.containsKey(resourcePath)) {
			return (Image) cache.get(resourcePath);
		}
		Image newImage = Utils.loadImageVariant("/" + resourcePath, charId);
		put(newImage, resourcePath);

		return newImage;
	}

	public void clear() {
		if (cache != null) {
			cache.clear();
		}
	}

}
