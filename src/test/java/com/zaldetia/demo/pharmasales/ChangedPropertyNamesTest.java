/*
 * Checks getChangedPropertyNames of the DTOs without a database: a property counts as changed when
 * only one side is null or the values differ, two nulls count as equal, and either side gives the
 * same names in the same order. Dates compare by their millisecond instant.
 */
package com.zaldetia.demo.pharmasales;

import static org.junit.Assert.assertArrayEquals;

import com.zaldetia.demo.pharmasales.dto.SalesmanDTO;
import com.zaldetia.demo.pharmasales.dto.VisitDataDTO;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class ChangedPropertyNamesTest {

	@Test
	public void aNullAgainstAValueChangesAndTwoNullsDoNot() {
		SalesmanDTO old = new SalesmanDTO();
		old.fname = "Ann";
		SalesmanDTO now = new SalesmanDTO();
		now.lname = "Lee";
		assertArrayEquals(new String[] {"fname", "lname"}, now.getChangedPropertyNames(old));
		assertArrayEquals(new String[] {"fname", "lname"}, old.getChangedPropertyNames(now));
		assertArrayEquals(new String[0], new SalesmanDTO().getChangedPropertyNames(new SalesmanDTO()));
	}

	@Test
	public void datesCompareByInstant() {
		VisitDataDTO old = new VisitDataDTO();
		old.scheduled_date = Timestamp.valueOf("2027-01-05 10:00:00");
		VisitDataDTO now = new VisitDataDTO();
		// A plain Date with the same millis as the Timestamp counts as unchanged.
		now.scheduled_date = new Date(old.scheduled_date.getTime());
		assertArrayEquals(new String[0], now.getChangedPropertyNames(old));
		now.scheduled_date = new Date(old.scheduled_date.getTime() + 1000);
		assertArrayEquals(new String[] {"scheduled_date"}, now.getChangedPropertyNames(old));
		now.scheduled_date = null;
		assertArrayEquals(new String[] {"scheduled_date"}, now.getChangedPropertyNames(old));
	}
}
