/*
 * Checks the address assembler against the test database: each test first writes rows through
 * getAddresses_sync with change batches built from OLD=>NEW specs, then reads them back through
 * getAddresses or getAddressesCombo. The tables are emptied before every test, so each one starts
 * with no addresses. The failed-commit case shows that such a sync throws DAOException and leaves
 * the rows of an earlier sync in place.
 */
package com.zaldetia.demo.pharmasales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.demo.pharmasales.dto.AddressDTO;
import com.zaldetia.demo.pharmasales.dto.FullAddressDTO;

import java.util.List;

import org.junit.Test;

public class AddressAssemblerTest extends PharmaDatabaseSupport {

	/**
	 * Address 10 with every field but addr_line_2; the shared schedule seeding reuses it, so the
	 * visit tests' expected labels follow its line one, city and state.
	 */
	static final String MAIN_ST = "id=10;physician_id=5;addr_line_1=1 Main St;city=Springfield;state=IL;zip=62701;phone=555-0100;office_mgr_name=Kim";
	static final String OAK_AVE = "id=11;physician_id=6;addr_line_1=2 Oak Ave;city=Peoria;state=IL;zip=61602";

	private final AddressAssembler assembler = new AddressAssembler();

	@Test
	public void listsTheAddressesASyncWrote() throws Exception {
		assembler.getAddresses_sync(changes(AddressDTO.class, "=>" + MAIN_ST));
		List addresses = assembler.getAddresses();
		assertEquals(1, addresses.size());
		AddressDTO a = (AddressDTO) addresses.get(0);
		// The uid is a bar before the id, so id 10 gives "|10".
		assertEquals("|10", a.uid);
		assertEquals(5, a.physician_id);
		assertEquals("1 Main St", a.addr_line_1);
		assertEquals(62701, a.zip);
		assertEquals("Kim", a.office_mgr_name);
		// addr_line_2 was never set, so it reads back null and _nulls names it alone.
		assertNull(a.addr_line_2);
		assertEquals("addr_line_2", a._nulls);
	}

	@Test
	public void createsEditsAndDeletesInOneBatch() throws Exception {
		assembler.getAddresses_sync(changes(AddressDTO.class, "=>" + MAIN_ST, "=>" + OAK_AVE));
		// One batch deletes 10, updates the zip and phone of 11 and creates 12 with no physician;
		// the asserts expect 11 before 12 in the list.
		assembler.getAddresses_sync(changes(AddressDTO.class, MAIN_ST + "=>",
				OAK_AVE + "=>" + OAK_AVE.replace("zip=61602", "zip=61603;phone=555-0199"),
				"=>id=12;addr_line_1=3 Elm Rd;city=Joliet;state=IL"));
		List addresses = assembler.getAddresses();
		assertEquals(2, addresses.size());
		AddressDTO oak = (AddressDTO) addresses.get(0);
		assertEquals(11, oak.id);
		assertEquals(61603, oak.zip);
		assertEquals("555-0199", oak.phone);
		assertEquals("Peoria", oak.city);
		assertEquals(12, ((AddressDTO) addresses.get(1)).id);
	}

	@Test
	public void comboLabelsLineOneCityAndState() throws Exception {
		assembler.getAddresses_sync(changes(AddressDTO.class, "=>" + MAIN_ST));
		FullAddressDTO a = (FullAddressDTO) assembler.getAddressesCombo().get(0);
		assertEquals(10, a.id);
		// The combo label is line one, city and state joined by a comma and a space.
		assertEquals("1 Main St, Springfield, IL", a.fulladdress);
	}

	@Test
	public void aFailedCommitReachesTheCaller() throws Exception {
		assembler.getAddresses_sync(changes(AddressDTO.class, "=>" + MAIN_ST));
		try {
			// The delete of 10, the batch's last change, marks the transaction rollback-only
			// during the insert pass, so the commit fails.
			assembler.getAddresses_sync(failingAtCommit(changes(AddressDTO.class, "=>" + OAK_AVE, MAIN_ST + "=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		// Address 10 is still there, so the delete in the failed batch did not stay.
		assertEquals("|10", ((AddressDTO) assembler.getAddresses().get(0)).uid);
	}
}
