/*
 * Checks the labels of the active custom labels editor and records warning markers for gaps.
 * Markers of the Translations type for the group's connection user are cleared first, so warnings
 * from earlier runs do not pile up. Each label is then checked for an empty default value and for
 * any language whose translation is empty.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.customlabels.CustomLabelsEditor;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.raldefen.renrotix.ui.model.CustomLabel;
import com.raldefen.renrotix.ui.model.Translations;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorPart;

public class ValidateCustomLabelsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {

		IEditorPart editor = Utils.getActiveEditor();

		// Any other active editor, or none, leaves existing markers untouched.
		if (editor instanceof CustomLabelsEditor) {
			validateCustomLabels(((CustomLabelsEditor) editor).getGroup());
		}
	}

	public void validateCustomLabels(ComponentGroup group) {

		Utils.removeAllMarkers(group.getConnection().getUsername(), "Translations");

		List<? extends Component> labels = group.getComponents();

		for (Component component : labels) {
			// Every component is assumed to be a CustomLabel; a component of another type would
			// fail this cast.
			CustomLabel label = (CustomLabel) component;

			if (StringUtils.isEmpty(label.getValue())) {
				logWarning(component, "Default value missing for key " + label.getFullName());
			}

			boolean translationMissing = false;
			Map<String, Translations> trans = (Map<String, Translations>) group.getAttribute("Translations");
			if (trans != null) {
				for (String langCode : trans.keySet()) {

					Translations tran = trans.get(langCode);

					if (StringUtils.isEmpty(tran.getCustomLabelTranslation(label.getFullName()).getLabel())) {
						translationMissing = true;
						// Stopping at the first empty language gives at most one translation
						// warning per label; a label missing both fr and de still logs one
						// warning.
						break;
					}
				}
			}

			if (translationMissing) {
				logWarning(component, "Some Translations are missing for key " + label.getFullName());
			}

		}
	}

	public void logWarning(Component component, String message) {
		Utils.createMarker(component, "Translations", IMarker.SEVERITY_WARNING, message);
	}

}
