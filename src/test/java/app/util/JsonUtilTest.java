package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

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
	}

	@Test
	public void looksUpActionCodesByName() {
		assertEquals(102, ChatActionTypes.getTypeCode("agentSendText"));
		assertEquals(600, ChatActionTypes.getTypeCode("agentLogin"));
	}
}
