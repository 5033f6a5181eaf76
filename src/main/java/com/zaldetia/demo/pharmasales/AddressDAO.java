/*
 * Reads rows of the addresses table into DTO lists and writes batches of ChangeObject edits back
 * to it. The two read methods each take a connection from "jdbc/pharma", turn every row into a
 * DTO, record which columns were NULL, and release the connection. getAddresses_sync runs the
 * whole batch inside a JTA UserTransaction as three passes: deletes, then updates, then inserts.
 * Each pass takes its own connection and walks the full list, acting only on items of its change
 * kind. Any failure or missing row stops the batch so the transaction is rolled back or marked
 * rollback-only.
 */
package com.zaldetia.demo.pharmasales;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.daoflex.DateTimeConversion;
import com.zaldetia.daoflex.JDBCConnection;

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

import org.apache.log4j.Logger;

public class AddressDAO extends com.zaldetia.demo.pharmasales.Address {

	/**
	 * Shared class-wide logger; most debug calls are guarded by isDebugEnabled so their string
	 * building only runs when debug logging is on.
	 */
	static Logger logger = Logger.getLogger(AddressDAO.class);

  /**
   * Returns one AddressDTO per row of addresses, or an empty list for an empty table; any failure,
   * including getting the connection, surfaces as DAOException.
   */
  public List getAddresses() {
    if (logger.isDebugEnabled()) {
      logger.debug("getAddresses(...)");
    }

    String sql = "select * from addresses";

    ArrayList list = new ArrayList();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection conn = null;
    try {
      try {
        conn = JDBCConnection.getConnection("jdbc/pharma");
        if (logger.isDebugEnabled()) {
          logger.debug(" SQL: " + sql);
        }
        stmt = conn.prepareStatement(sql);
        rs = stmt.executeQuery();
        com.zaldetia.demo.pharmasales.dto.AddressDTO dto;
        // One buffer reused across rows; it is emptied after every row that had NULLs, so one
        // row's names never carry into the next DTO.
        StringBuffer nulls = new StringBuffer(256);
        // The update clause adds the DTO only after the body has filled it, so each list entry is
        // a fully mapped row.
        for (; rs.next(); list.add(dto)) {
          dto = new com.zaldetia.demo.pharmasales.dto.AddressDTO();
          // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a NULL id or zip
          // from a real zero.
          dto.id = rs.getLong("id"); if (rs.wasNull()) nulls.append("id|");
          dto.physician_id = rs.getLong("physician_id"); if (rs.wasNull()) nulls.append("physician_id|");
          dto.addr_line_1 = rs.getString("addr_line_1"); if (rs.wasNull()) nulls.append("addr_line_1|");
          dto.addr_line_2 = rs.getString("addr_line_2"); if (rs.wasNull()) nulls.append("addr_line_2|");
          dto.city = rs.getString("city"); if (rs.wasNull()) nulls.append("city|");
          dto.state = rs.getString("state"); if (rs.wasNull()) nulls.append("state|");
          dto.zip = rs.getLong("zip"); if (rs.wasNull()) nulls.append("zip|");
          dto.phone = rs.getString("phone"); if (rs.wasNull()) nulls.append("phone|");
          dto.office_mgr_name = rs.getString("office_mgr_name"); if (rs.wasNull()) nulls.append("office_mgr_name|");
          // The uid is "|" followed by the id, e.g. id 42 gives "|42".
          dto.uid = "|" + dto.id;
          if (nulls.length() > 0) {
            // Drops the trailing separator, e.g. NULL addr_line_2 and phone give
            // "addr_line_2|phone"; rows with no NULLs leave _nulls untouched.
            dto._nulls = nulls.substring(0, nulls.length() - 1);
            nulls.setLength(0);
          }
        }
      }
      catch (Throwable te) {
        te.printStackTrace(); // for the stack trace to appear on the server console
        // getAddresses declares no checked exceptions, so DAOException is unchecked and reaches
        // the caller as-is.
        throw new DAOException(te);
      }
    }
    finally {
      // If the connection or query failed, rs or stmt is still null; the NullPointerException from
      // close is swallowed so releaseConnection still runs.
      try { rs.close(); rs = null; } catch (Exception e) {}
      try { stmt.close(); stmt = null; } catch (Exception e) {}
      JDBCConnection.releaseConnection(conn);
    }
    return list;
  }
  
  /**
   * Inserts the change's new version with all nine columns bound in the same order as the column
   * list, then hands back the same ChangeObject with that item as its new version.
   */
  private ChangeObject doCreate_getAddresses(Connection conn, ChangeObject co) throws SQLException {
    PreparedStatement stmt = null;
    try {
      String sql = "INSERT INTO addresses (id,physician_id,addr_line_1,addr_line_2,city,state,zip,phone,office_mgr_name) values (?,?,?,?,?,?,?,?,?)";
      stmt = conn.prepareStatement(sql);
      if (logger.isDebugEnabled()) {
        logger.debug("doCreate() " + sql);
      }
      // The id written is the one already in the client's DTO; nothing here generates keys.
      com.zaldetia.demo.pharmasales.dto.AddressDTO item = (com.zaldetia.demo.pharmasales.dto.AddressDTO)co.getNewVersion();
      if (logger.isDebugEnabled()) logger.debug("set id: " + item.id);
      stmt.setLong(1, item.id);
      if (logger.isDebugEnabled()) logger.debug("set param id: " + item.id);

      if (logger.isDebugEnabled()) logger.debug("set physician_id: " + item.physician_id);
      stmt.setLong(2, item.physician_id);
      if (logger.isDebugEnabled()) logger.debug("set param physician_id: " + item.physician_id);

      if (logger.isDebugEnabled()) logger.debug("set addr_line_1: " + item.addr_line_1);
      stmt.setString(3, item.addr_line_1);
      if (logger.isDebugEnabled()) logger.debug("set param addr_line_1: " + item.addr_line_1);

      if (logger.isDebugEnabled()) logger.debug("set addr_line_2: " + item.addr_line_2);
      stmt.setString(4, item.addr_line_2);
      if (logger.isDebugEnabled()) logger.debug("set param addr_line_2: " + item.addr_line_2);

      if (logger.isDebugEnabled()) logger.debug("set city: " + item.city);
      stmt.setString(5, item.city);
      if (logger.isDebugEnabled()) logger.debug("set param city: " + item.city);

      if (logger.isDebugEnabled()) logger.debug("set state: " + item.state);
      stmt.setString(6, item.state);
      if (logger.isDebugEnabled()) logger.debug("set param state: " + item.state);

      if (logger.isDebugEnabled()) logger.debug("set zip: " + item.zip);
      stmt.setLong(7, item.zip);
      if (logger.isDebugEnabled()) logger.debug("set param zip: " + item.zip);

      if (logger.isDebugEnabled()) logger.debug("set phone: " + item.phone);
      stmt.setString(8, item.phone);
      if (logger.isDebugEnabled()) logger.debug("set param phone: " + item.phone);

      if (logger.isDebugEnabled()) logger.debug("set office_mgr_name: " + item.office_mgr_name);
      stmt.setString(9, item.office_mgr_name);
      if (logger.isDebugEnabled()) logger.debug("set param office_mgr_name: " + item.office_mgr_name);

      int rowCount = stmt.executeUpdate();
      // An insert that affects no row is treated as a failure, which aborts the insert pass and
      // the sync.
      if (rowCount == 0) {
        throw new DAOException("Failed inserting.");
      }
      else {
        co.setNewVersion(item);
        return co;
      }
    }
    finally {
      try { if (stmt != null) {stmt.close();} stmt = null; } catch (Exception e) {}
    }
  }

  /**
   * Deletes the row whose id matches the change's previous version; if none matched, a
   * DataSyncException naming "id" reports the conflict and stops the batch.
   */
  private void doDelete_getAddresses(Connection conn, ChangeObject co) throws SQLException {
    PreparedStatement stmt = null;
    try {
      StringBuffer sql = new StringBuffer("DELETE FROM addresses WHERE (id=?)");

      com.zaldetia.demo.pharmasales.dto.AddressDTO item = (com.zaldetia.demo.pharmasales.dto.AddressDTO)co.getPreviousVersion();
      stmt = conn.prepareStatement(sql.toString());
      if (logger.isDebugEnabled()) {
        logger.debug("doDelete() " + sql.toString());
      }
      if (logger.isDebugEnabled()) logger.debug("set id: " + item.id);
      stmt.setLong(1, item.id);

      int rowCount = stmt.executeUpdate();
      if (rowCount == 0) {
        throw new DataSyncException(co, null, Arrays.asList(new String[] {"id"}));
      }
    }
    finally {
      try { if (stmt != null) {stmt.close();} stmt = null; } catch (Exception e) {}
    }
  }

  /**
   * Builds an UPDATE that sets only the changed properties that are real columns. It then binds
   * their new values in that same order, with the previous version's id for the WHERE clause. It
   * returns without any SQL when nothing relevant changed.
   */
  private void doUpdate_getAddresses(Connection conn, ChangeObject co) throws SQLException {
    // Each name is wrapped in commas so the ",name," lookup matches whole column names only:
    // "city" matches, while "ity" or uid do not.
    String updatableColumns = ",id,physician_id,addr_line_1,addr_line_2,city,state,zip,phone,office_mgr_name,";
    PreparedStatement stmt = null;
    try {
      StringBuffer sql = new StringBuffer("UPDATE addresses SET ");

      com.zaldetia.demo.pharmasales.dto.AddressDTO oldItem = (com.zaldetia.demo.pharmasales.dto.AddressDTO)co.getPreviousVersion();
      String[] names = co.getChangedPropertyNames();

      if (names.length == 0) {
        return;
      }
      int nParams = 0;
      for (int ii = 0; ii < names.length; ii++) {
        if (updatableColumns.indexOf("," + names[ii] + ",") >= 0) {
          // For changes to city and zip the text becomes "UPDATE addresses SET city = ? , zip = ?
          // WHERE (id=?)".
          sql.append((nParams != 0? ", " : "") + names[ii] + " = ? ");
          nParams++;
        }
      }
      // All changed properties were non-columns such as uid, so there is nothing to write.
      if (nParams == 0) {
        return;
      }
      sql.append(" WHERE (id=?)");

      stmt = conn.prepareStatement(sql.toString());
      if (logger.isDebugEnabled()) {
        logger.debug("doUpdate() " + sql.toString());
      }
      Map values = co.getChangedValues();
      int paramIndex = 0;
      // Uses the same filter and order as the SQL-building loop so each value lands on the
      // placeholder its name was given.
      for (int ii = 0; ii < names.length; ii++) {
        if (updatableColumns.indexOf("," + names[ii] + ",") >= 0) {
          paramIndex++;
          Object o = values.get(names[ii]);
          // java.util.Date values are converted through DateTimeConversion before binding; all
          // other values go to setObject as they are.
          if (o instanceof java.util.Date) {
            stmt.setObject(paramIndex, DateTimeConversion.toSqlTimestamp((java.util.Date)o));
          } else {
            stmt.setObject(paramIndex, o);
          }
        }
      }

      // After the loop paramIndex equals the number of SET values, so id binds to the last
      // placeholder: with two changes it goes to index 3.
      paramIndex++; if (logger.isDebugEnabled()) logger.debug("set id: " + oldItem.id);
      stmt.setLong(paramIndex++, oldItem.id);

      int rowCount = stmt.executeUpdate();
      // No row with the old id was found, so the change is reported to the caller as a conflict on
      // id.
      if (rowCount == 0) {
        throw new DataSyncException(co, null, Arrays.asList(new String[] {"id"}));
      }
    }
    finally {
      try { if (stmt != null) {stmt.close();} stmt = null; } catch (Exception e) {}
    }
  }

  /**
   * Deletes every delete-type change on the given connection; the first exception stops the loop,
   * leaving later items unprocessed.
   */
  private void getAddresses_deleteItems(Connection conn, List items) throws SQLException, NamingException {
    ChangeObject co = null;
    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
      co = (ChangeObject)iterator.next();
      if (co.isDelete()) {
        doDelete_getAddresses(conn, co);
      }
    }
  }

  /**
   * Same walk as the delete pass, but only update-type changes are applied.
   */
  private void getAddresses_updateItems(Connection conn, List items) throws SQLException, NamingException {
    ChangeObject co = null;
    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
      co = (ChangeObject)iterator.next();
      if (co.isUpdate()) {
        doUpdate_getAddresses(conn, co);
      }
    }
  }

  /**
   * Same walk, but only create-type changes are inserted.
   */
  private void getAddresses_insertItems(Connection conn, List items) throws SQLException {
    ChangeObject co = null;
    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
      co = (ChangeObject)iterator.next();
      if (co.isCreate()) {
        // doCreate returns the ChangeObject it was given, so this reassignment leaves the list
        // unchanged.
        co = doCreate_getAddresses(conn, co);
      }
    }
  }


  /**
   * Public form of the pass: it takes its own connection, always releases it, and returns the same
   * list it was given.
   */
  public List getAddresses_deleteItems(List items) throws SQLException, NamingException {
    Connection conn = JDBCConnection.getConnection("jdbc/pharma");
    try {
      getAddresses_deleteItems(conn, items);
    }
    finally {
      if (conn != null) JDBCConnection.releaseConnection(conn);
    }
    return items;
  }

  public List getAddresses_updateItems(List items) throws SQLException, NamingException {
    Connection conn = JDBCConnection.getConnection("jdbc/pharma");
    try {
      getAddresses_updateItems(conn, items);
    }
    finally {
      if (conn != null) JDBCConnection.releaseConnection(conn);
    }
    return items;
  }

  public List getAddresses_insertItems(List items) throws SQLException, NamingException {
    Connection conn = JDBCConnection.getConnection("jdbc/pharma");
    try {
      getAddresses_insertItems(conn, items);
    }
    finally {
      if (conn != null) JDBCConnection.releaseConnection(conn);
    }
    return items;
  }

  /**
   * Applies a batch of client changes as deletes, then updates, then inserts, and returns the
   * input list. Deletes go first so a row deleted and re-created with the same id in one batch is
   * gone before its insert runs. The method begins and ends its own transaction when none is
   * active; otherwise it joins the running one and on failure only marks it rollback-only.
   */
  public List getAddresses_sync(List items) {
    logger.debug("getAddresses_sync(...)");

    javax.transaction.UserTransaction userTransaction = null;
    boolean localTransaction = false;
    boolean commit = false;
    try {
      Context ctx = new InitialContext();
      String jndiName = "java:comp/UserTransaction";
      userTransaction = (javax.transaction.UserTransaction)ctx.lookup(jndiName);
      if (userTransaction != null) {
        // localTransaction records that this call owns the transaction, which decides in finally
        // whether to commit or roll back, or only mark.
        if (userTransaction.getStatus() == javax.transaction.Status.STATUS_NO_TRANSACTION) {
          localTransaction = true;
          userTransaction.begin();
          if (logger.isDebugEnabled()) {
            logger.debug("BEGIN userTransaction");
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("START PARTICIPATING in external transaction");
          }
        }

        getAddresses_deleteItems(items);
        getAddresses_updateItems(items);
        getAddresses_insertItems(items);
        // Set only after all three passes succeed; any exception leaves it false so finally undoes
        // the work.
        commit = true;
      } else {
        // No transaction was found, so no pass runs and the list comes back unchanged.
        logger.error("Cannot start/take part in a JTA transaction");
      }
    }
    catch (DataSyncException dse) {
      dse.printStackTrace(); // for the stack trace to appear on the server console
      // Rethrown unwrapped so the conflict details reach the client; all other errors are wrapped
      // in DAOException with the original message.
      throw dse;
    }
    catch (Throwable te) {
      te.printStackTrace(); // for the stack trace to appear on the server console
      throw new DAOException(te.getMessage(), te);
    }
    finally {
      if (userTransaction != null) {
        try {
          if (localTransaction) {
            if (commit) {
              userTransaction.commit();
              if (logger.isDebugEnabled()) {
                logger.debug("COMMIT userTransaction");
              }
            }
            else {
              userTransaction.rollback();
              if (logger.isDebugEnabled()) {
                logger.debug("ROLLBACK userTransaction");
              }
            }
          }
          else {
            // On success inside a joined transaction nothing is done here; that transaction's
            // owner commits.
            if (!commit) {
              userTransaction.setRollbackOnly();
            }
            if (logger.isDebugEnabled()) {
              logger.debug("Marked ROLLBACKONLY for external transaction");
            }
          }
        }
        catch (Exception e) {
          // Errors from rollback or marking are logged, not thrown; a failed commit is thrown.
          logger.error("Could not rollback/mark transaction for rollback", e);
          if (commit) {
            throw new DAOException(e.getMessage(), e);
          }
        }
      }
    }
    return items;
  }
  
  /**
   * Returns one FullAddressDTO per row holding the id and a single string joined by the database,
   * e.g. "12 Main St, Springfield, IL"; it uses the same connection handling and NULL tracking as
   * getAddresses.
   */
  public List getAddressesCombo() {
    if (logger.isDebugEnabled()) {
      logger.debug("getAddressesCombo(...)");
    }

    String sql = "select id, CONCAT(addresses.addr_line_1, \", \", addresses.city, \", \", addresses.state) as fulladdress from addresses";

    ArrayList list = new ArrayList();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection conn = null;
    try {
      try {
        conn = JDBCConnection.getConnection("jdbc/pharma");
        if (logger.isDebugEnabled()) {
          logger.debug(" SQL: " + sql);
        }
        stmt = conn.prepareStatement(sql);
        rs = stmt.executeQuery();
        com.zaldetia.demo.pharmasales.dto.FullAddressDTO dto;
        StringBuffer nulls = new StringBuffer(256);
        for (; rs.next(); list.add(dto)) {
          dto = new com.zaldetia.demo.pharmasales.dto.FullAddressDTO();
          dto.id = rs.getLong("id"); if (rs.wasNull()) nulls.append("id|");
          // A NULL result from the database's join is recorded in _nulls like any other column.
          dto.fulladdress = rs.getString("fulladdress"); if (rs.wasNull()) nulls.append("fulladdress|");
          if (nulls.length() > 0) {
            dto._nulls = nulls.substring(0, nulls.length() - 1);
            nulls.setLength(0);
          }
        }
      }
      catch (Throwable te) {
        te.printStackTrace(); // for the stack trace to appear on the server console
        throw new DAOException(te);
      }
    }
    finally {
      // Same cleanup as getAddresses: close errors, including those from a query that never ran,
      // are swallowed so the connection is always released.
      try { rs.close(); rs = null; } catch (Exception e) {}
      try { stmt.close(); stmt = null; } catch (Exception e) {}
      JDBCConnection.releaseConnection(conn);
    }
    return list;
  }

}
