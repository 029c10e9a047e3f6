/*
 * Formats a timestamp for display relative to now. Today shows the time, yesterday adds a label,
 * the last week shows a weekday name, and older dates show MM-dd or yyyy-MM-dd. Labels come from
 * app string resources, and the locale set by init drives the Joda patterns.
 */
package cn.lormerel.ares.framework.util;

import android.text.format.DateFormat;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class TimeShowHelper {

	/**
	 * Indexed by Joda's ISO day-of-week, 1 for Monday through 7 for Sunday, so slot 0 stays empty.
	 */
	private static String[] sWeekDays = new String[8];
	private static Locale sLocal;
	static {
		init(Locale.getDefault());
	}
	
	/**
	 * Can be called again to switch the formatting locale; it also reloads the weekday names from
	 * resources.
	 */
	public static void init(Locale local){
		sLocal = local;
		sWeekDays[1] = getString(R.string.Monday);
		sWeekDays[2] = getString(R.string.Tuesday);
		sWeekDays[3] = getString(R.string.Wednesday);
		sWeekDays[4] = getString(R.string.Thursday);
		sWeekDays[5] = getString(R.string.Friday);
		sWeekDays[6] = getString(R.string.Saturday);
		sWeekDays[7] = getString(R.string.Sunday);
	}
	
	/**
	 * The checks run narrowest first, since isIn7Days also holds for today and yesterday. Example:
	 * now is Wednesday 10:00 and the date is the previous Thursday 09:00. It is neither the same
	 * day nor yesterday, but it falls after the start of last Wednesday, so the Thursday name is
	 * shown.
	 */
	public static String getTimeShowString(Date date){
		DateTime showTime = new DateTime(date);
		DateTime now = DateTime.now();
		
		if(isSameDay(now, showTime)){
			return getShowStringInDay(showTime);
		}
		
		if(isYesterday(now, showTime)){
			return getString(R.string.yesterday)+" "+ getShowStringInDay(showTime);
		}
		
		if(isIn7Days(now, showTime)){
			return sWeekDays[showTime.getDayOfWeek()];
		}
		
		if(isSameYear(now, showTime)){
			return showTime.toString("MM-dd", sLocal);
		}
		
		return showTime.toString("yyyy-MM-dd", sLocal);
	}
	
	public static String getTimeShowString(long timeMili){
		return getTimeShowString(new Date(timeMili));
	}
	
	private static boolean isChineseArea(){
		return sLocal.equals(Locale.CHINA) || sLocal.equals(Locale.CHINESE) || sLocal.equals(Locale.SIMPLIFIED_CHINESE);
	}
	
	private static boolean is24HourFormat(){
		return DateFormat.is24HourFormat(LormeRelApplication.getInstance());
	}
	
	private static String getString(int rId){
		return LormeRelApplication.getInstance().getString(rId);
	}
	
	/**
	 * Follows the system 24-hour setting. Otherwise it uses the 12-hour clock with a prefix, so
	 * 14:05 gives the pm label plus " 02:05".
	 */
	private static String getShowStringInDay(DateTime showTime){
		if(is24HourFormat()){
			return showTime.toString("HH:mm", sLocal);
		}
		
		if(showTime.getHourOfDay() < 12){
			return getString(R.string.am)+" "+showTime.toString("hh:mm", sLocal);
		}
		
		return getString(R.string.pm)+" "+showTime.toString("hh:mm", sLocal);
	}
	
	public static boolean isSameDay(DateTime d1, DateTime d2) {
        return (d1.getYear() == d2.getYear() && d1.getDayOfYear() == d2.getDayOfYear());
    }
	
	/**
	 * True when the date falls between the start of yesterday and the start of today.
	 */
	public static boolean isYesterday(DateTime now, DateTime testDate){
		return now.minusDays(1).withTimeAtStartOfDay().isBefore(testDate.getMillis()) && testDate.isBefore(now.withMillisOfDay(0));
	}
	
	public static boolean isIn7Days(DateTime now, DateTime testDate){
		return now.minusDays(7).withTimeAtStartOfDay().isBefore(testDate.getMillis());
	}
	
	public static boolean isSameYear(DateTime now, DateTime testDate){
		return now.getYear() == testDate.getYear();
	}
}
