/*
 * Explorer node for one object of a connection. The label joins the object's label and API name
 * with optional stats: a record count, plus field, parent and child counts once the connection
 * holds the object's details. Loading first asks the connection for the object. It then builds a
 * Fields child and, if the flags allow, parent- and child-relationship nodes, and loads each one
 * in turn on the calling thread. The sort string follows the label-style preference, and children
 * keep their creation order.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.SobjectStats;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ExplorerObject extends ExplorerBase {
    private SobjectSummary sobject;
    /**
     * Together with includeChildren, decides which relationship nodes loadDetails creates.
     */
    private boolean includeParents;
    private boolean includeChildren;
    /**
     * In this class parentPrefix and subLevel are only stored and returned, through chainable
     * setters.
     */
    private String parentPrefix;
    private boolean subLevel;
    
    public ExplorerObject( ExplorerBase objects, SobjectSummary sobject, boolean includeParents, boolean includeChildren) {
        super(objects, sobject);
        
        this.sobject = sobject;
        this.includeParents = includeParents;
        this.includeChildren = includeChildren;
    }
    
    public SobjectSummary getSobject() {
        return sobject;
    }
    
    /**
     * With name "Acme__c" and label "Acme": api gives "Acme__c", api_label gives "Acme__c (Acme)",
     * label_api gives "Acme (Acme__c)", and any other style gives "Acme".
     */
    public String getSortString() {
        StringBuilder ss= new StringBuilder();
        
        ExplorerView.LabelStyleType style = Preferences.getExplorerLabelStyle();
        
        switch(style) {
            case api:
                ss.append(sobject.getName());
                break;
            
            case api_label:
                ss.append(sobject.getName());
                ss.append(" ("+sobject.getLabel() + ")");
                break;
            
            case label_api: 
                ss.append(sobject.getLabel());
                ss.append(" ("+sobject.getName()+ ")");
                break;
            default:
                ss.append(sobject.getLabel());
        }
        return ss.toString();
    }
    
    @Override
    public StyledString getLabelInternal() {
        StyledString styledLabelLocal = getLabelStyledString(sobject.getLabel(), sobject.getName(), null);
        ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
        if (!statsStyle.isNone()) {
            String stats = null;
            // A negative record count adds no record part; long style writes "records: ", short
            // style "rec: ".
            if (sobject.getRecordCount() >= 0) {
                if(statsStyle.isLong()) {
                    stats = "records: " + Utils.formatNumber(sobject.getRecordCount());
                }else {
                    stats = "rec: " + Utils.formatNumber(sobject.getRecordCount());
                }
            }
            // Field stats appear only once the connection has the object's details. They are
            // joined to any record part with two spaces, as in "rec: <n>  fld: 40  prn: 3  chl:
            // 5"; without a record part the field part starts the text.
            if(conn.isSobjectDetailsAvailable(sobject.getName())) {
                SobjectDetails details =conn.getSobjectInProgress(sobject.getName());
                SobjectStats sobjectStats = details.getStats();
                if(statsStyle.isLong()) {
                    stats = (Dtils.isBlank(stats)?"" : stats + "  ") + "fields: " + sobjectStats.getTotalFields() + "  parents: "+ sobjectStats.getParentRels() + "  children: "+ sobjectStats.getChildRels();
                }else {
                    stats = (Dtils.isBlank(stats)?"" : stats + "  ") + "fld: " + sobjectStats.getTotalFields() + "  prn: "+ sobjectStats.getParentRels() + "  chl: "+ sobjectStats.getChildRels();
                }
            }
            
            // Nothing is appended when neither part produced text.
            if (Dtils.isNotBlank(stats)) {
                styledLabelLocal.append(" [" + stats + "]", StyledString.QUALIFIER_STYLER);
            }
        }
        return styledLabelLocal;
    }

    public SobjectDetails getDetails() {
        return conn.getSobjectInProgress(sobject.getName());
    }

    @Override
    public Image getImage() {
        // The image is looked up once and then cached in the inherited field.
        if (image == null) {
            image = ImageProvider.getImage(sobject);
        }
        return image;
    }
    
    @Override
    public String toString() {
        return "ExplorerSobject ["+conn.getName()+ "/" +sobject.getUILabel()+"]";
    }
    
    @Override
    protected List<ExplorerBase> loadDetails(final IProgressMonitor monitor) {
        // Runs before any child node is built or loaded; its return value is not used.
        conn.getSobject(sobject.getName(), monitor);
        
        List<ExplorerBase> children = new ArrayList<>();
        
        ExplorerFields explorerFields = new ExplorerFields(this);
        children.add(explorerFields);
        
        ExplorerParentFields explorerParentFields = null;
        if (includeParents) {
            explorerParentFields = new ExplorerParentFields(this);
            children.add(explorerParentFields);
        }
        
        ExplorerChildFields explorerChildFields = null;
        if (includeChildren) {
            explorerChildFields = new ExplorerChildFields(this);
            children.add(explorerChildFields);
        }
        
        final ExplorerParentFields explorerParentFieldsFinal = explorerParentFields;
        final ExplorerChildFields explorerChildFieldsFinal = explorerChildFields;
        
        // Loads run one after another: fields first, then parents, then children, each only if its
        // node was created.
        explorerFields.fetchDetails(monitor);
        if(explorerParentFieldsFinal != null) {
            explorerParentFieldsFinal.fetchDetails(monitor);
        }
        if(explorerChildFieldsFinal != null) {
            explorerChildFieldsFinal.fetchDetails(monitor);
        }
        
        return children;
    }

    public String getParentPrefix() {
        return parentPrefix;
    }

    public ExplorerObject setParentPrefix(String parentPrefix) {
        this.parentPrefix = parentPrefix;
        return this;
    }

    /**
     * For example "c1/Account"; case is kept, unlike the lower-cased metadata key.
     */
    @Override
    public String getUniqueId() {
        return connId+"/"+sobject.getName();
    }

    public String getQualifiedName() {
        return sobject.getName();
    }

    public boolean isSubLevel() {
        return subLevel;
    }

    public ExplorerObject setSubLevel(boolean subLevel) {
        this.subLevel = subLevel;
        return this;
    }
    
    /**
     * False keeps children in insertion order: Fields, then Parents, then Children.
     */
    @Override
    protected boolean isSortChildrenAfterLoading() {
        return false;
    }

    public String getSobjectName() {
        return this.sobject.getName();
    }
    
}
