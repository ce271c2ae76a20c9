package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // DateUtil formats with android.text.format.DateFormat
public class JsonUtilTest {
	@Test
	public void parsesMsDatesAndRejectsOffsets() {
		assertEquals(new Date(1700000000000L), JsonUtil.parseMsDate("/Date(1700000000000)/"));
		assertEquals(new Date(42L), JsonUtil.parseMsDate(42L));
		assertNull(JsonUtil.parseMsDate("/Date(1700000000000+0100)/"));
		assertNull(JsonUtil.parseMsDate(null));
	}

	@Test
	public void parsesIsoDatesInTheLocalZone() {
		assertEquals(new Date(124, 2, 5, 13, 4, 59), JsonUtil.parseIsoDate("2024-03-05T13:04:59.123Z"));
		assertNull(JsonUtil.parseIsoDate("2024-03-05"));
		assertEquals(new Date(124, 2, 5, 13, 4, 59), JsonUtil.parseIsoDate("2024-03-05T13:04:59+01:00"));
	}

	@Test
	public void formatsInAZoneHalfAnHourOffTheHour() {
		// 12:00 UTC; zoneMinute is the negated offset, so 210 is UTC-03:30
		assertEquals("08:30", DateUtil.formatDateInZone(new Date(1699963200000L), "HH:mm", 0, 210));
	}

	@Test
	public void looksUpActionCodesByName() {
		assertEquals(102, ChatActionTypes.getTypeCode("agentSendText"));
		assertEquals(600, ChatActionTypes.getTypeCode("agentLogin"));
	}
}
