/*
 * Editor input that opens a deployment details view, either for one DeploymentRun or for a
 * connection alone, and builds that view's widget on demand. Identity rests on the id field: the
 * run's Salesforce deployment id when a run is given, else a random UUID. Two inputs for the same
 * deployment id therefore compare equal, while two connection-only inputs never do.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DeploymentDetailsViewerInput extends WidgetedEditorInput {

    private String id = Utils.randomUuid();
    private DeploymentRun run;
    private Connection conn;

    public DeploymentDetailsViewerInput(Connection conn, DeploymentRun run) {
        this.conn = conn;
        this.run = run;

        // A run whose Salesforce id is null yields a null id, and any two such inputs are equal
        // under equals.
        this.id = run != null ? run.getSfdcDeploymentId() : this.id;
    }

    @Override
    public Image getImage() {
        return UIResources.getImage("icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        // The widget gets the title callback so it can retitle the editor as details load.
        return new DeploymentDetailsViewerWidget(comp, conn, run, getTitleCallback());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }

        DeploymentDetailsViewerInput other = (DeploymentDetailsViewerInput) obj;
        if (id == null) {
            if (other.id != null) { return false; }
        } else if (!id.equals(other.id)) { return false; }

        return true;
    }

    /**
     * Uses the run's deployment name and Salesforce id when a run exists; with no run the
     * connection must be non-null, since its name is used.
     */
    @Override
    public String getName() {
        if (run != null) {
            if (run.getDeployment() == null) {
                return "Deployment Details - " + Dtils.emptyIfNull(run.getSfdcDeploymentId());
            } else {
                return "Deployment Details - " + run.getDeployment().getName() + " (" + Dtils.emptyIfNull(run.getSfdcDeploymentId()) + ")";
            }
        }
        return "Deployment Details - " + conn.getName();
    }
}
