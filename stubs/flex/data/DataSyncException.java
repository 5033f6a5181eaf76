/*
 * Stand-in for the data-management server's flex.data.DataSyncException, which no registry
 * serves: the conflict a sync reports when a change no longer matches the stored row.
 */
package flex.data;

import java.util.List;

public class DataSyncException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * serverVersion, the row as the server holds it, is not kept: the DAOs always pass null.
	 */
	public DataSyncException(ChangeObject change, Object serverVersion, List propertyNames) {
		super("Conflict on " + propertyNames);
	}
}
