package com.raldefen.renrotix.internal.deployments.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A row of the deployments tree: a deployment or a folder grouping them. Equality rests on the
 * id, so a probe carrying only an id finds the stored deployment. Children only exist in the
 * tree built for display and are not saved.
 */
public abstract class DeploymentBase implements ChildrenProvider<DeploymentBase> {
	private String id = Utils.generateId(DeploymentConsts.DEPLOYMENT_PREFIX);
	private String name;
	private transient List<DeploymentBase> children = new ArrayList<>();

	public String getId() {
		return id;
	}

	public DeploymentBase setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public DeploymentBase setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public List<DeploymentBase> getChildren() {
		return children;
	}

	public void add(DeploymentBase child) {
		children.add(child);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DeploymentBase)) {
			return false;
		}
		return Objects.equals(id, ((DeploymentBase) obj).id);
	}
}
