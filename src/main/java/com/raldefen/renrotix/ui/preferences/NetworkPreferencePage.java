/*
 * A grid-layout preference page for network settings. It holds the proxy detection mode, manual
 * proxy host, port, username and password, an option to ignore certificate errors, and connection
 * and read timeouts. Building the page also runs proxy detection so the current result can appear
 * in the label of the auto-detect option.
 */
package com.raldefen.renrotix.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference Page responsible for all network related settings like Proxy etc
 * 
 * 
 */
public class NetworkPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public static final String Id = "com.raldefen.renrotix.ui.preferences.NetworkPreferencePage";

	public NetworkPreferencePage()
	{
		super(GRID);
	}
	
	@Override
	protected void createFieldEditors() 
	{
		// If detection throws, the stack trace is printed and proxy stays null, so the option
		// reads "Detection Status: null".
		String proxy = null;
		try
		{
			// Detection runs again each time the page contents are built, and it happens on the
			// thread that builds them.
			proxy = new ProxyVoleDetector().toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// One column with a surrounding group box. The stored values are the full keys, e.g.
		// choosing Manual saves "network.proxyDetectionManual" under network.proxyDetection.
		addField(new RadioGroupFieldEditor("network.proxyDetection", "Proxy Detection", 1, new String[][]{ 
			{"Auto Detect (Detection Status: " + proxy + ")", "network.proxyDetectionAuto"},
			{"Manual", "network.proxyDetectionManual"}
		}, getFieldEditorParent(), true));
		addField(new LabelFieldEditor("Manual Proxy Settings", getFieldEditorParent()));
		addField(new StringFieldEditor("network.proxyHost", "Proxy Host", getFieldEditorParent()));
		addField(new IntegerFieldEditor("network.proxyPort", "Proxy Port", getFieldEditorParent()));
		addField(new StringFieldEditor("network.proxyUsername", "Proxy Username", getFieldEditorParent()));
		StringFieldEditor fieldEditor = new StringFieldEditor("network.proxyPassword", "Proxy Password", getFieldEditorParent());
		// Masks the typed password with '*'. The echo character is set on the editor's text
		// control after the editor is constructed and before it is added.
		fieldEditor.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(fieldEditor);
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		
		addField(new BooleanFieldEditor("network.ignoreCertErrors", "Ignore Certificate Errors", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new LabelFieldEditor("Connection Timeout Settings", getFieldEditorParent()));
		addField(new IntegerFieldEditor("network.connectionTimeout", "Connection Timeout (secs)", getFieldEditorParent()));
		addField(new IntegerFieldEditor("network.readTimeout", "Read Timeout (secs)", getFieldEditorParent()));
	}
	
	
	@Override
	public void init(IWorkbench workbench) 
	{
		// Binds all editors to the shared store before the page's controls are created.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Network");
		setTitle("Network");
	}

}
