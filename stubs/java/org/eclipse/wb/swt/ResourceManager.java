// Stand-in for org.eclipse.wb.swt (WindowBuilder's ResourceManager), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.wb.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.osgi.framework.Bundle;

/**
 * Plugin images by bundle symbolic name and path. Images are cached here and disposed with the display.
 * A missing image yields a blank 16x16 placeholder, never null.
 */
public class ResourceManager {
	// Corners for decorateImage
	public static final int TOP_LEFT = 1;
	public static final int TOP_RIGHT = 2;
	public static final int BOTTOM_LEFT = 3;
	public static final int BOTTOM_RIGHT = 4;

	private static final Map<String, Image> images = new HashMap<>();

	/** Returns the cached image at path inside the given bundle (classpath when OSGi is not running). */
	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + ":" + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			if (images.isEmpty()) {
				SWTResourceManager.display().disposeExec(ResourceManager::disposeImages);
			}
			image = getPluginImageDescriptor(symbolicName, path).createImage(false);
			if (image == null) {
				image = new Image(SWTResourceManager.display(), blankImageData());
			}
			images.put(key, image);
		}
		return image;
	}

	public static ImageDescriptor getPluginImageDescriptor(String symbolicName, String path) {
		URL url = findEntry(symbolicName, path);
		return url != null ? ImageDescriptor.createFromURL(url) : ImageDescriptor.createFromImageDataProvider(zoom -> blankImageData());
	}

	/** Returns a new image (owned by the caller) with overlay drawn in the given corner of base. */
	public static Image decorateImage(Image base, Image overlay, int corner) {
		if (base == null) {
			return null;
		}
		if (overlay == null) {
			return new Image(base.getDevice(), base, org.eclipse.swt.SWT.IMAGE_COPY);
		}
		Rectangle b = base.getBounds();
		Rectangle o = overlay.getBounds();
		CompositeImageDescriptor composite = new CompositeImageDescriptor() {
			@Override
			protected void drawCompositeImage(int width, int height) {
				drawImage(createCachedImageDataProvider(base), 0, 0);
				int x = corner == TOP_RIGHT || corner == BOTTOM_RIGHT ? b.width - o.width : 0;
				int y = corner == BOTTOM_LEFT || corner == BOTTOM_RIGHT ? b.height - o.height : 0;
				drawImage(createCachedImageDataProvider(overlay), x, y);
			}

			@Override
			protected Point getSize() {
				return new Point(b.width, b.height);
			}
		};
		return composite.createImage();
	}

	private static URL findEntry(String symbolicName, String path) {
		if (Platform.isRunning()) {
			Bundle bundle = Platform.getBundle(symbolicName);
			URL url = bundle != null ? bundle.getEntry(path) : null;
			if (url != null) {
				return url;
			}
		}
		String resource = path.startsWith("/") ? path.substring(1) : path;
		return ResourceManager.class.getClassLoader().getResource(resource);
	}

	private static ImageData blankImageData() {
		ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[16 * 16]; // fully transparent
		return data;
	}

	private static void disposeImages() {
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
	}
}
