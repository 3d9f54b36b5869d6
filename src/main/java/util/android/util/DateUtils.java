package util.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and the date and time texts shown to the user, in the device's time zone and
 * locale.
 */
public class DateUtils {

	/**
	 * Patterns for formatTime by the number of fields shown: hours, then minutes, then seconds.
	 */
	private static final String[] TIME_PATTERNS = new String[]{"HH", "HH:mm", "HH:mm:ss"};

	/**
	 * Now moved by days calendar days, keeping the time of day; -1 is this time yesterday.
	 */
	public static Date getTodayPlus(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	/**
	 * Weekday, day and short month, such as "Tue, 5 Mar", as the catch-up date filter shows them.
	 */
	public static String formatDateName(Date date) {
		return new SimpleDateFormat("E, d MMM").format(date);
	}

	/**
	 * Day, month and year, such as "05/03/2024".
	 */
	public static String getDateAsString(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/**
	 * A 24-hour clock time showing the first fields of hours, minutes and seconds: 1 gives "15",
	 * 2 gives "15:30" and 3 gives "15:30:45". Other counts throw.
	 */
	public static String formatTime(Date date, int fields) {
		return new SimpleDateFormat(TIME_PATTERNS[fields - 1]).format(date);
	}
}
