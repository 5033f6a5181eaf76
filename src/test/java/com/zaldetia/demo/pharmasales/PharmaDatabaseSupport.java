package com.zaldetia.demo.pharmasales;

import com.zaldetia.demo.pharmasales.dto.AddressDTO;
import com.zaldetia.demo.pharmasales.dto.SalesmanDTO;
import com.zaldetia.demo.pharmasales.dto.VisitDataDTO;

import bitronix.tm.TransactionManagerServices;

import flex.data.ChangeObject;

import host.DataServiceHost;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.transaction.SystemException;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the tests on their own database, pharma_test, through the stand-in host's environment,
 * with the schema loaded once and the tables emptied before each test.
 */
public abstract class PharmaDatabaseSupport {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/pharma_test?createDatabaseIfNotExist=true&allowMultiQueries=true";

	private static boolean schemaLoaded;

	@BeforeClass
	public static void startHost() throws Exception {
		System.setProperty("pharma.url", URL);
		DataServiceHost.start();
		if (schemaLoaded)
			return;
		InputStream in = PharmaDatabaseSupport.class.getResourceAsStream("/pharmasales.sql");
		String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		execute(schema);
		schemaLoaded = true;
	}

	@Before
	public void emptyTables() throws Exception {
		execute("DELETE FROM visits; DELETE FROM visit_schedule; DELETE FROM addresses; DELETE FROM salesmen");
	}

	static void execute(String sql) throws Exception {
		Connection conn = DriverManager.getConnection(URL, "root", "");
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
		} finally {
			conn.close();
		}
	}

	static final String ANN_AT_MAIN = "id=100;salesman_id=1;address_id=10;scheduled_date=2027-01-05 10:00:00";
	static final String BOB_AT_OAK = "id=200;salesman_id=2;address_id=11;scheduled_date=2027-01-06 11:00:00";

	static void seedSalesmen() throws Exception {
		new SalesmanAssembler().getSalesmen_sync(changes(SalesmanDTO.class, "=>id=1;fname=Ann;lname=Lee", "=>id=2;fname=Bob;lname=Roe"));
	}

	/**
	 * Salesmen Ann Lee (1) and Bob Roe (2), addresses 10 and 11, and a schedule for each of them.
	 */
	static void seedSchedules() throws Exception {
		seedSalesmen();
		new AddressAssembler().getAddresses_sync(changes(AddressDTO.class, "=>" + AddressAssemblerTest.MAIN_ST,
				"=>" + AddressAssemblerTest.OAK_AVE));
		new VisitDataAssembler().getVisitData_sync(changes(VisitDataDTO.class, "=>" + ANN_AT_MAIN, "=>" + BOB_AT_OAK));
	}

	/**
	 * The item of a fill with this uid; fills of joins keep no order.
	 */
	static Object byUid(List items, String uid) throws Exception {
		for (Object item : items)
			if (uid.equals(item.getClass().getField("uid").get(item)))
				return item;
		throw new AssertionError("no item " + uid);
	}

	static long time(String date) {
		return Timestamp.valueOf(date).getTime();
	}

	/**
	 * A change batch as the host builds it from OLD=>NEW specs.
	 */
	static List changes(Class itemClass, String... specs) throws Exception {
		return DataServiceHost.changes(itemClass, Arrays.asList(specs));
	}

	/**
	 * The batch with its last change marking the running transaction rollback-only when the
	 * insert pass, the sync's last, reaches it, as a transaction manager does with one that timed
	 * out, so that the sync's commit fails.
	 */
	static List failingAtCommit(List batch) {
		int last = batch.size() - 1;
		ChangeObject co = (ChangeObject) batch.get(last);
		batch.set(last, new ChangeObject(co.getPreviousVersion(), co.getNewVersion(), co.getChangedPropertyNames(),
				co.getChangedValues()) {
			public boolean isCreate() {
				try {
					TransactionManagerServices.getTransactionManager().setRollbackOnly();
				} catch (SystemException e) {
					throw new IllegalStateException(e);
				}
				return super.isCreate();
			}
		});
		return batch;
	}
}
