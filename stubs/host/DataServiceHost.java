/*
 * Stand-in for the data-management server that hosts the assemblers, which no registry serves. It
 * plays the server's environment (JNDI, the JTA transaction manager at java:comp/UserTransaction
 * and the jdbc/pharma DataSource, all from Bitronix) and runs one fill or sync from the command
 * line, creating the assembler and calling its method as the server does.
 */
package host;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.daoflex.DateTimeConversion;
import com.zaldetia.remoting.ChangeSupport;

import flex.data.ChangeObject;
import flex.data.DataSyncException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

public final class DataServiceHost {

	static final String ASSEMBLERS = "com.zaldetia.demo.pharmasales.";
	static final String DTOS = "com.zaldetia.demo.pharmasales.dto.";

	private static PoolingDataSource dataSource;

	private DataServiceHost() {
	}

	/**
	 * Sets up JNDI, the transaction manager and the XA pool for java:comp/env/jdbc/pharma on the
	 * database that pharma.url, pharma.user and pharma.password name.
	 */
	public static synchronized void start() {
		if (dataSource != null)
			return;
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "bitronix.tm.jndi.BitronixInitialContextFactory");
		TransactionManagerServices.getConfiguration().setServerId("pharma-host").setJournal("null");
		PoolingDataSource pool = new PoolingDataSource();
		pool.setUniqueName("java:comp/env/jdbc/pharma");
		pool.setClassName("org.mariadb.jdbc.MariaDbDataSource");
		pool.setMaxPoolSize(5);
		pool.setAllowLocalTransactions(true);
		pool.setShareTransactionConnections(true);
		pool.getDriverProperties().setProperty("url",
				System.getProperty("pharma.url", "jdbc:mariadb://localhost:3306/pharma"));
		pool.getDriverProperties().setProperty("user", System.getProperty("pharma.user", "root"));
		pool.getDriverProperties().setProperty("password", System.getProperty("pharma.password", ""));
		pool.init();
		TransactionManagerServices.getTransactionManager();
		dataSource = pool;
	}

	/**
	 * A fill: ASSEMBLER METHOD [ARGUMENT]. A sync: ASSEMBLER METHOD_sync ITEMCLASS CHANGE..., each
	 * change OLD=>NEW with each side field=value;field=value, OLD empty for a create and NEW empty
	 * for a delete.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ASSEMBLER METHOD [ARGUMENT] | ASSEMBLER METHOD_sync ITEMCLASS OLD=>NEW...");
			System.exit(2);
		}
		int status = 0;
		start();
		try {
			Object assembler = Class.forName(ASSEMBLERS + args[0]).newInstance();
			if (args[1].endsWith("_sync")) {
				List changes = changes(Class.forName(DTOS + args[2]), Arrays.asList(args).subList(3, args.length));
				assembler.getClass().getMethod(args[1], List.class).invoke(assembler, changes);
				for (Iterator i = changes.iterator(); i.hasNext();) {
					ChangeObject co = (ChangeObject) i.next();
					System.out.println(co.isCreate() ? "created " + properties(co.getNewVersion())
							: co.isDelete() ? "deleted " + properties(co.getPreviousVersion())
							: "updated " + Arrays.asList(co.getChangedPropertyNames()) + " of "
									+ properties(co.getPreviousVersion()));
				}
			} else {
				List items = args.length > 2
						? (List) assembler.getClass().getMethod(args[1], String.class).invoke(assembler, args[2])
						: (List) assembler.getClass().getMethod(args[1]).invoke(assembler);
				for (Iterator i = items.iterator(); i.hasNext();)
					System.out.println(properties(i.next()));
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (!(cause instanceof DataSyncException || cause instanceof DAOException))
				throw e;
			System.out.println(cause.getClass().getName() + ": " + cause.getMessage());
			status = 1;
		} finally {
			TransactionManagerServices.getTransactionManager().shutdown();
			dataSource.close();
		}
		System.exit(status);
	}

	static Map properties(Object item) {
		return new TreeMap(((ChangeSupport) item).getProperties());
	}

	/**
	 * Builds the change batch as the server does: an update's changed names come from the new
	 * item compared with the old, its changed values from the new item's properties.
	 */
	public static List changes(Class itemClass, List specs) throws Exception {
		List changes = new ArrayList();
		for (Iterator i = specs.iterator(); i.hasNext();) {
			String spec = (String) i.next();
			int arrow = spec.indexOf("=>");
			if (arrow < 0)
				throw new IllegalArgumentException("a change is OLD=>NEW: " + spec);
			Object oldItem = item(itemClass, spec.substring(0, arrow));
			ChangeSupport newItem = (ChangeSupport) item(itemClass, spec.substring(arrow + 2));
			String[] names = oldItem != null && newItem != null ? newItem.getChangedPropertyNames(oldItem)
					: new String[0];
			changes.add(new ChangeObject(oldItem, newItem, names, newItem == null ? null : newItem.getProperties()));
		}
		return changes;
	}

	/**
	 * Sets the named public fields of a new item: longs, strings, and dates as yyyy-mm-dd
	 * hh:mm:ss. An empty side gives no item.
	 */
	static Object item(Class itemClass, String side) throws Exception {
		if (side.trim().length() == 0)
			return null;
		Object item = itemClass.newInstance();
		String[] pairs = side.split(";");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("a field is name=value: " + pairs[i]);
			Field field = itemClass.getField(pairs[i].substring(0, eq).trim());
			String value = pairs[i].substring(eq + 1);
			if (field.getType() == long.class)
				field.setLong(item, Long.parseLong(value.trim()));
			else if (field.getType() == java.util.Date.class)
				field.set(item, DateTimeConversion.toUtilDate(Timestamp.valueOf(value.trim())));
			else
				field.set(item, value);
		}
		return item;
	}
}
