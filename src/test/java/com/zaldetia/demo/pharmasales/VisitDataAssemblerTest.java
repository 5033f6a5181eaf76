/*
 * Checks the visit-schedule assembler, whose items join a schedule with its salesman's full name,
 * its address label and the comments of its visit, if any. The seeding gives two schedules and one
 * visit, for schedule 100 only. The tests cover the full and by-salesman fills, creates, moves and
 * deletes through both sync methods, how an update finds its row, and that a failed commit leaves
 * both schedules.
 */
package com.zaldetia.demo.pharmasales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.demo.pharmasales.dto.VisitDTO;
import com.zaldetia.demo.pharmasales.dto.VisitDataDTO;

import flex.data.DataSyncException;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class VisitDataAssemblerTest extends PharmaDatabaseSupport {

	/**
	 * A schedule's uid joins salesman id, address id and the scheduled Date's toString, each after
	 * a bar; the schedule id is not part of it.
	 */
	static final String ANN_UID = "|1|10|" + new Date(time("2027-01-05 10:00:00"));
	static final String BOB_UID = "|2|11|" + new Date(time("2027-01-06 11:00:00"));

	private final VisitDataAssembler assembler = new VisitDataAssembler();

	@Before
	public void seed() throws Exception {
		seedSchedules();
		new VisitAssembler().getVisits_sync(changes(VisitDTO.class, "=>" + VisitAssemblerTest.ANN_VISIT));
	}

	@Test
	public void listsTheScheduleWithNamesAddressesAndComments() throws Exception {
		List schedule = assembler.getVisitData();
		assertEquals(2, schedule.size());
		VisitDataDTO ann = (VisitDataDTO) byUid(schedule, ANN_UID);
		assertEquals(100, ann.id);
		assertEquals("Ann Lee", ann.fullname);
		assertEquals("1 Main St, Springfield, IL", ann.fulladdress);
		assertEquals("Left samples", ann.comments);
		VisitDataDTO bob = (VisitDataDTO) byUid(schedule, BOB_UID);
		// Schedule 200 has no visit, so comments reads back null and _nulls names it.
		assertNull("a schedule with no visit", bob.comments);
		assertEquals("comments", bob._nulls);
	}

	@Test
	public void listsOneSalesmansScheduleByFullName() throws Exception {
		List schedule = assembler.getVisitDataBySalesman("Bob Roe");
		assertEquals(1, schedule.size());
		assertEquals("2 Oak Ave, Peoria, IL", ((VisitDataDTO) schedule.get(0)).fulladdress);
	}

	@Test
	public void schedulesMovesAndCancelsVisits() throws Exception {
		String later = BOB_AT_OAK.replace("2027-01-06 11:00:00", "2027-02-01 09:00:00");
		assembler.getVisitData_sync(changes(VisitDataDTO.class, BOB_AT_OAK + "=>" + later,
				"=>id=300;salesman_id=1;address_id=11;scheduled_date=2027-01-09 08:00:00"));
		assertEquals(time("2027-02-01 09:00:00"),
				((VisitDataDTO) assembler.getVisitDataBySalesman("Bob Roe").get(0)).scheduled_date.getTime());
		assertEquals(2, assembler.getVisitDataBySalesman("Ann Lee").size());

		// The delete names 200 by its moved date, and 300 moves a day later; the uid of 300 then
		// carries the new date.
		assembler.getVisitDataBySalesman_sync(changes(VisitDataDTO.class, later + "=>",
				"id=300;salesman_id=1;address_id=11;scheduled_date=2027-01-09 08:00:00=>id=300;salesman_id=1;address_id=11;scheduled_date=2027-01-10 08:00:00"));
		assertEquals(0, assembler.getVisitDataBySalesman("Bob Roe").size());
		byUid(assembler.getVisitDataBySalesman("Ann Lee"), "|1|11|" + new Date(time("2027-01-10 08:00:00")));
	}

	@Test
	public void updatesMatchOnSalesmanAddressAndDateAndWriteOnlyRealColumns() throws Exception {
		String wrongId = ANN_AT_MAIN.replace("id=100;", "id=999;");
		// The old side has id 999, which no row has, yet the date of schedule 100 changes: the row
		// is matched by salesman, address and old date.
		assembler.getVisitData_sync(changes(VisitDataDTO.class,
				wrongId + "=>" + wrongId.replace("2027-01-05", "2027-01-12")));
		byUid(assembler.getVisitData(), "|1|10|" + new Date(time("2027-01-12 10:00:00")));

		try {
			assembler.getVisitData_sync(changes(VisitDataDTO.class,
					BOB_AT_OAK.replace("11:00:00", "12:00:00") + "=>" + BOB_AT_OAK.replace("11:00:00", "13:00:00")));
			fail("old date matches no schedule");
		} catch (DataSyncException expected) {
		}

		// comments differs only in the item and is not written to the schedule, so 200 still reads
		// back with no comment.
		assembler.getVisitData_sync(changes(VisitDataDTO.class,
				BOB_AT_OAK + ";comments=none=>" + BOB_AT_OAK + ";comments=Bring samples"));
		VisitDataDTO bob = (VisitDataDTO) byUid(assembler.getVisitData(), BOB_UID);
		assertNull(bob.comments);
	}

	@Test
	public void aFailedCommitReachesTheCaller() throws Exception {
		try {
			// Both sync methods are checked; after both failed commits both schedules remain.
			assembler.getVisitData_sync(failingAtCommit(changes(VisitDataDTO.class, BOB_AT_OAK + "=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		try {
			assembler.getVisitDataBySalesman_sync(failingAtCommit(changes(VisitDataDTO.class, BOB_AT_OAK + "=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		assertEquals(2, assembler.getVisitData().size());
	}
}
