// Stand-in for org.eclipse.wb.swt (WindowBuilder's SWTResourceManager), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Shared colors and fonts. Created fonts are cached and disposed with the display; callers must not dispose them.
 */
public class SWTResourceManager {
	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();

	static Display display() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** Returns a system color (SWT.COLOR_*). */
	public static Color getColor(int systemColorID) {
		return display().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(display(), rgb));
	}

	public static Font getFont(String name, int size, int style) {
		String key = name + '|' + size + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			if (fonts.isEmpty()) {
				display().disposeExec(SWTResourceManager::disposeFonts);
			}
			font = new Font(display(), name, size, style);
			fonts.put(key, font);
		}
		return font;
	}

	private static void disposeFonts() {
		for (Font font : fonts.values()) {
			font.dispose();
		}
		fonts.clear();
	}
}
