package io.toro.coder.database.ui.navigator;

import java.util.Objects;

import org.eclipse.core.resources.IProject;

/**
 * The Databases node under an integrate instance project. Two nodes of the same project are
 * equal, so the node can be found again from a project name to refresh it.
 */
public class DatabaseList {

	private final IProject integrateInstanceProject;

	public DatabaseList(IProject integrateInstanceProject) {
		this.integrateInstanceProject = integrateInstanceProject;
	}

	public IProject getIntegrateInstanceProject() {
		return integrateInstanceProject;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseList
				&& Objects.equals(integrateInstanceProject, ((DatabaseList) obj).integrateInstanceProject);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(integrateInstanceProject);
	}
}
