/*
 * Typed view of a user record: most getters read one named field through the inherited accessors,
 * while prosets, reporting hierarchy text and a list of child users are held directly on the
 * object. The children link users into a tree that getCumulativeReportees walks recursively and
 * then caches, so the tree should be complete before the first count is requested.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UserRecord extends SfdcRecord implements ChildrenProvider<UserRecord>, UILabelProvider{

	private List<Proset> prosets;
	private String reportingHierarchy;
	/**
	 * Starts empty, so addChild works without a prior setChildren; setChildren swaps in the
	 * caller's list, which addChild then appends to.
	 */
	private List<UserRecord> children = new ArrayList<>();
	/**
	 * Null means not yet computed; the boxed type lets a count of zero be told apart from unknown.
	 */
	private Integer cumulativeReportees;

	public String getLicense() {
		return getParentValueString("profile.userlicense.name");
	}

	public boolean getActive() {
		Boolean active = getBoolean("isactive");
		// A missing or null isactive value reads as inactive.
		return active == null ? false : active.booleanValue();
	}

	public String getAlias() {
		return getString("alias");
	}

	public String getProfileId() {
		return getString("ProfileId");
	}
	
	public List<Proset> getProsets() {
		return prosets;
	}

	public UserRecord setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public String getReportingHierarchy() {
		return reportingHierarchy;
	}

	public UserRecord setReportingHierarchy(String reportingHierarchy) {
		this.reportingHierarchy = reportingHierarchy;
		return this;
	}

	public String getManagerId() {
		return getString("managerid");
	}

	public String getManagerName() {
		return getString("manager.name");
	}

	@Override
	public List<UserRecord> getChildren() {
		return children;
	}

	public UserRecord setChildren(List<UserRecord> children) {
		this.children = children;
		return this;
	}

	public UserRecord addChild(UserRecord child) {
		children.add(child);
		return this;
	}
	
	public String getTitle() {
		return getString("title");
	}

	public String getDivision() {
		return getString("division");
	}

	public String getDepartment() {
		return getString("department");
	}

	public String getEmail() {
		return getString("email");
	}

	public String getUsername() {
		return getString("username");
	}
	
	public UserRecord setUsername(String value) {
		setField("username", value);
		return this;
	}

	public String getUserType() {
		return getString("usertype");
	}
	
	public UserRecord setUserType(String value) {
		setField("usertype", value);
		return this;
	}

	public String getEmployeeNumber() {
		return getString("EmployeeNumber");
	}

	public ZonedDateTime getLastlogindate() {
		return getDatetime("lastlogindate");
	}

	public String getProfileName() {
		return getString("profile.name");
	}

	public String getRoleName() {
		return getString("Userrole.name");
	}

	public String getRoleId() {
		return getString("UserRoleId");
	}

	public String getFirstName() {
		return getString("firstname");
	}
	
	public String getLastName() {
		return getString("lastname");
	}
	
	// Counts direct and indirect reportees; computed once and cached
	public int getCumulativeReportees() {
		if(cumulativeReportees == null) {
			AtomicInteger count = new AtomicInteger(0);
			// Each child adds itself plus its own reportees. If A has children B and C, and B has
			// child D, then D gives 0, B gives 1 and C gives 0, so A = (1+1)+(0+1) = 3. The
			// AtomicInteger only serves as a counter the lambda can update.
			getChildren().forEach(user -> count.addAndGet(user.getCumulativeReportees() + 1));
			// Later addChild or setChildren calls do not update the cached value.
			cumulativeReportees = count.get();
		}
		return cumulativeReportees;
	}

	public String getCompany() {
		return getString("CompanyName");
	}
	
	@Override
	public String getUILabel() {
		return getName();
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
