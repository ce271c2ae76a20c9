package app.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateUtil {
	/**
	 * Turns fractional hours into a GMT zone ID. For example, 5.5 gives GMT+05:30, -3.75 gives
	 * GMT-03:45, and zero returns plain GMT.
	 */
	public static String formatTimezoneOffset(double offset) {
		String sign = "";
		if (offset > 0) {
			sign += "GMT+";
		} else if (offset < 0) {
			sign += "GMT-";
		} else {
			return "GMT";
		}
		offset = Math.abs(offset);
		int h = (int) offset;
		double m = offset - h;
		if (h <= 9) {
			sign = sign + "0" + h;
		} else {
			sign = sign + h;
		}
		sign += ":";
		// Minutes are truncated, not rounded, so a fraction of 0.3333 gives 19.
		m *= 60;
		if ((int) m <= 9) {
			sign = sign + "0" + (int) m;
		} else {
			sign = sign + (int) m;
		}
		return sign;
	}

	public static String formatDate(Date date, String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(date);
	}

	// zoneMinute is the negated UTC offset in minutes; a negative zoneType keeps the default zone
	public static String formatDateInZone(Date date, String pattern,
			int zoneType, int zoneMinute) {
		Calendar tz = Calendar.getInstance();
		if (zoneType >= 0) {
			zoneMinute = -zoneMinute;
			int m = zoneMinute % 60;
			int h = zoneMinute / 60;
			double z = h;
			// Only a remainder of exactly 30 minutes is kept, with its sign. For example, zoneMinute
			// -330 becomes 330, which is 5 h 30 m and gives GMT+05:30, and 210 gives GMT-03:30.
			if (m == 30 || m == -30) {
				z += m / 60.0;
			}
			TimeZone tzt = TimeZone.getTimeZone(formatTimezoneOffset(z));
			tz = Calendar.getInstance(tzt);
		}
		tz.setTime(date);
		pattern = pattern.replace("HH", "kk");
		return DateFormat.format(pattern, tz).toString();
	}

	public static String formatDateTime(Date date) {
		String pattern = "yyyy/MM/dd HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(date);
	}
}
