/*
 * Stand-in for the data-management server's flex.data.ChangeObject, which no registry serves: one
 * change of a sync batch, with only the members that the DAOs and the stand-in host call.
 */
package flex.data;

import java.util.Map;

public class ChangeObject {

	private final Object previousVersion;
	private Object newVersion;
	private final String[] changedPropertyNames;
	private final Map changedValues;

	/**
	 * previousVersion is null for a create, newVersion is null for a delete.
	 */
	public ChangeObject(Object previousVersion, Object newVersion, String[] changedPropertyNames,
			Map changedValues) {
		this.previousVersion = previousVersion;
		this.newVersion = newVersion;
		this.changedPropertyNames = changedPropertyNames;
		this.changedValues = changedValues;
	}

	public Object getPreviousVersion() {
		return previousVersion;
	}

	public Object getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(Object newVersion) {
		this.newVersion = newVersion;
	}

	public String[] getChangedPropertyNames() {
		return changedPropertyNames;
	}

	public Map getChangedValues() {
		return changedValues;
	}

	public boolean isCreate() {
		return previousVersion == null;
	}

	public boolean isDelete() {
		return newVersion == null;
	}

	public boolean isUpdate() {
		return previousVersion != null && newVersion != null;
	}
}
