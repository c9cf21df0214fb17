/*
 * Edits a DelaySettings value as a type combo and a free-text field of "key=value" pairs separated
 * by ";". Picking a type fills the text with that type's template. getSettings parses the current
 * text into a property map on the widget's own DelaySettings, and setSettings replaces that object
 * and renders it back into both controls.
 */
package com.raldefen.renrotix.internal.apexlooper;

import com.raldefen.common.core.utils.DelaySettings;
import com.raldefen.common.core.utils.DelayType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DelayWidget extends RfeFillingComposite {
	private KeyValueCombo typeCbo;
	private RfeText txtProps;
	private DelaySettings settings = new DelaySettings();
	
	public DelayWidget(Composite parent) {
		super(parent, SWT.NONE, 2);
		setLayoutData(Utils.newGridDataFillingHorizontal());
		
		// The keys none, fixed, random and exponential must match DelayType constant names,
		// because getCurrentType passes the combo text to valueOf.
		typeCbo = new KeyValueCombo(this, 
				Dtils.mapOf("none", "None", "fixed", "Fixed", "random", "Random", "exponential", "Exponential"), 
				"fixed");
		// Changing the type overwrites whatever the user typed with the new type's template.
		typeCbo.addModifyListener(Utils.newModifyListener(val -> updateProps()));
		
		txtProps = new RfeText(this);
		updateProps();
		// The widget first shows the template for "fixed", then overwrites both controls with the
		// default DelaySettings model.
		syncModelToUI();
	}
	
	private void updateProps() {
		switch(getCurrentType()) {
		case none:
			txtProps.setText("");
			break;
		case fixed:
		case exponential:
			txtProps.setText("delay=1000"); 
			break;
		case random:
			txtProps.setText("min=1000; max=10000");
			break;
		}
	}
	
	private DelayType getCurrentType() {
		// Any text that is not a DelayType constant name makes valueOf throw
		// IllegalArgumentException.
		return DelayType.valueOf(typeCbo.getText());
	}

	public DelaySettings getSettings() {
		syncUIToModel();
		return settings;
	}

	private void syncUIToModel() {
		this.settings.setType(getCurrentType());
		Map<String, Object> props = new HashMap<String, Object>();
		// Blank text becomes "delay=0". An example: "min=1000; max=10000" splits into "min=1000"
		// and " max=10000", and each key and value is trimmed.
		String[] entries = Dtils.firstNotBlank(txtProps.getText(), "delay=0").split(";");
		for(String entry: entries) {
			String[] parts = entry.split("=");
			// Entries with no "=" or with more than one are silently dropped. Values are kept as
			// strings, not numbers.
			if(parts.length == 2)
				props.put(parts[0].trim(), parts[1].trim());
		}
		this.settings.setProperties(props);
	}

	public DelayWidget setSettings(DelaySettings settings) {
		// A null argument is replaced by a fresh DelaySettings, so later calls always have a
		// model.
		this.settings = Dtils.firstNotNull(settings, new DelaySettings());
		syncModelToUI();
		
		return this;
	}

	private void syncModelToUI() {
		// The type is set before the properties text, so any template written by a type change is
		// then replaced by the model's own properties.
		typeCbo.setText(this.settings.getType().name());
		StringBuilder sb = new StringBuilder();
		this.settings.getProperties().keySet().forEach(
				key -> sb.append("; " + key + "=" + this.settings.getProperties().get(key)));
		// Only leading ';' characters are stripped. For {delay=1000} the built text "; delay=1000"
		// becomes " delay=1000", and the trimming on parse absorbs the leftover space.
		txtProps.setText(StringUtils.stripStart(sb.toString(), ";"));
	}
}
