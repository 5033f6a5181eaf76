/*
 * Checks the salesman assembler: getSalesmen and getSalesmenCombo read what getSalesmen_sync
 * wrote, and a sync batch is kept whole or not at all. An update or delete that matches no row
 * throws DataSyncException, while a duplicate id or a failed commit throws DAOException. In each
 * failing case names() shows that the seeded rows stay as they were.
 */
package com.zaldetia.demo.pharmasales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.demo.pharmasales.dto.FullSalesmanDTO;
import com.zaldetia.demo.pharmasales.dto.SalesmanDTO;

import flex.data.DataSyncException;

import java.util.List;

import org.junit.Test;

public class SalesmanAssemblerTest extends PharmaDatabaseSupport {

	private final SalesmanAssembler assembler = new SalesmanAssembler();

	/**
	 * Lists every salesman as "uid fname lname;" in the order getSalesmen returns, so one string
	 * compare checks the whole table.
	 */
	private String names() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : assembler.getSalesmen()) {
			SalesmanDTO s = (SalesmanDTO) o;
			sb.append(s.uid).append(' ').append(s.fname).append(' ').append(s.lname).append(';');
		}
		return sb.toString();
	}

	@Test
	public void listsTheSalesmenASyncWrote() throws Exception {
		seedSalesmen();
		List salesmen = assembler.getSalesmen();
		assertEquals(2, salesmen.size());
		SalesmanDTO ann = (SalesmanDTO) salesmen.get(0);
		assertEquals(1, ann.id);
		assertEquals("Ann", ann.fname);
		assertEquals("Lee", ann.lname);
		assertEquals("|1", ann.uid);
	}

	@Test
	public void createsRenamesAndDeletesInOneBatch() throws Exception {
		seedSalesmen();
		// Salesman 1 keeps its uid after the rename, 2 is gone and 3 is added.
		assembler.getSalesmen_sync(changes(SalesmanDTO.class, "id=1;fname=Ann;lname=Lee=>id=1;fname=Ann;lname=Smith",
				"id=2;fname=Bob;lname=Roe=>", "=>id=3;fname=Cy;lname=Dee"));
		assertEquals("|1 Ann Smith;|3 Cy Dee;", names());
	}

	@Test
	public void comboPairsIdWithFullName() throws Exception {
		seedSalesmen();
		List combo = assembler.getSalesmenCombo();
		FullSalesmanDTO bob = (FullSalesmanDTO) combo.get(1);
		assertEquals(2, bob.id);
		// fullname is fname, a space and lname.
		assertEquals("Bob Roe", bob.fullname);
	}

	@Test
	public void anUpdateOrDeleteOfAMissingRowRollsTheWholeBatchBack() throws Exception {
		seedSalesmen();
		try {
			// The delete of 2 comes first in the batch, yet it is undone along with the update of
			// id 9, which does not exist.
			assembler.getSalesmen_sync(changes(SalesmanDTO.class, "id=2;fname=Bob;lname=Roe=>",
					"id=9;fname=No;lname=One=>id=9;fname=No;lname=Body"));
			fail("update of a missing row");
		} catch (DataSyncException expected) {
		}
		try {
			assembler.getSalesmen_sync(changes(SalesmanDTO.class, "id=2;fname=Bob;lname=Roe=>", "id=9;fname=No;lname=One=>"));
			fail("delete of a missing row");
		} catch (DataSyncException expected) {
		}
		assertEquals("|1 Ann Lee;|2 Bob Roe;", names());
	}

	@Test
	public void anInsertOfAnExistingIdFailsAndKeepsNothingOfTheBatch() throws Exception {
		seedSalesmen();
		try {
			// Id 3 is new and 1 already exists; 3 must not remain after the failure.
			assembler.getSalesmen_sync(changes(SalesmanDTO.class, "=>id=3;fname=Cy;lname=Dee", "=>id=1;fname=Dup;lname=Lee"));
			fail("duplicate id");
		} catch (DAOException expected) {
		}
		assertEquals("|1 Ann Lee;|2 Bob Roe;", names());
	}

	@Test
	public void aFailedCommitReachesTheCaller() throws Exception {
		seedSalesmen();
		try {
			// The delete of 2 is last and sets rollback-only during the insert pass, so both it
			// and the create of 3 are undone.
			assembler.getSalesmen_sync(failingAtCommit(changes(SalesmanDTO.class, "=>id=3;fname=Cy;lname=Dee",
					"id=2;fname=Bob;lname=Roe=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		assertEquals("|1 Ann Lee;|2 Bob Roe;", names());
	}
}
