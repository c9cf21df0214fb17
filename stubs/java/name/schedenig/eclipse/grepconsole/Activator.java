// A small stand-in for the Grep Console Eclipse plug-in's Activator (name.schedenig.eclipse.grepconsole),
// which no package registry serves. Written from its one caller, ApplicationWorkbenchWindowAdvisor.
// Without the plug-in there is no "what's new" page to show, so the setting is only kept.
package name.schedenig.eclipse.grepconsole;

public class Activator {

	private boolean showWhatsNew = true;

	public void setShowWhatsNew(boolean showWhatsNew) {
		this.showWhatsNew = showWhatsNew;
	}
}
