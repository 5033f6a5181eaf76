/*
 * Reads visit schedule rows, joined with salesman names, address text and visit comments, into
 * VisitDataDTO lists, and writes client change sets back to the visit_schedule table. Two queries
 * each have a matching set of create, update and delete helpers: one returns all rows and one is
 * filtered by a salesman's full name. Each helper reads a ChangeObject's new or previous
 * VisitDataDTO and runs one prepared statement per change. Update and delete find rows by
 * salesman_id, address_id and scheduled_date, the same three values joined into each DTO's uid.
 * Each _sync method applies deletes, then updates, then inserts under a JTA UserTransaction,
 * beginning one when none is active and otherwise joining the outer one and marking it on failure.
 */
package com.zaldetia.demo.pharmasales;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.daoflex.DateTimeConversion;
import com.zaldetia.daoflex.JDBCConnection;
import com.zaldetia.demo.pharmasales.dto.VisitDataDTO;

import flex.data.ChangeObject;
import flex.data.DataSyncException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/**
 * Every public method that touches the database gets its own jdbc/pharma connection through
 * JDBCConnection and releases it in a finally block, so no connection outlives a call; the private
 * helpers only use the one passed to them.
 */
public class VisitDataDAO extends VisitData  {

	public List getVisitData() {
		
	    if(logger.isDebugEnabled()){
	    	logger.debug("getVisitData(...)"); 
	    }
		// The inner joins to salesmen and addresses drop schedule rows whose salesman or address
		// row is missing. The LEFT JOIN keeps schedules with no visit and gives them a null
		// comments column, and a schedule with several visits comes back once per visit.
		String sql = "SELECT "+
		    "    visit_schedule.id as id,"+
		    "    visit_schedule.salesman_id as salesman_id, "+
		    "    visit_schedule.address_id as address_id,"+
		    "    visit_schedule.scheduled_date as scheduled_date,  "+
		    "    CONCAT(salesmen.fname, \" \", salesmen.lname) as fullname,"+
		    "    CONCAT(addresses.addr_line_1, \", \", addresses.city, \", \", addresses.state) as fulladdress,"+
		    "    visits.comments as comments"+
		    "    FROM (visit_schedule LEFT JOIN visits ON visit_schedule.id = visits.visit_schedule_id), salesmen, addresses "+
		    "    WHERE "+
		    "    visit_schedule.salesman_id = salesmen.id AND"+
		    "    visit_schedule.address_id = addresses.id";
		
		
		
		
		
		// Stays empty, not null, when no rows match.
		ArrayList list = new ArrayList();
		
		ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
        	
            conn = JDBCConnection.getConnection("jdbc/pharma");

            if(logger.isDebugEnabled()){
            	logger.debug(" SQL: " + sql );
            }
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            VisitDataDTO dto = null;
            // Collects the names of columns read as SQL NULL for the current row; it is cleared
            // once copied into the DTO, so it starts empty for the next row.
            StringBuffer nulls = new StringBuffer(256);
            
            while (rs.next()) {
                dto = new VisitDataDTO();
                
                // getLong returns 0 for SQL NULL, so wasNull, which must be checked right after
                // each getter, is what tells a real zero from a missing value and records it in
                // _nulls.
                dto.id = rs.getLong("id");
				if (rs.wasNull()) nulls.append("id|");
                dto.salesman_id = rs.getLong("salesman_id");
				if (rs.wasNull()) nulls.append("salesman_id|");
                dto.address_id = rs.getLong("address_id");
				if (rs.wasNull()) nulls.append("address_id|");
                // This wasNull refers to the getTimestamp call, the last ResultSet read, not to
                // the date conversion wrapped around it.
                dto.scheduled_date = DateTimeConversion.toUtilDate(rs.getTimestamp("scheduled_date"));
				if (rs.wasNull()) nulls.append("scheduled_date|");
                dto.fullname = rs.getString("fullname");
				if (rs.wasNull()) nulls.append("fullname|");
                dto.fulladdress = rs.getString("fulladdress");
				if (rs.wasNull()) nulls.append("fulladdress|");
                dto.comments = rs.getString("comments");
				if (rs.wasNull()) nulls.append("comments|");
                
				// uid joins the three key columns used by update and delete: salesman 7 and
				// address 12 give "|7|12|" followed by the date's toString text, or "null" when
				// scheduled_date holds null.
				dto.uid = "|"+dto.salesman_id+"|"+dto.address_id+"|"+dto.scheduled_date;				
				if (nulls.length() > 0) {
					// Drops the trailing pipe, so "id|comments|" becomes "id|comments"; rows with
					// no nulls leave _nulls untouched.
					dto._nulls = nulls.substring(0,nulls.length()-1);
					nulls.setLength(0);
				}

				
				list.add(dto);
            }
		} catch(Throwable te) {
			te.printStackTrace();
			throw new DAOException(te);
		} finally {
			// If getting the connection or preparing the statement failed, rs and stmt are still
			// null; the exception from close is swallowed by the empty catch, so the connection
			// release below still runs.
			try {
				rs.close();
				rs = null;
			} catch(Exception e){}
			try {
				stmt.close();
				stmt = null;
			} catch(Exception e){}
            JDBCConnection.releaseConnection(conn);
		}
        return list;
	}

	/**
	 * Inserts the change's new version, including the id the client supplied, since no key is
	 * generated here. SQLException propagates to the caller, and inside _sync it ends in a
	 * rollback.
	 */
	private ChangeObject doCreate_getVisitData(Connection conn, ChangeObject co) throws SQLException {
		PreparedStatement stmt = null;
		try {
			VisitDataDTO item;
			String sql = "INSERT INTO visit_schedule (id,salesman_id,address_id,scheduled_date) values (?,?,?,?)";
			stmt = conn.prepareStatement( sql );
			if(logger.isDebugEnabled()){
				logger.debug("doCreate() " + sql);
			}
	
			item = (VisitDataDTO)co.getNewVersion();

            if(logger.isDebugEnabled()){
            	 logger.debug("set id: "+item.id);
            }
            stmt.setLong(1, item.id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param id: "+item.id);
            }
            if(logger.isDebugEnabled()){
            	logger.debug("set salesman_id: "+item.salesman_id);
            }
            stmt.setLong(2, item.salesman_id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param salesman_id: "+item.salesman_id);
            }
            if(logger.isDebugEnabled()){
            	logger.debug("set address_id: "+item.address_id);
            }
            stmt.setLong(3, item.address_id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param address_id: "+item.address_id);
            }
        	if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(item.scheduled_date));
            stmt.setTimestamp(4, DateTimeConversion.toSqlTimestamp(item.scheduled_date));
            if(logger.isDebugEnabled()){
            	logger.debug("set param scheduled_date: "+item.scheduled_date);
            }

            //Execute sql query
			if(stmt.executeUpdate() == 0){
				// A zero update count is reported as a DAOException, not as a sync conflict.
				throw new DAOException("Failed inserting.");
			}
			
			// Stores back the same object read above, so the change's new version is unchanged.
			co.setNewVersion(item);
	
			return co;
		} finally {
			try {stmt.close();stmt = null;} catch(Exception e){};
		}	
	}

	/**
	 * Finds the row by the previous version's salesman_id, address_id and scheduled_date, not by
	 * id, so those three old values must still be in the table for the delete to match.
	 */
	private void doDelete_getVisitData(Connection conn, ChangeObject co) throws SQLException { 
		PreparedStatement stmt = null;
		try {
			VisitDataDTO item;
			StringBuffer sql;
				
			sql = new StringBuffer("DELETE FROM visit_schedule WHERE (salesman_id=? AND address_id=? AND scheduled_date=?)");
			
			item = (VisitDataDTO)co.getPreviousVersion();
				
			stmt = conn.prepareStatement(sql.toString());
			if(logger.isDebugEnabled()){
				logger.debug("doDelete() " + sql.toString());
			}
			if(logger.isDebugEnabled()){
				logger.debug("set salesman_id: "+item.salesman_id);
			}
			stmt.setLong(1, item.salesman_id);
			if(logger.isDebugEnabled()){
				logger.debug("set address_id: "+item.address_id);
			}
			stmt.setLong(2, item.address_id);
			if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(item.scheduled_date));
        	stmt.setTimestamp(3, DateTimeConversion.toSqlTimestamp(item.scheduled_date));
	
			//Execute sql query
			int rowCount = stmt.executeUpdate();
			if(rowCount == 0){
				// When no row matched the previous key values, the DataSyncException names the
				// three key properties and is the one failure that _sync rethrows unwrapped.
				throw new DataSyncException(co,null, Arrays.asList(new String[] {"salesman_id","address_id","scheduled_date"}));
			}
		}finally {
			try {stmt.close(); stmt = null;} catch(Exception e){};
		}
	}

	private void doUpdate_getVisitData(Connection conn, ChangeObject co) throws SQLException {
		
		// Each name is wrapped in commas before searching, so only whole names match: ",date," is
		// not found even though "scheduled_date" contains "date". Changed properties outside this
		// list, such as fullname, fulladdress and comments, are skipped.
		String updatableColumns = ",id,salesman_id,address_id,scheduled_date,";
	
		PreparedStatement stmt = null;	
		try {
			StringBuffer sql;   
			VisitDataDTO oldItem;
					
			sql = new StringBuffer("UPDATE visit_schedule SET ");
	
			oldItem = (VisitDataDTO)co.getPreviousVersion();
			
			String[]	names       = co.getChangedPropertyNames();
			// With nothing changed, it returns without touching the database, so no
			// DataSyncException can arise.
			if (names.length==0) return;
			int countOfUpdatableFields = 0;

		
			// Adds one "name = ?" per updatable changed name, with a comma before each after the
			// first; names {comments, scheduled_date, address_id} give "SET scheduled_date = ? ,
			// address_id = ? ".
			for(int i = 0; i < names.length; i++) {
				if(updatableColumns.indexOf("," + names[i] + ",") >= 0) {
					sql.append( (countOfUpdatableFields != 0 ? ", ":"") + names[i]+" = ? ");
					countOfUpdatableFields++;
				}
			}

			// Only non-updatable properties changed, so no statement is built or run.
			if(countOfUpdatableFields == 0) return;

			// The WHERE uses the previous version's keys, so an update that changes salesman_id,
			// address_id or scheduled_date still finds the old row.
			sql.append(" WHERE (salesman_id=? AND address_id=? AND scheduled_date=?)");
			stmt = conn.prepareStatement(sql.toString());

			if(logger.isDebugEnabled()){
				logger.debug("doUpdate() " + sql.toString());
			}

			Map    values      = co.getChangedValues();
			Object o           = null;
			int    paramIndex  = 0;

			// Walks the names in the same order and with the same test as the SET loop, so
			// parameter k binds the k-th SET column; the two loops must stay in step.
			for(int i = 0; i < names.length; i++) {
				if(updatableColumns.indexOf("," + names[i] + ",") >= 0){
					paramIndex++;
					o = values.get(names[i]);
                    // Date values become SQL timestamps; anything else, null included, goes to
                    // setObject as it stands.
                    if (o instanceof java.util.Date) {
                    	stmt.setObject(paramIndex, DateTimeConversion.toSqlTimestamp((java.util.Date)o));
                    } else {
                    	stmt.setObject(paramIndex, o);
                    }
				}
			}
						
			// where clause parameters
			
			paramIndex++;
			// After the SET loop paramIndex equals the number of SET columns, and the increment
			// above moves it to the first WHERE placeholder; with two SET columns the keys bind to
			// 3, 4 and 5.
			if(logger.isDebugEnabled()) logger.debug("set salesman_id: "+oldItem.salesman_id);
			stmt.setLong(paramIndex++, oldItem.salesman_id);
			if(logger.isDebugEnabled()) logger.debug("set address_id: "+oldItem.address_id);
			stmt.setLong(paramIndex++, oldItem.address_id);
			if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(oldItem.scheduled_date));
			stmt.setTimestamp(paramIndex++, DateTimeConversion.toSqlTimestamp(oldItem.scheduled_date));

			int rowCount = stmt.executeUpdate();
			// As in delete, a zero count means no row holds the previous key values any more.
			if(rowCount == 0){
				throw new DataSyncException(co,null, Arrays.asList(new String[] {"salesman_id","address_id","scheduled_date"}));
			}
		}finally {
			try {stmt.close(); stmt = null;} catch(Exception e){};
		}
	}

	/**
	 * Runs only the deletes in the list, in list order, and skips every other kind of change, so
	 * the same list can be passed through all three passes.
	 */
	private void getVisitData_deleteItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co = null;
		
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isDelete()) {
				doDelete_getVisitData(conn, co);
			}
		}
	}

	/**
	 * Runs only the updates; a change whose fields are all non-updatable does nothing.
	 */
	private void getVisitData_updateItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co = null;
		
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isUpdate()) {
				doUpdate_getVisitData(conn, co);
			}
		}
	}

	/**
	 * Runs only the creates; the ChangeObject returned by each insert is not kept here.
	 */
	private void getVisitData_insertItems(Connection conn, List items) throws SQLException {
		ChangeObject co = null;
	
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isCreate()) {
				doCreate_getVisitData(conn, co);
			}
		}
	}

	/**
	 * Hands back the very list it was given. If getConnection throws, it does so before the try,
	 * so there is nothing to release.
	 */
	public List getVisitData_deleteItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitData_deleteItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	public List getVisitData_updateItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitData_updateItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	public List getVisitData_insertItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitData_insertItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	/**
	 * The three passes each take and release a separate connection, so whether their statements
	 * commit or roll back together rests on the transaction begun or joined here.
	 */
	public List getVisitData_sync(List items) {
		
		logger.debug("getVisitData_sync(...)");
		UserTransaction userTransaction = null;
		// localTransaction records whether this call began the transaction and so may commit or
		// roll back, not merely mark it; commit turns true only after all three passes return.
		boolean localTransaction = false;
		boolean commit = false;
		
	    try {
			Context ctx = new InitialContext();

			String jndiName = "java:comp/UserTransaction";
			
			userTransaction = (UserTransaction)ctx.lookup(jndiName);
			// A null lookup result skips every change: the error is logged and the list comes back
			// unapplied, with no exception.
			if(userTransaction!=null) {
			    // A transaction is begun only when none is bound to the thread; any other status,
			    // including one already marked for rollback, is joined as it is.
			    if(userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
					localTransaction = true;
					userTransaction.begin();
					if(logger.isDebugEnabled()) { 
						logger.debug("BEGIN userTransaction");
					}
				} else {
					if(logger.isDebugEnabled()) { 
						logger.debug("START PARTICIPATING in external transaction");
					}
				}
				// Deletes run before updates and inserts, so an insert that reuses a deleted row's
				// salesman, address and date comes after that delete.
				getVisitData_deleteItems(items);
				getVisitData_updateItems(items);
				getVisitData_insertItems(items);
				commit = true;
			} else {
				logger.error("Cannot start/take part in a JTA transaction");
			}
		} catch (DataSyncException dse) {
			dse.printStackTrace();
			throw dse;
		} catch(Throwable te) {
			te.printStackTrace();
			throw new DAOException(te.getMessage(), te);
		} finally {
			// Only a transaction begun here is committed or rolled back; a joined one is left to
			// its owner and is marked rollback-only when the passes did not all finish.
			if(userTransaction!=null) {
				try {
					if(localTransaction) {
						if(commit) {
							userTransaction.commit();
							if(logger.isDebugEnabled()) { 
								logger.debug("COMMIT userTransaction");
							}
						} else {			
							userTransaction.rollback();
							if(logger.isDebugEnabled()) { 
								logger.debug("ROLLBACK userTransaction");		
							}
						}
					} else {
						if(!commit) {
							userTransaction.setRollbackOnly();
						}
						if(logger.isDebugEnabled()) { 
							logger.debug("Marked ROLLBACKONLY for external transaction");
						}
					}
				} catch (Exception e) {
					// A failed rollback or mark is logged, not thrown, so it cannot replace an
					// exception already in flight; a failed commit, with none in flight, is thrown.
					logger.error("Could not rollback/mark transaction for rollback", e);
					if(commit) {
						throw new DAOException(e.getMessage(), e);
					}
				}
			}
	    }
	    return items;
	}

	/**
	 * Same query and row mapping as getVisitData, narrowed to schedules whose salesman's fname and
	 * lname, joined by one space, equal fullName as the database compares strings.
	 */
	public List getVisitDataBySalesman(String fullName) {
		
	    if(logger.isDebugEnabled()){
	    	logger.debug("getVisitDataBySalesman(...)"); 
	    }
		String sql = "SELECT "+
		    "    visit_schedule.id as id,"+
		    "    visit_schedule.salesman_id as salesman_id, "+
		    "    visit_schedule.address_id as address_id,"+
		    "    visit_schedule.scheduled_date as scheduled_date,  "+
		    "    CONCAT(salesmen.fname, \" \", salesmen.lname) as fullname,"+
		    "    CONCAT(addresses.addr_line_1, \", \", addresses.city, \", \", addresses.state) as fulladdress,"+
		    "    visits.comments as comments"+
		    "    FROM (visit_schedule LEFT JOIN visits ON visit_schedule.id = visits.visit_schedule_id), salesmen, addresses "+
		    "    WHERE "+
		    "    visit_schedule.salesman_id = salesmen.id AND"+
		    "    visit_schedule.address_id = addresses.id AND"+
		    "    CONCAT(salesmen.fname, \" \", salesmen.lname)=?";
		
		
		
		
		
		ArrayList list = new ArrayList();
		
		ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
        	
            conn = JDBCConnection.getConnection("jdbc/pharma");

            if(logger.isDebugEnabled()){
            	logger.debug(" SQL: " + sql );
            }
            stmt = conn.prepareStatement(sql);
            if(logger.isDebugEnabled()) logger.debug(" set param[1] fullName: "+fullName);
            // fullName is bound as a parameter, not spliced into the SQL; a null binds SQL NULL,
            // which the = test never matches, so the list comes back empty.
            stmt.setString(1, fullName);
            rs = stmt.executeQuery();

            VisitDataDTO dto = null;
            // Reused across rows and cleared after each copy, as in getVisitData.
            StringBuffer nulls = new StringBuffer(256);
            
            while (rs.next()) {
                dto = new VisitDataDTO();
                
                dto.id = rs.getLong("id");
				if (rs.wasNull()) nulls.append("id|");
                dto.salesman_id = rs.getLong("salesman_id");
				if (rs.wasNull()) nulls.append("salesman_id|");
                dto.address_id = rs.getLong("address_id");
				if (rs.wasNull()) nulls.append("address_id|");
                dto.scheduled_date = DateTimeConversion.toUtilDate(rs.getTimestamp("scheduled_date"));
				if (rs.wasNull()) nulls.append("scheduled_date|");
                dto.fullname = rs.getString("fullname");
				if (rs.wasNull()) nulls.append("fullname|");
                dto.fulladdress = rs.getString("fulladdress");
				if (rs.wasNull()) nulls.append("fulladdress|");
                dto.comments = rs.getString("comments");
				if (rs.wasNull()) nulls.append("comments|");
                
				// Same uid format as getVisitData, so a row found through either query gets the
				// same uid.
				dto.uid = "|"+dto.salesman_id+"|"+dto.address_id+"|"+dto.scheduled_date;				
				if (nulls.length() > 0) {
					dto._nulls = nulls.substring(0,nulls.length()-1);
					nulls.setLength(0);
				}

				
				list.add(dto);
            }
		} catch(Throwable te) {
			te.printStackTrace();
			throw new DAOException(te);
		} finally {
			try {
				rs.close();
				rs = null;
			} catch(Exception e){}
			try {
				stmt.close();
				stmt = null;
			} catch(Exception e){}
            JDBCConnection.releaseConnection(conn);
		}
        return list;
	}

	/**
	 * Same insert as doCreate_getVisitData; the name filter used when reading plays no part here,
	 * so the inserted row need not belong to the salesman the client queried.
	 */
	private ChangeObject doCreate_getVisitDataBySalesman(Connection conn, ChangeObject co) throws SQLException {
		PreparedStatement stmt = null;
		try {
			VisitDataDTO item;
			String sql = "INSERT INTO visit_schedule (id,salesman_id,address_id,scheduled_date) values (?,?,?,?)";
			stmt = conn.prepareStatement( sql );
			if(logger.isDebugEnabled()){
				logger.debug("doCreate() " + sql);
			}
	
			item = (VisitDataDTO)co.getNewVersion();

            if(logger.isDebugEnabled()){
            	 logger.debug("set id: "+item.id);
            }
            stmt.setLong(1, item.id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param id: "+item.id);
            }
            if(logger.isDebugEnabled()){
            	logger.debug("set salesman_id: "+item.salesman_id);
            }
            stmt.setLong(2, item.salesman_id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param salesman_id: "+item.salesman_id);
            }
            if(logger.isDebugEnabled()){
            	logger.debug("set address_id: "+item.address_id);
            }
            stmt.setLong(3, item.address_id);
            if(logger.isDebugEnabled()){
            	logger.debug("set param address_id: "+item.address_id);
            }
        	if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(item.scheduled_date));
            stmt.setTimestamp(4, DateTimeConversion.toSqlTimestamp(item.scheduled_date));
            if(logger.isDebugEnabled()){
            	logger.debug("set param scheduled_date: "+item.scheduled_date);
            }

            //Execute sql query
			if(stmt.executeUpdate() == 0){
				throw new DAOException("Failed inserting.");
			}
			
			co.setNewVersion(item);
	
			return co;
		} finally {
			try {stmt.close();stmt = null;} catch(Exception e){};
		}	
	}

	/**
	 * Same delete as doDelete_getVisitData, matched by the previous version's three key values.
	 */
	private void doDelete_getVisitDataBySalesman(Connection conn, ChangeObject co) throws SQLException { 
		PreparedStatement stmt = null;
		try {
			VisitDataDTO item;
			StringBuffer sql;
				
			sql = new StringBuffer("DELETE FROM visit_schedule WHERE (salesman_id=? AND address_id=? AND scheduled_date=?)");
			
			item = (VisitDataDTO)co.getPreviousVersion();
				
			stmt = conn.prepareStatement(sql.toString());
			if(logger.isDebugEnabled()){
				logger.debug("doDelete() " + sql.toString());
			}
			if(logger.isDebugEnabled()){
				logger.debug("set salesman_id: "+item.salesman_id);
			}
			stmt.setLong(1, item.salesman_id);
			if(logger.isDebugEnabled()){
				logger.debug("set address_id: "+item.address_id);
			}
			stmt.setLong(2, item.address_id);
			if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(item.scheduled_date));
        	stmt.setTimestamp(3, DateTimeConversion.toSqlTimestamp(item.scheduled_date));
	
			//Execute sql query
			int rowCount = stmt.executeUpdate();
			if(rowCount == 0){
				throw new DataSyncException(co,null, Arrays.asList(new String[] {"salesman_id","address_id","scheduled_date"}));
			}
		}finally {
			try {stmt.close(); stmt = null;} catch(Exception e){};
		}
	}

	/**
	 * Same as doUpdate_getVisitData, including the whole-name column check and the rule that the
	 * SET and binding loops walk names identically.
	 */
	private void doUpdate_getVisitDataBySalesman(Connection conn, ChangeObject co) throws SQLException {
		
		String updatableColumns = ",id,salesman_id,address_id,scheduled_date,";
	
		PreparedStatement stmt = null;	
		try {
			StringBuffer sql;   
			VisitDataDTO oldItem;
					
			sql = new StringBuffer("UPDATE visit_schedule SET ");
	
			oldItem = (VisitDataDTO)co.getPreviousVersion();
			
			String[]	names       = co.getChangedPropertyNames();
			if (names.length==0) return;
			int countOfUpdatableFields = 0;

		
			for(int i = 0; i < names.length; i++) {
				if(updatableColumns.indexOf("," + names[i] + ",") >= 0) {
					sql.append( (countOfUpdatableFields != 0 ? ", ":"") + names[i]+" = ? ");
					countOfUpdatableFields++;
				}
			}

			if(countOfUpdatableFields == 0) return;

			sql.append(" WHERE (salesman_id=? AND address_id=? AND scheduled_date=?)");
			stmt = conn.prepareStatement(sql.toString());

			if(logger.isDebugEnabled()){
				logger.debug("doUpdate() " + sql.toString());
			}

			Map    values      = co.getChangedValues();
			Object o           = null;
			int    paramIndex  = 0;

			for(int i = 0; i < names.length; i++) {
				if(updatableColumns.indexOf("," + names[i] + ",") >= 0){
					paramIndex++;
					o = values.get(names[i]);
                    if (o instanceof java.util.Date) {
                    	stmt.setObject(paramIndex, DateTimeConversion.toSqlTimestamp((java.util.Date)o));
                    } else {
                    	stmt.setObject(paramIndex, o);
                    }
				}
			}
						
			// where clause parameters
			
			paramIndex++;
			// The keys bind right after the SET values; with one SET column they take 2, 3 and 4.
			if(logger.isDebugEnabled()) logger.debug("set salesman_id: "+oldItem.salesman_id);
			stmt.setLong(paramIndex++, oldItem.salesman_id);
			if(logger.isDebugEnabled()) logger.debug("set address_id: "+oldItem.address_id);
			stmt.setLong(paramIndex++, oldItem.address_id);
			if(logger.isDebugEnabled()) logger.debug("set scheduled_date: "+DateTimeConversion.toSqlTimestamp(oldItem.scheduled_date));
			stmt.setTimestamp(paramIndex++, DateTimeConversion.toSqlTimestamp(oldItem.scheduled_date));

			int rowCount = stmt.executeUpdate();
			if(rowCount == 0){
				throw new DataSyncException(co,null, Arrays.asList(new String[] {"salesman_id","address_id","scheduled_date"}));
			}
		}finally {
			try {stmt.close(); stmt = null;} catch(Exception e){};
		}
	}

	/**
	 * Deletes only, in list order; other changes are skipped.
	 */
	private void getVisitDataBySalesman_deleteItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co = null;
		
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isDelete()) {
				doDelete_getVisitDataBySalesman(conn, co);
			}
		}
	}

	/**
	 * Updates only; changes to non-updatable fields leave the table untouched.
	 */
	private void getVisitDataBySalesman_updateItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co = null;
		
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isUpdate()) {
				doUpdate_getVisitDataBySalesman(conn, co);
			}
		}
	}

	/**
	 * Creates only.
	 */
	private void getVisitDataBySalesman_insertItems(Connection conn, List items) throws SQLException {
		ChangeObject co = null;
	
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			co = (ChangeObject) iterator.next();
			if(co.isCreate()) {
				doCreate_getVisitDataBySalesman(conn, co);
			}
		}
	}

	/**
	 * Each pass gets its own connection and returns the caller's list unchanged.
	 */
	public List getVisitDataBySalesman_deleteItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitDataBySalesman_deleteItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	public List getVisitDataBySalesman_updateItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitDataBySalesman_updateItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	public List getVisitDataBySalesman_insertItems(List items) throws SQLException,
			NamingException {
		Connection conn = JDBCConnection.getConnection("jdbc/pharma");
		try {
			getVisitDataBySalesman_insertItems(conn, items);
		} finally {
			if(conn!=null) {
				JDBCConnection.releaseConnection(conn);
			}
		}
		return items;
	}

	/**
	 * Same transaction handling as getVisitData_sync, driven through the BySalesman passes in the
	 * same delete, update, insert order.
	 */
	public List getVisitDataBySalesman_sync(List items) {
		
		logger.debug("getVisitDataBySalesman_sync(...)");
		UserTransaction userTransaction = null;
		boolean localTransaction = false;
		boolean commit = false;
		
	    try {
			Context ctx = new InitialContext();

			String jndiName = "java:comp/UserTransaction";
			
			userTransaction = (UserTransaction)ctx.lookup(jndiName);
			if(userTransaction!=null) {
			    // As above, a transaction is begun only when none is bound to the thread.
			    if(userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
					localTransaction = true;
					userTransaction.begin();
					if(logger.isDebugEnabled()) { 
						logger.debug("BEGIN userTransaction");
					}
				} else {
					if(logger.isDebugEnabled()) { 
						logger.debug("START PARTICIPATING in external transaction");
					}
				}
				getVisitDataBySalesman_deleteItems(items);
				getVisitDataBySalesman_updateItems(items);
				getVisitDataBySalesman_insertItems(items);
				commit = true;
			} else {
				logger.error("Cannot start/take part in a JTA transaction");
			}
		} catch (DataSyncException dse) {
			dse.printStackTrace();
			throw dse;
		} catch(Throwable te) {
			te.printStackTrace();
			throw new DAOException(te.getMessage(), te);
		} finally {
			if(userTransaction!=null) {
				try {
					// Commits or rolls back only a transaction begun here; a joined one is only
					// marked when the passes failed.
					if(localTransaction) {
						if(commit) {
							userTransaction.commit();
							if(logger.isDebugEnabled()) { 
								logger.debug("COMMIT userTransaction");
							}
						} else {			
							userTransaction.rollback();
							if(logger.isDebugEnabled()) { 
								logger.debug("ROLLBACK userTransaction");		
							}
						}
					} else {
						if(!commit) {
							userTransaction.setRollbackOnly();
						}
						if(logger.isDebugEnabled()) { 
							logger.debug("Marked ROLLBACKONLY for external transaction");
						}
					}
				} catch (Exception e) {
					logger.error("Could not rollback/mark transaction for rollback", e);
					if(commit) {
						throw new DAOException(e.getMessage(), e);
					}
				}
			}
	    }
	    return items;
	}

	/**
	 * Shared by every instance; most debug text is built only when debug is enabled, though both
	 * _sync entry messages are passed to debug unguarded.
	 */
	static Logger logger = Logger.getLogger(VisitDataDAO.class);

}
