/*
 * Reads a packed sprite resource in sections: images, then parts, then frames, then animations.
 * Each later section is handed this bank, so it can look up earlier sections by index. Images go
 * through one static Hashtable that every bank shares, so banks naming the same image get the same
 * Image object. For a path containing "link", a variant byte per image is read first, and the data
 * then comes from the path without the marker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ResourceBank {

    protected SceneElement[] parts;
    protected ComposedSprite[] frames;
    protected SpriteData[] animations;
    protected Image[] images;
    protected String[] imagePaths;

    /**
     * Keys are the plain image path, or "variant.path" for linked images. For example, variant 2
     * with "hero" gives "2.hero".
     */
    public static final Hashtable imageCache = new Hashtable();

    public boolean linked;
    public byte[] linkIds = null;
    public String path;

    /**
     * A path containing "link" names a file that starts with a byte count followed by one variant
     * byte per image. The real data is read from the path with the marker stripped. When appendPng is
     * true, ".png" is appended and variants are ignored.
     */
    public ResourceBank(String path, boolean appendPng) {
        this.path = path;
        if (path.indexOf("link") != -1) {
            linked = true;
            DataInputStream in = Utils.openResource(path);
            try {
                // If an IOException occurs on the count, linkIds stays null. If it occurs later,
                // the remaining entries stay 0.
                linkIds = new byte[in.readByte()];
                for (int i = 0; i < linkIds.length; i++) {
                    linkIds[i] = in.readByte();
                }
            } catch (IOException e) {
            } finally {
                try { in.close(); } catch (Exception e) {}
            }
            path = stripLinkMarker(path);
        }
        readResources(Utils.openResource(path), appendPng);
    }
	
    /**
     * 去掉给定字符串中的 "link" 子串及其后两个字符，并返回结果。
     */
    private static String stripLinkMarker(String path) {
        // For example, "/link01hero" finds "link" at index 1 and keeps "/" plus the text from
        // index 7, giving "/hero".
        return new StringBuffer().append(path.substring(0, path.indexOf("link"))).append(path.substring(path.indexOf("link") + 6)).toString();
    }
	
    private Image loadImageVariant(String key, byte variant) {
        // The variant prefix lets several variants of one file sit in the cache side by side.
        String cacheKey = new StringBuffer().append(variant).append(".").append(key).toString();
        if (imageCache.containsKey(cacheKey)) {
            return (Image) imageCache.get(cacheKey);
        }
        Image img = Utils.loadImageVariant(new StringBuffer().append("/").append(key).toString(), variant);
        imageCache.put(cacheKey, img);
        return img;
    }

    private Image loadImage(String key) {
        if (imageCache.containsKey(key)) {
            return (Image) imageCache.get(key);
        }
        Image img = Utils.loadImage(new StringBuffer().append("/").append(key).toString());
        imageCache.put(key, img);
        return img;
    }

    /**
     * Frames look up bank.parts as they load, so the parts section has to be read before the
     * frames section.
     */
    private void readResources(DataInputStream in, boolean appendPng) {
        try {
            // 读取图片
            byte imgCount = in.readByte();
            images = new Image[imgCount];
            imagePaths = new String[imgCount];
            for (int i = 0; i < imgCount; i++) {
                imagePaths[i] = in.readUTF();
                if (appendPng) {
                    imagePaths[i] = new StringBuffer().append(imagePaths[i]).append(".png").toString();
                }
                // With appendPng, the plain ".png" key is used. Otherwise a linked bank loads the
                // variant linkIds[i] for image i, and an unlinked bank uses the plain key.
                images[i] = (appendPng ? loadImage(imagePaths[i])
                        : (linked ? loadImageVariant(imagePaths[i], linkIds[i])
                                : loadImage(imagePaths[i])));
            }
            // 读取part
            short partCount = in.readShort();
            parts = new SceneElement[partCount];
            for (int j = 0; j < partCount; j++) {
                parts[j] = new SceneElement();
                parts[j].load(j, in, this);
            }
            // 读取帧
            short frameCount = in.readShort();
            frames = new ComposedSprite[frameCount];
            for (int j = 0; j < frameCount; j++) {
                frames[j] = new ComposedSprite(); // 帧
                frames[j].load(j, in, this);
            }
            // 读取动画
            short aniCount = in.readShort();
            animations = new SpriteData[aniCount];
            for (int j = 0; j < aniCount; j++) {
                animations[j] = new SpriteData(); // 动画
                animations[j].load(j, in, this);
            }
        } catch (Exception ignored) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Removes cache entries under imagePaths[i] and nulls this bank's references. Other banks
     * holding the same Image object keep their own reference.
     */
    public void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            imageCache.remove(imagePaths[i]);
            images[i] = null;
        }
    }
}
