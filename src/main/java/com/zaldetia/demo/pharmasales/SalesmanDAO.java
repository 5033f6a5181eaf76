/*
 * Reads every row of the salesmen table into DTOs and applies client change batches to it through
 * JDBC connections named "jdbc/pharma". A sync call opens a JTA transaction, or joins one already
 * running. It then runs all deletes, then all updates, then all inserts. Each phase has a public
 * wrapper that gets a connection, walks the list, and hands each matching change to a per-row SQL
 * method. A second query returns id plus a combined name for picking a salesman.
 */
package com.zaldetia.demo.pharmasales;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.daoflex.DateTimeConversion;
import com.zaldetia.daoflex.JDBCConnection;
import com.zaldetia.demo.pharmasales.dto.FullSalesmanDTO;
import com.zaldetia.demo.pharmasales.dto.SalesmanDTO;

import flex.data.ChangeObject;
import flex.data.DataSyncException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import javax.naming.Context;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * All methods log through the static logger declared at the end of the class.
 */
public class SalesmanDAO extends com.zaldetia.demo.pharmasales.Salesman {
    /**
     * Maps each row to a SalesmanDTO and records which columns came back as SQL NULL in its _nulls
     * field; any failure is printed and rethrown as a DAOException.
     */
    @SuppressWarnings("rawtypes")
	public java.util.List getSalesmen() {

    	if (logger.isDebugEnabled())
			logger.debug("getSalesmen(...)");

		String sql = "select * from salesmen";
		java.util.ArrayList list = new java.util.ArrayList();

		ResultSet rs = null;
		PreparedStatement stmt = null;
	    Connection conn = null;

		try {

			try {
				conn = JDBCConnection.getConnection("jdbc/pharma");				
				if (logger.isDebugEnabled())
					logger.debug(" SQL: " + sql);

				stmt = conn.prepareStatement(sql);

				rs = stmt.executeQuery();

				// One buffer serves all rows: it collects the names of NULL columns, each followed
				// by a pipe, and is cleared after each row that used it.
				StringBuffer nulls = new StringBuffer(256);
				SalesmanDTO dto;

				while (rs.next()) {
					dto = new SalesmanDTO();

					dto.id = rs.getLong("id");
					if (rs.wasNull())
						nulls.append("id|");

					dto.fname = rs.getString("fname");
					if (rs.wasNull())
						nulls.append("fname|");

					dto.lname = rs.getString("lname");
					if (rs.wasNull())
						nulls.append("lname|");
					// The uid is the id with a leading pipe, so id 42 gives "|42".
					dto.uid = "|"+dto.id;
					// The trailing pipe is cut off, so "fname|lname|" becomes "fname|lname"; a row
					// with no NULLs leaves _nulls unset.
					if (nulls.length() > 0){
						dto._nulls = nulls.substring(0, nulls.length() - 1);
						nulls.setLength(0);
					}

					list.add(dto);
				}
			} catch (Throwable te) {
				te.printStackTrace();
				throw new DAOException(te);
			}
		} finally {
			// If the connection or query failed, rs or stmt is still null and the close throws,
			// but the empty catch swallows it so the connection is still released.
			try {
				rs.close();
				rs = null;
			} catch (Exception ex) {

			}

			try {
				stmt.close();
				stmt = null;
			} catch (Exception ex) {

			}
            JDBCConnection.releaseConnection(conn);
		}

		return list;
	}

   /**
    * Inserts the change's new version with parameters in the column order id, fname, lname, and
    * returns the same ChangeObject after setting the same item back as its new version.
    */
   private ChangeObject doCreate_getSalesmen(Connection conn, ChangeObject co) throws SQLException {

      SalesmanDTO item;
      PreparedStatement stmt = null;

      try {
         String sql = "INSERT INTO salesmen (id,fname,lname) values (?,?,?)";

         stmt = conn.prepareStatement(sql);
         if(logger.isDebugEnabled())
            logger.debug("doCreate() " + sql);

         item = (SalesmanDTO) co.getNewVersion();
      
						if(logger.isDebugEnabled())
							logger.debug("set id: " + item.id);
				stmt.setLong(1, item.id);
                    if(logger.isDebugEnabled())
                       logger.debug("set param id: " + item.id);

                if(logger.isDebugEnabled())
							logger.debug("set fname: " + item.fname);
				stmt.setString(2, item.fname);
                    if(logger.isDebugEnabled())
                       logger.debug("set param fname: " + item.fname);

                if(logger.isDebugEnabled())
							logger.debug("set lname: " + item.lname);
				stmt.setString(3, item.lname);
                    if(logger.isDebugEnabled())
                       logger.debug("set param lname: " + item.lname);

         // Zero affected rows counts as a failed insert and aborts the batch.
         if (stmt.executeUpdate() == 0) {
            throw new DAOException("Failed inserting.");
         }

         co.setNewVersion(item);
         return co;

      } finally {
         try { if (stmt != null) stmt.close(); stmt = null;} catch (Exception e2) {}
      }
   }

   /**
    * Deletes by the id of the previous version; if no row matches, a DataSyncException naming the
    * id property reports the conflict back to the client.
    */
   private void doDelete_getSalesmen(Connection conn, ChangeObject co) throws SQLException {
      PreparedStatement stmt = null;

      try {
         StringBuffer sql = new StringBuffer("DELETE FROM salesmen WHERE (id=?)");
         SalesmanDTO item = (SalesmanDTO) co.getPreviousVersion();

         stmt = conn.prepareStatement(sql.toString());
         if(logger.isDebugEnabled())
            logger.debug("doDelete() " + sql.toString());

           if(logger.isDebugEnabled())
             logger.debug("set id: " + item.id);

          stmt.setLong(1, item.id);
         if (stmt.executeUpdate() == 0)
            throw new DataSyncException(co, null, Arrays.asList( new String[]{"id"} )  );

      } finally {
         try { if (stmt != null) stmt.close(); stmt = null;} catch (Exception e2) {}
      }
   }

   /**
    * Builds an UPDATE that sets only the changed properties that are also table columns, and
    * matches the row by the id of the previous version.
    */
   private void doUpdate_getSalesmen(Connection conn, ChangeObject co) throws SQLException {
      // The leading and trailing commas make the indexOf test match whole names only, so a
      // property "name" does not match inside "fname".
      String updatableColumns = ",id,fname,lname,";
      PreparedStatement stmt = null;
      try {
            StringBuffer sql = new StringBuffer("UPDATE salesmen SET ");
            SalesmanDTO oldItem = (SalesmanDTO) co.getPreviousVersion();

            int countOfUpdatableFields = 0;

            String[] names = co.getChangedPropertyNames();
            // An empty change set sends no SQL.
            if(names.length == 0)
              return;       // No changes at all

            for (int i = 0; i < names.length; i++) {
               if (updatableColumns.indexOf("," + names[i] + ",") >= 0) {
                  // For changed names [lname, notes, fname] this builds "UPDATE salesmen SET lname
                  // = ? , fname = ? " and skips notes.
                  sql.append((countOfUpdatableFields != 0 ? ", " : "") + names[i] + " = ? ");
                  countOfUpdatableFields++;
               }
            }

            // If only non-column properties changed, no SQL runs.
            if (countOfUpdatableFields == 0) // Nothing to update in this table
               return;

      sql.append(" WHERE (id=?)");
         stmt = conn.prepareStatement(sql.toString());
         if(logger.isDebugEnabled())
            logger.debug("doUpdate() " + sql.toString());

            java.util.Map values = co.getChangedValues();

    int paramIndex = 0;

                      // This loop must filter and order exactly like the one that built the SET
                      // clause, so that each value lands on its own placeholder.
                      for (int i = 0; i < names.length; i++) {
                          if (updatableColumns.indexOf("," + names[i] + ",") >= 0) {
               paramIndex ++;
                              Object o = values.get(names[i]);
                              // Date values are converted to SQL timestamps; all other values are
                              // passed as they are.
                              if(o instanceof java.util.Date)
                                 stmt.setObject(paramIndex,DateTimeConversion.toSqlTimestamp((java.util.Date)o));
                              else
                                   stmt.setObject(paramIndex,o);
                          }
                      }
               // Moves past the last SET placeholder to the WHERE placeholder; in the example
               // above the old id becomes parameter 3.
               paramIndex ++;
         if(logger.isDebugEnabled())
            logger.debug("set id: " + oldItem.id);

                  // Using the previous version's id still finds the row when id itself is among
                  // the changed columns.
                  stmt.setLong(paramIndex++, oldItem.id);

         // No matching row means the row was changed or removed by someone else, reported as a
         // DataSyncException on id.
         if (stmt.executeUpdate() == 0)
            throw new DataSyncException(co,null, Arrays.asList( new String[]{"id"} ) );

      } finally {
         try { if (stmt != null) stmt.close(); stmt = null;} catch (Exception e2) {}
      }
   }
                   
	/**
	 * Picks out the delete changes from a mixed batch; the update and insert helpers below do the
	 * same for their kind, all on the caller's connection.
	 */
	private void getSalesmen_deleteItems(Connection conn, java.util.List items)
			throws java.sql.SQLException, javax.naming.NamingException {
		ChangeObject co = null;
		for (Iterator n = items.iterator(); n.hasNext();) {
			co = (ChangeObject) n.next();
			if (co.isDelete()) {
            doDelete_getSalesmen(conn, co);
			}
		}
	}

	private void getSalesmen_updateItems(Connection conn, java.util.List items)
			throws java.sql.SQLException, javax.naming.NamingException {
		ChangeObject co = null;
		for (Iterator n = items.iterator(); n.hasNext();) {
			co = (ChangeObject) n.next();
			if (co.isUpdate()) {

            doUpdate_getSalesmen(conn, co);

			}
		}
	}

	private void getSalesmen_insertItems(Connection conn, java.util.List items)
			throws java.sql.SQLException {
		ChangeObject co = null;		

		for (Iterator n = items.iterator(); n.hasNext();) {
			co = (ChangeObject) n.next();
			if (co.isCreate()) {
            doCreate_getSalesmen(conn, co);
			}
		}
	}

	/**
	 * Each public phase gets its own connection and always releases it. It returns the same list
	 * it was given, so all three phases can be run on one list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public java.util.List getSalesmen_deleteItems(java.util.List items) throws java.sql.SQLException, javax.naming.NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");

		try {
			getSalesmen_deleteItems(conn, items);
		} finally {
         if(conn != null)
            JDBCConnection.releaseConnection(conn);
		}

		return items;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public java.util.List getSalesmen_updateItems(java.util.List items)	throws java.sql.SQLException, javax.naming.NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");

		try {
			getSalesmen_updateItems(conn, items);
		} finally {
         if(conn != null)
            JDBCConnection.releaseConnection(conn);
		}

		return items;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public java.util.List getSalesmen_insertItems(java.util.List items) throws java.sql.SQLException, javax.naming.NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");

		try {
			getSalesmen_insertItems(conn, items);
		} finally {
         if(conn != null)
            JDBCConnection.releaseConnection(conn); 
		}
		return items;
	}

	/**
	 * Applies a mixed change list in three passes, deletes then updates then inserts, and returns
	 * the list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public java.util.List getSalesmen_sync(java.util.List items) {
		logger.debug("getSalesmen_sync(...)");

		UserTransaction userTransaction = null;
		boolean localTransaction = false;
		boolean commit = false;

		try {
			Context ctx = new javax.naming.InitialContext();
			String jndiName = "java:comp/UserTransaction";
			userTransaction = (UserTransaction) ctx.lookup(jndiName);

			// If no UserTransaction is found, nothing is applied, an error is logged, and the list
			// comes back unchanged.
			if (userTransaction != null) {
				// A transaction is begun here only when none is active; localTransaction records
				// that this method owns it and must end it.
				if (userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
					localTransaction = true;
					userTransaction.begin();
					if (logger.isDebugEnabled())
						logger.debug("BEGIN userTransaction");
				} else {
					if (logger.isDebugEnabled())
						logger.debug("START PARTICIPATING in external transaction");
				}


				getSalesmen_deleteItems(items);

				getSalesmen_updateItems(items);

				getSalesmen_insertItems(items);

				// Set only after all three phases succeed, so any exception leaves it false and
				// leads to rollback.
				commit = true;

			} else
				logger.error("Cannot start/take part in a JTA transaction");

		} catch (DataSyncException dse) {
			// Sync conflicts are rethrown as they are so the client receives them; all other
			// failures are wrapped in a DAOException.
			dse.printStackTrace();
			throw dse;
		} catch (Throwable te) {
			te.printStackTrace();
			throw new DAOException(te.getMessage(), te);
		} finally {
			// An owned transaction is committed or rolled back here. A joined one is only marked
			// rollback-only on failure and left for its owner to finish.
			if (userTransaction != null) {
				try {
					if (localTransaction) {
						if (commit) {
							userTransaction.commit();
							if (logger.isDebugEnabled())
								logger.debug("COMMIT userTransaction");
						} else {
							userTransaction.rollback();
							if (logger.isDebugEnabled())
								logger.debug("ROLLBACK userTransaction");
						}
					} else {
						if(! commit)
							userTransaction.setRollbackOnly();
						if (logger.isDebugEnabled())
							logger.debug("Marked ROLLBACKONLY for external transaction");					
                    }
				} catch (Exception e) {
					logger.error("Could not rollback/mark transaction for rollback", e);
					// A failed commit is rethrown. A failed rollback is only logged, so the
					// exception that caused it keeps propagating.
					if (commit)
						throw new DAOException(e.getMessage(), e);
				}
			}
		}

		return items;
	}

    
    /**
     * Same read pattern as getSalesmen, but each FullSalesmanDTO carries only the id and the first
     * and last name joined with one space, and no uid is set.
     */
    public java.util.List getSalesmenCombo() {

    	if (logger.isDebugEnabled())
			logger.debug("getSalesmenCombo(...)");

		String sql = "select id, CONCAT(fname, \" \", lname) as fullname from salesmen";
		java.util.ArrayList list = new java.util.ArrayList();

		ResultSet rs = null;
		PreparedStatement stmt = null;
	    Connection conn = null;

		try {

			try {
				conn = JDBCConnection.getConnection("jdbc/pharma");				
				if (logger.isDebugEnabled())
					logger.debug(" SQL: " + sql);

				stmt = conn.prepareStatement(sql);

				rs = stmt.executeQuery();

				StringBuffer nulls = new StringBuffer(256);
				FullSalesmanDTO dto;

				while (rs.next()) {
					dto = new FullSalesmanDTO();

					dto.id = rs.getLong("id");
					if (rs.wasNull())
						nulls.append("id|");

					dto.fullname = rs.getString("fullname");
					if (rs.wasNull())
						nulls.append("fullname|");

					if (nulls.length() > 0){
						dto._nulls = nulls.substring(0, nulls.length() - 1);
						nulls.setLength(0);
					}

					list.add(dto);
				}
			} catch (Throwable te) {
				te.printStackTrace();
				throw new DAOException(te);
			}
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception ex) {

			}

			try {
				stmt.close();
				stmt = null;
			} catch (Exception ex) {

			}
            JDBCConnection.releaseConnection(conn);
		}

		return list;
	}
    
    
    /**
     * Shared by all instances.
     */
    static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(SalesmanDAO.class);
}
