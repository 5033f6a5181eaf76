/*
 * Checks the visit assembler on visits recorded for the two seeded schedules, 100 and 200: the
 * full list, the list for one salesman's full name, edits and deletes through both sync methods,
 * and that a failed commit in either sync leaves both visits. Each visit reads back the salesman
 * and address ids of its schedule.
 */
package com.zaldetia.demo.pharmasales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaldetia.daoflex.DAOException;
import com.zaldetia.demo.pharmasales.dto.VisitDTO;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class VisitAssemblerTest extends PharmaDatabaseSupport {

	/**
	 * Visits are keyed by visit_schedule_id; 100 belongs to salesman 1 at address 10, and 200
	 * belongs to salesman 2 at address 11.
	 */
	static final String ANN_VISIT = "visit_schedule_id=100;visit_date=2027-01-05 10:30:00;contact_name=Dr. Who;comments=Left samples";
	static final String BOB_VISIT = "visit_schedule_id=200;visit_date=2027-01-06 11:15:00;contact_name=Dr. No;comments=Call back";

	private final VisitAssembler assembler = new VisitAssembler();

	@Before
	public void recordVisits() throws Exception {
		seedSchedules();
		assembler.getVisits_sync(changes(VisitDTO.class, "=>" + ANN_VISIT, "=>" + BOB_VISIT));
	}

	@Test
	public void listsVisitsWithTheirSalesmanAndAddress() throws Exception {
		List visits = assembler.getVisits();
		assertEquals(2, visits.size());
		// Found by uid, a bar before the schedule id, since the fill of a join keeps no order.
		VisitDTO bob = (VisitDTO) byUid(visits, "|200");
		assertEquals(2, bob.salesman_id);
		assertEquals(11, bob.address_id);
		assertEquals(time("2027-01-06 11:15:00"), bob.visit_date.getTime());
		assertEquals("Dr. No", bob.contact_name);
		assertEquals("Call back", bob.comments);
	}

	@Test
	public void listsOneSalesmansVisitsByFullName() throws Exception {
		List visits = assembler.getVisitsBySalesman("Ann Lee");
		assertEquals(1, visits.size());
		assertEquals(100, ((VisitDTO) visits.get(0)).visit_schedule_id);
		// Only the full name matches; a first name alone finds nothing.
		assertEquals(0, assembler.getVisitsBySalesman("Ann").size());
	}

	@Test
	public void recordsEditsAndDeletesVisits() throws Exception {
		assembler.getVisits_sync(changes(VisitDTO.class, BOB_VISIT + "=>",
				ANN_VISIT + "=>" + ANN_VISIT.replace("Left samples", "Ordered more")));
		List visits = assembler.getVisits();
		assertEquals(1, visits.size());
		assertEquals("Ordered more", ((VisitDTO) visits.get(0)).comments);

		// Through the by-salesman sync: recreates visit 200 and moves the time of visit 100
		// fifteen minutes later, then deletes 200 again.
		assembler.getVisitsBySalesman_sync(changes(VisitDTO.class, "=>" + BOB_VISIT,
				ANN_VISIT + "=>" + ANN_VISIT.replace("10:30:00", "10:45:00")));
		VisitDTO ann = (VisitDTO) assembler.getVisitsBySalesman("Ann Lee").get(0);
		assertEquals(time("2027-01-05 10:45:00"), ann.visit_date.getTime());
		assertEquals(1, assembler.getVisitsBySalesman("Bob Roe").size());
		assembler.getVisitsBySalesman_sync(changes(VisitDTO.class, BOB_VISIT + "=>"));
		assertEquals(0, assembler.getVisitsBySalesman("Bob Roe").size());
	}

	@Test
	public void aFailedCommitReachesTheCaller() throws Exception {
		try {
			assembler.getVisits_sync(failingAtCommit(changes(VisitDTO.class, BOB_VISIT + "=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		try {
			// Each sync method is checked on its own; after both failures both visits remain.
			assembler.getVisitsBySalesman_sync(failingAtCommit(changes(VisitDTO.class, BOB_VISIT + "=>")));
			fail("commit failed");
		} catch (DAOException expected) {
		}
		assertEquals(2, assembler.getVisits().size());
	}
}
