package com.zaldetia.daoflex;

/**
 * Unchecked failure of a data access call; the DAOs wrap every error that is not a sync conflict
 * in it.
 */
public class DAOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
