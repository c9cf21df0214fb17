// Stand-in for org.eclipse.tm4e (TextMate support), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.tm4e.ui.themes;

import org.eclipse.swt.custom.StyledText;

public interface ITheme {
	/** Sets the widget's foreground, background and selection colors from the theme. */
	void initializeViewerColors(StyledText styledText);
}
