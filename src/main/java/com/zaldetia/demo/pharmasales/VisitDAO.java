/*
 * Reads visit rows and applies lists of ChangeObject edits back to the visits table over JDBC. Two
 * queries, one for all visits and one for a single salesman's visits by full name, join visits,
 * visit_schedule and salesmen. Each result row becomes a VisitDTO carrying a uid and the names of
 * its null columns. Each query has its own sync method, which runs a delete pass, then an update
 * pass, then an insert pass inside a JTA UserTransaction. Each pass takes its own connection from
 * jdbc/pharma and hands every ChangeObject of the matching kind to a per-row statement builder.
 * Deletes and updates find their row by the previous version's visit_schedule_id.
 */
package com.zaldetia.demo.pharmasales;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.daoflex.DateTimeConversion;
import com.zaldetia.daoflex.JDBCConnection;
import com.zaldetia.demo.pharmasales.dto.VisitDTO;

import flex.data.ChangeObject;
import flex.data.DataSyncException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/**
 * Overrides the query and write methods declared by Visit and has no instance fields, so every
 * call obtains and releases its own pooled connection.
 */
public class VisitDAO extends Visit {

	static Logger logger = Logger.getLogger(VisitDAO.class);

	public VisitDAO(){
		super();
	}

	/**
	 * Returns one VisitDTO per joined row, in the order the database yields them; an empty table
	 * gives an empty list rather than null.
	 */
	@Override
	public List getVisits(){
		if(logger.isDebugEnabled())
			logger.debug("getVisits(...)");

		// The inner-join conditions drop any visit whose schedule or salesman row is absent, and
		// salesman_id and address_id come from those joined tables rather than from visits.
		String sqlText = "SELECT   salesmen.id as salesman_id,   visit_schedule.address_id as address_id,    visits.visit_schedule_id as visit_schedule_id,    visits.visit_date as visit_date,    visits.contact_name as contact_name,    visits.comments as comments     FROM visits, salesmen, visit_schedule   WHERE visit_schedule.salesman_id = salesmen.id   AND visits.visit_schedule_id = visit_schedule.id";
		ArrayList queryResult = new ArrayList();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		try{
			conn = JDBCConnection.getConnection( "jdbc/pharma");
			VisitDTO dto;


			if(logger.isDebugEnabled())
				logger.debug(" SQL: " + sqlText);

			stmt = conn.prepareStatement(sqlText);

			rs = stmt.executeQuery();

			// One buffer serves every row: it collects the pipe-terminated names of null columns
			// and is emptied once they are copied into the DTO.
			StringBuffer nulls = new StringBuffer(256);
			while(rs.next()){
				dto = new VisitDTO();
				// getLong and the other primitive getters yield 0 for SQL NULL, so wasNull right
				// after each read is what tells a real 0 from a missing value.
				dto.salesman_id = rs.getLong("salesman_id");
				if(rs.wasNull()) nulls.append("salesman_id|");
				dto.address_id = rs.getLong("address_id");
				if(rs.wasNull()) nulls.append("address_id|");
				dto.visit_schedule_id = rs.getLong("visit_schedule_id");
				if(rs.wasNull()) nulls.append("visit_schedule_id|");
				dto.visit_date = DateTimeConversion.toUtilDate(rs.getTimestamp("visit_date"));
				if(rs.wasNull()) nulls.append("visit_date|");
				dto.contact_name = rs.getString("contact_name");
				if(rs.wasNull()) nulls.append("contact_name|");
				dto.comments = rs.getString("comments");
				if(rs.wasNull()) nulls.append("comments|");
				// The uid is built from visit_schedule_id alone, so a row with visit_schedule_id
				// 42 gets uid "|42".
				dto.uid = "|" + dto.visit_schedule_id;
				// Drops the trailing pipe: nulls "visit_date|comments|" becomes _nulls
				// "visit_date|comments"; a row with no nulls leaves _nulls untouched.
				if(nulls.length() > 0){
					dto._nulls = nulls.substring(0,nulls.length()-1);
					nulls.setLength(0);
				}
				queryResult.add(dto);
			}
		}catch(Throwable te){
			te.printStackTrace();
			throw new DAOException(te);
		}finally{
			try{ rs.close();	rs = null;		}catch(Exception e1){}
			try{ stmt.close();	stmt = null;		}catch(Exception e2){}
			JDBCConnection.releaseConnection(conn);
		};

		return queryResult;
	}
	/**
	 * Inserts the new version of a created item. Only the four columns stored in visits are
	 * written; salesman_id and address_id are not, since the query reads them through
	 * visit_schedule.
	 */
	private ChangeObject doCreate_getVisits(Connection conn,ChangeObject co) throws SQLException {
		String sqlText;
		PreparedStatement stmt = null;
		try{
			sqlText = "INSERT INTO visits (visit_schedule_id,visit_date,contact_name,comments) values (?,?,?,?)";

			stmt = conn.prepareStatement(sqlText);

			if(logger.isDebugEnabled())
				logger.debug("doCreate() " + sqlText);

			VisitDTO item = (VisitDTO)co.getNewVersion();
			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + item.visit_schedule_id);

			stmt.setLong(1, item.visit_schedule_id);

			if(logger.isDebugEnabled())
				logger.debug("set param visit_schedule_id: " + item.visit_schedule_id);

			if(logger.isDebugEnabled())
				logger.debug("set visit_date: " + DateTimeConversion.toSqlTimestamp(item.visit_date));

			// The java.util.Date held by the DTO is converted to a SQL timestamp before binding.
			stmt.setTimestamp(2, DateTimeConversion.toSqlTimestamp(item.visit_date));

			if(logger.isDebugEnabled())
				logger.debug("set param visit_date: " + item.visit_date);

			if(logger.isDebugEnabled())
				logger.debug("set contact_name: " + item.contact_name);

			stmt.setString(3, item.contact_name);

			if(logger.isDebugEnabled())
				logger.debug("set param contact_name: " + item.contact_name);

			if(logger.isDebugEnabled())
				logger.debug("set comments: " + item.comments);

			stmt.setString(4, item.comments);

			if(logger.isDebugEnabled())
				logger.debug("set param comments: " + item.comments);

			// A zero row count here raises DAOException, whereas the delete and update paths raise
			// DataSyncException.
			if(stmt.executeUpdate() == 0)
				throw new DAOException("Failed inserting.");

			// Stores the same DTO object back as the new version and returns the ChangeObject it
			// was given.
			co.setNewVersion(item);
			return co;
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}
	/**
	 * Deletes the row keyed by the previous version's visit_schedule_id; the new version is not
	 * read.
	 */
	private void doDelete_getVisits(Connection conn, ChangeObject co) throws SQLException{
		StringBuffer sqlText;
		PreparedStatement stmt = null;
		try{

			sqlText = new StringBuffer("DELETE FROM visits WHERE (visit_schedule_id=?)");
			VisitDTO item = (VisitDTO)co.getPreviousVersion();
			stmt = conn.prepareStatement(sqlText.toString());
			if(logger.isDebugEnabled())
				logger.debug("doDelete() " + sqlText.toString());

			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + item.visit_schedule_id);
			stmt.setLong(1, item.visit_schedule_id);


			// No row deleted means the row was missing, so a DataSyncException is raised for this
			// change with visit_schedule_id as the listed property.
			if(stmt.executeUpdate() == 0)
				throw new DataSyncException(co, null, Arrays.asList(new String[] {"visit_schedule_id"}));
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}

	/**
	 * Builds an UPDATE that sets only the changed properties that are real columns, then keys it
	 * on the old visit_schedule_id.
	 */
	private void doUpdate_getVisits(Connection conn, ChangeObject co) throws SQLException{
		// Leading and trailing commas make indexOf match whole names only: ",comments," is found,
		// while a property such as salesman_id, uid or _nulls is not and is skipped.
		String updatableColumns = ",visit_schedule_id,visit_date,contact_name,comments,";
		StringBuffer sqlText;
		PreparedStatement stmt = null;
		try{

			sqlText = new StringBuffer("UPDATE visits SET ");
			VisitDTO oldItem = (VisitDTO)co.getPreviousVersion();

			String[] names = co.getChangedPropertyNames();
			// Nothing changed, or only non-column properties changed, means no statement is issued
			// and no conflict is reported.
			if(names.length==0) return;
			int countOfUpdatableFields = 0;
			int ii;
			for(ii = 0; ii < names.length;ii++ )
				if (updatableColumns.indexOf("," + names[ii]+ "," )>=0 ){
						// For changed names {contact_name, salesman_id, visit_date} this appends
						// "contact_name = ? , visit_date = ? ", skipping salesman_id.
						sqlText.append((countOfUpdatableFields!=0?", ":"")
						+ names[ii] + " = ? ") ;
						countOfUpdatableFields ++;
				}

			if (countOfUpdatableFields==0) return;

			sqlText.append(" WHERE (visit_schedule_id=?)");

			stmt = conn.prepareStatement(sqlText.toString());
			if(logger.isDebugEnabled())
				logger.debug("doUpdate() " + sqlText.toString());

			Map values = co.getChangedValues();

			int paramIndex = 0;

			// This loop must apply the same filter in the same order as the SET loop above so that
			// each value lands on the placeholder of its own column.
			for(ii = 0; ii < names.length;ii++ ){
				if (updatableColumns.indexOf("," + names[ii]+ "," )>=0 ){
							paramIndex++;
							Object o = values.get(names[ii]);
							// Date values, including java.sql.Timestamp as a subclass, are
							// converted to a SQL timestamp; other values are bound as they are, a
							// null one included.
							if(o instanceof Date){
								stmt.setObject(paramIndex,DateTimeConversion.toSqlTimestamp((Date)o));
							}else{
								stmt.setObject(paramIndex,o);
							}
				}
			}
			// After n bound values the key placeholder is n+1: with two changed columns paramIndex
			// reaches 2 and the key is bound at 3.
			paramIndex++;
			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + oldItem.visit_schedule_id);
			// The key comes from the previous version, so a change to visit_schedule_id itself
			// updates the row found under its old value.
			stmt.setLong(paramIndex++, oldItem.visit_schedule_id);


			if(stmt.executeUpdate() == 0)
				throw new DataSyncException(co, null, Arrays.asList(new String[] {"visit_schedule_id"}));
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}

	/**
	 * Each pass walks the whole list and acts only on its own kind of change, so a mixed list is
	 * scanned three times in total.
	 */
	private void getVisits_deleteItems(Connection conn, List items) throws SQLException, NamingException{
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if( !co.isDelete() ) continue;
			doDelete_getVisits(conn, co);
		}
	}
	private void getVisits_updateItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if (!co.isUpdate()) continue;
			doUpdate_getVisits(conn, co);
		}
	}
	private void getVisits_insertItems(Connection conn, List items) throws SQLException{
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if (!co.isCreate()) continue;
			doCreate_getVisits(conn, co);
		}
	}

	/**
	 * The public pass methods each borrow one connection for the whole pass and release it even on
	 * failure; they return the same list they received.
	 */
	@Override
	public List getVisits_deleteItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisits_deleteItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}

	@Override
	public List getVisits_updateItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisits_updateItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}
	@Override
	public List getVisits_insertItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisits_insertItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}

	/**
	 * Applies a mixed list of changes as one unit of work. If no transaction is active it begins
	 * and ends its own; otherwise it joins the caller's and only marks it for rollback on failure.
	 */
	@Override
	public List getVisits_sync(List items){
		logger.debug("getVisits_sync(...)");

		UserTransaction userTransaction = null;
		boolean localTransaction = false;
		boolean commit = false;
		Context ctx;
		try {
			ctx = new InitialContext();
			String jndiName = "java:comp/UserTransaction";
			// A NamingException from this lookup is caught below and rethrown as DAOException;
			// userTransaction then stays null and the finally block does nothing.
			userTransaction = (UserTransaction)ctx.lookup(jndiName);
			if(userTransaction != null){

				// Only a transaction begun here is committed or rolled back here; localTransaction
				// records that ownership for the finally block.
				if(userTransaction.getStatus() == javax.transaction.Status.STATUS_NO_TRANSACTION){
					localTransaction = true;
					userTransaction.begin();
					if(logger.isDebugEnabled())
							logger.debug("BEGIN userTransaction");
				}else{
					if(logger.isDebugEnabled())
							logger.debug("START PARTICIPATING in external transaction");
				}
				// Deletes run first, then updates, then inserts, so an insert can reuse a
				// visit_schedule_id freed by a delete in the same list.
				getVisits_deleteItems(items);
				getVisits_updateItems(items);
				getVisits_insertItems(items);
				// commit is set only after all three passes return without throwing; any exception
				// leaves it false and leads to rollback.
				commit = true;
			}else{
				// With no UserTransaction nothing is written, and the list is returned unchanged
				// without an exception.
				logger.error("Cannot start/take part in a JTA transaction");
			}

		} catch (DataSyncException dse) {
			dse.printStackTrace();
			throw dse;
		} catch(Throwable te){
			te.printStackTrace();
			throw new DAOException(te.getMessage(), te);
		}finally{
			// Runs on success and on failure alike. A locally begun transaction is committed when
			// commit is true and rolled back otherwise; a joined transaction is set rollback-only
			// only when commit is false.
			if(userTransaction != null)
				try{
					if(localTransaction){
						if(commit){
							userTransaction.commit();
							if(logger.isDebugEnabled())
									logger.debug("COMMIT userTransaction");
						}else{
							userTransaction.rollback();
							if(logger.isDebugEnabled())
									logger.debug("ROLLBACK userTransaction");
						}
					}else{
						if(!commit)
							userTransaction.setRollbackOnly();
						if(logger.isDebugEnabled())
								logger.debug("Marked ROLLBACKONLY for external transaction");
					}
				}catch(Exception e){
					logger.error("Could not rollback/mark transaction for rollback", e);
					if(commit)
						throw new DAOException(e.getMessage(), e);
				}
		   }//finally
		return items;
	}

	/**
	 * Same row mapping as getVisits, limited to one salesman whose first and last names joined by
	 * a single space equal fullName.
	 */
	@Override
	public List getVisitsBySalesman(String fullName){
		if(logger.isDebugEnabled())
			logger.debug("getVisitsBySalesman(...)");

		// The match is exact: fname "A" and lname "B" match only "A B", and an extra or missing
		// space finds no rows.
		String sqlText = "SELECT   salesmen.id as salesman_id,   visit_schedule.address_id as address_id,    visits.visit_schedule_id as visit_schedule_id,    visits.visit_date as visit_date,    visits.contact_name as contact_name,    visits.comments as comments     FROM visits, salesmen, visit_schedule   WHERE visit_schedule.salesman_id = salesmen.id   AND visits.visit_schedule_id = visit_schedule.id    AND CONCAT( salesmen.fname, \" \", salesmen.lname)=?";
		ArrayList queryResult = new ArrayList();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection conn = null;
		try{
			conn = JDBCConnection.getConnection( "jdbc/pharma");
			VisitDTO dto;


			if(logger.isDebugEnabled())
				logger.debug(" SQL: " + sqlText);

			stmt = conn.prepareStatement(sqlText);
			if(logger.isDebugEnabled())
				logger.debug(" set param[1] fullName: " + fullName);

			// fullName is bound as a parameter rather than spliced into the SQL; a null fullName
			// matches no rows under SQL comparison rules.
			stmt.setString(1, fullName);

			rs = stmt.executeQuery();

			StringBuffer nulls = new StringBuffer(256);
			while(rs.next()){
				dto = new VisitDTO();
				dto.salesman_id = rs.getLong("salesman_id");
				if(rs.wasNull()) nulls.append("salesman_id|");
				dto.address_id = rs.getLong("address_id");
				if(rs.wasNull()) nulls.append("address_id|");
				dto.visit_schedule_id = rs.getLong("visit_schedule_id");
				if(rs.wasNull()) nulls.append("visit_schedule_id|");
				dto.visit_date = DateTimeConversion.toUtilDate(rs.getTimestamp("visit_date"));
				if(rs.wasNull()) nulls.append("visit_date|");
				dto.contact_name = rs.getString("contact_name");
				if(rs.wasNull()) nulls.append("contact_name|");
				dto.comments = rs.getString("comments");
				if(rs.wasNull()) nulls.append("comments|");
				dto.uid = "|" + dto.visit_schedule_id;
				if(nulls.length() > 0){
					dto._nulls = nulls.substring(0,nulls.length()-1);
					nulls.setLength(0);
				}
				queryResult.add(dto);
			}
		}catch(Throwable te){
			te.printStackTrace();
			throw new DAOException(te);
		}finally{
			try{ rs.close();	rs = null;		}catch(Exception e1){}
			try{ stmt.close();	stmt = null;		}catch(Exception e2){}
			JDBCConnection.releaseConnection(conn);
		};

		return queryResult;
	}
	/**
	 * Same insert as doCreate_getVisits: the four visits columns from the new version,
	 * DAOException on zero rows, and the same ChangeObject returned.
	 */
	private ChangeObject doCreate_getVisitsBySalesman(Connection conn,ChangeObject co) throws SQLException {
		String sqlText;
		PreparedStatement stmt = null;
		try{
			sqlText = "INSERT INTO visits (visit_schedule_id,visit_date,contact_name,comments) values (?,?,?,?)";

			stmt = conn.prepareStatement(sqlText);

			if(logger.isDebugEnabled())
				logger.debug("doCreate() " + sqlText);

			VisitDTO item = (VisitDTO)co.getNewVersion();
			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + item.visit_schedule_id);

			stmt.setLong(1, item.visit_schedule_id);

			if(logger.isDebugEnabled())
				logger.debug("set param visit_schedule_id: " + item.visit_schedule_id);

			if(logger.isDebugEnabled())
				logger.debug("set visit_date: " + DateTimeConversion.toSqlTimestamp(item.visit_date));

			stmt.setTimestamp(2, DateTimeConversion.toSqlTimestamp(item.visit_date));

			if(logger.isDebugEnabled())
				logger.debug("set param visit_date: " + item.visit_date);

			if(logger.isDebugEnabled())
				logger.debug("set contact_name: " + item.contact_name);

			stmt.setString(3, item.contact_name);

			if(logger.isDebugEnabled())
				logger.debug("set param contact_name: " + item.contact_name);

			if(logger.isDebugEnabled())
				logger.debug("set comments: " + item.comments);

			stmt.setString(4, item.comments);

			if(logger.isDebugEnabled())
				logger.debug("set param comments: " + item.comments);

			if(stmt.executeUpdate() == 0)
				throw new DAOException("Failed inserting.");

			co.setNewVersion(item);
			return co;
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}
	/**
	 * Same delete as doDelete_getVisits, keyed on the previous version's visit_schedule_id and
	 * raising DataSyncException when no row matches.
	 */
	private void doDelete_getVisitsBySalesman(Connection conn, ChangeObject co) throws SQLException{
		StringBuffer sqlText;
		PreparedStatement stmt = null;
		try{

			sqlText = new StringBuffer("DELETE FROM visits WHERE (visit_schedule_id=?)");
			VisitDTO item = (VisitDTO)co.getPreviousVersion();
			stmt = conn.prepareStatement(sqlText.toString());
			if(logger.isDebugEnabled())
				logger.debug("doDelete() " + sqlText.toString());

			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + item.visit_schedule_id);
			stmt.setLong(1, item.visit_schedule_id);


			if(stmt.executeUpdate() == 0)
				throw new DataSyncException(co, null, Arrays.asList(new String[] {"visit_schedule_id"}));
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}

	/**
	 * Same column filter, SET construction and parameter order as doUpdate_getVisits; see that
	 * method for a worked example of placeholder numbering.
	 */
	private void doUpdate_getVisitsBySalesman(Connection conn, ChangeObject co) throws SQLException{
		String updatableColumns = ",visit_schedule_id,visit_date,contact_name,comments,";
		StringBuffer sqlText;
		PreparedStatement stmt = null;
		try{

			sqlText = new StringBuffer("UPDATE visits SET ");
			VisitDTO oldItem = (VisitDTO)co.getPreviousVersion();

			String[] names = co.getChangedPropertyNames();
			if(names.length==0) return;
			int countOfUpdatableFields = 0;
			int ii;
			for(ii = 0; ii < names.length;ii++ )
				if (updatableColumns.indexOf("," + names[ii]+ "," )>=0 ){
						sqlText.append((countOfUpdatableFields!=0?", ":"")
						+ names[ii] + " = ? ") ;
						countOfUpdatableFields ++;
				}

			if (countOfUpdatableFields==0) return;

			sqlText.append(" WHERE (visit_schedule_id=?)");

			stmt = conn.prepareStatement(sqlText.toString());
			if(logger.isDebugEnabled())
				logger.debug("doUpdate() " + sqlText.toString());

			Map values = co.getChangedValues();

			int paramIndex = 0;

			for(ii = 0; ii < names.length;ii++ ){
				if (updatableColumns.indexOf("," + names[ii]+ "," )>=0 ){
							paramIndex++;
							Object o = values.get(names[ii]);
							if(o instanceof Date){
								stmt.setObject(paramIndex,DateTimeConversion.toSqlTimestamp((Date)o));
							}else{
								stmt.setObject(paramIndex,o);
							}
				}
			}
			paramIndex++;
			if(logger.isDebugEnabled())
				logger.debug("set visit_schedule_id: " + oldItem.visit_schedule_id);
			stmt.setLong(paramIndex++, oldItem.visit_schedule_id);


			if(stmt.executeUpdate() == 0)
				throw new DataSyncException(co, null, Arrays.asList(new String[] {"visit_schedule_id"}));
		}finally{
			try{ if (stmt != null)  stmt.close();stmt = null; }catch(Exception e2){}
		}
	}

	/**
	 * Per-kind passes for the by-salesman sync, each scanning the full list and dispatching only
	 * its own kind of change.
	 */
	private void getVisitsBySalesman_deleteItems(Connection conn, List items) throws SQLException, NamingException{
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if( !co.isDelete() ) continue;
			doDelete_getVisitsBySalesman(conn, co);
		}
	}
	private void getVisitsBySalesman_updateItems(Connection conn, List items) throws SQLException, NamingException {
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if (!co.isUpdate()) continue;
			doUpdate_getVisitsBySalesman(conn, co);
		}
	}
	private void getVisitsBySalesman_insertItems(Connection conn, List items) throws SQLException{
		ChangeObject co  = null;
		Iterator iterator = items.iterator();

		while(iterator.hasNext()){
			co = (ChangeObject)iterator.next();
			if (!co.isCreate()) continue;
			doCreate_getVisitsBySalesman(conn, co);
		}
	}

	/**
	 * Each public pass borrows one connection for the whole pass and releases it in finally; it
	 * returns the list it received.
	 */
	@Override
	public List getVisitsBySalesman_deleteItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisitsBySalesman_deleteItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}

	@Override
	public List getVisitsBySalesman_updateItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisitsBySalesman_updateItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}
	@Override
	public List getVisitsBySalesman_insertItems(List items) throws SQLException, NamingException{
		Connection conn = JDBCConnection.getConnection( "jdbc/pharma");

		try {
			getVisitsBySalesman_insertItems(conn, items);
		} finally {
			if(conn != null) JDBCConnection.releaseConnection(conn);
		}
		return items;
	}

	/**
	 * Same transaction handling and delete, update, insert order as getVisits_sync, routed through
	 * the by-salesman passes.
	 */
	@Override
	public List getVisitsBySalesman_sync(List items){
		logger.debug("getVisitsBySalesman_sync(...)");

		UserTransaction userTransaction = null;
		boolean localTransaction = false;
		boolean commit = false;
		Context ctx;
		try {
			ctx = new InitialContext();
			String jndiName = "java:comp/UserTransaction";
			userTransaction = (UserTransaction)ctx.lookup(jndiName);
			if(userTransaction != null){

				if(userTransaction.getStatus() == javax.transaction.Status.STATUS_NO_TRANSACTION){
					localTransaction = true;
					userTransaction.begin();
					if(logger.isDebugEnabled())
							logger.debug("BEGIN userTransaction");
				}else{
					if(logger.isDebugEnabled())
							logger.debug("START PARTICIPATING in external transaction");
				}
				getVisitsBySalesman_deleteItems(items);
				getVisitsBySalesman_updateItems(items);
				getVisitsBySalesman_insertItems(items);
				commit = true;
			}else{
				logger.error("Cannot start/take part in a JTA transaction");
			}

		} catch (DataSyncException dse) {
			dse.printStackTrace();
			throw dse;
		} catch(Throwable te){
			te.printStackTrace();
			throw new DAOException(te.getMessage(), te);
		}finally{
			if(userTransaction != null)
				try{
					if(localTransaction){
						if(commit){
							userTransaction.commit();
							if(logger.isDebugEnabled())
									logger.debug("COMMIT userTransaction");
						}else{
							userTransaction.rollback();
							if(logger.isDebugEnabled())
									logger.debug("ROLLBACK userTransaction");
						}
					}else{
						if(!commit)
							userTransaction.setRollbackOnly();
						if(logger.isDebugEnabled())
								logger.debug("Marked ROLLBACKONLY for external transaction");
					}
				}catch(Exception e){
					logger.error("Could not rollback/mark transaction for rollback", e);
					if(commit)
						throw new DAOException(e.getMessage(), e);
				}
		   }//finally
		return items;
	}

}
