package com.zaldetia.daoflex;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Hands out connections of the DataSources that the server binds in JNDI under java:comp/env/.
 */
public final class JDBCConnection {

	private JDBCConnection() {
	}

	/**
	 * Looks the name, such as "jdbc/pharma", up as java:comp/env/NAME and opens a connection on it.
	 */
	public static Connection getConnection(String name) throws SQLException, NamingException {
		DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/" + name);
		return dataSource.getConnection();
	}

	/**
	 * Closes the connection; a null or a failing close is passed over, as it is called from finally
	 * blocks.
	 */
	public static void releaseConnection(Connection conn) {
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (SQLException e) {
			// nothing more can be done with a connection that does not close
		}
	}
}
