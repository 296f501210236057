/*
 * Static helpers that convert between date strings, Calendar and Date objects, epoch timestamps
 * and readable durations. Each call builds its own SimpleDateFormat, so patterns are applied in
 * the device's default zone and locale. Most parsing methods catch failures, log them through
 * Logger.getDefault() and return a fallback such as the current time, 0, "", the unchanged input
 * or an empty list, rather than throwing. Many methods taking a long pass it through
 * parseTimestamp, which keeps a 13-digit value as milliseconds and multiplies anything else by
 * 1000, so they accept either seconds or milliseconds. The duration formatters split milliseconds
 * or seconds into days, hours, minutes and seconds by integer division.
 */
package com.galbedex.rcsdk.log;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 时间日期相关工具类：<br>
 * 1、提供常用时间日期格式字符串常量 <br>
 * 2、提供格式化时间和天数的函数<br>
 */
public class DateUtils {
    public static final String FORMAT_MONTH_DAY = "MM-dd";
    public static final String FORMAT_MONTH_DAY_SLASH = "MM/dd";
    public static final String FORMAT_MONTH_DAY_COLON = "MM:dd";
    public static final String FORMAT_HOUR_MINUTE = "HH:mm";
    public static final String FORMAT_YEAR_MONTH = "yyyy-MM";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_SLASH = "yyyy/MM/dd";
    public static final String FORMAT_DATE_SLASH_COPY = "yyyy/MM/dd";
    public static final String FORMAT_MONTH_DAY_HOUR_MINUTE = "MM-dd HH:mm";
    public static final String FORMAT_COMPACT_SHORT = "yyMMddHHmm";
    public static final String FORMAT_DATE_HOUR_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_SLASH_HOUR_MINUTE = "yyyy/MM/dd HH:mm";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_SLASH_TIME = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_DATE_SHORT_SLASH_TIME = "yyyy/M/d HH:mm:ss";
    public static final String FORMAT_DATE_SHORT_SLASH_TIME_SPACED = "yyyy/M/d   HH:mm:ss";
    public static final String FORMAT_DATE_DOT = "yyyy.MM.dd";
    public static final String FORMAT_COMPACT_DATE_TIME = "yyyyMMddHHmmss";
    public static final String FORMAT_DATE_WEEKDAY_HOUR_MINUTE = "yyyy/MM/ddEE HH:mm";
    public static final String FORMAT_ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String FORMAT_ISO_DATE_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * The offset here is quoted literal text, so the output ends in +08:00 whatever zone the
     * formatter uses; formatCalendarIso writes the real offset instead.
     */
    public static final String FORMAT_ISO_DATE_TIME_PLUS8 = "yyyy-MM-dd'T'HH:mm:ss'+08:00'";
    public static final String FORMAT_ISO_DATE_TIME_MILLIS_ZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String FORMAT_YEAR = "yyyy";
    public static final String FORMAT_MONTH = "MM";
    public static final String FORMAT_MONTH_SHORT = "M";
    public static final String FORMAT_DAY = "dd";
    
    public static final String FORMAT_DATE_SHORT_SLASH = "yyyy/M/d";
    public static final String FORMAT_DATE_SHORT_SLASH_HOUR_MINUTE = "yyyy/M/d HH:mm";
    public static final String FORMAT_TIME_COMPACT = "HHmmss";
    public static final String FORMAT_DAY_MONTH_YEAR_SHORT = "ddMMyy";
    
    /**
     * A single S prints the millisecond field without padding, so 5 ms renders as ".5" and 50 ms
     * as ".50".
     */
    public static String FORMAT_DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.S";

    /** 时:分:秒 */
    public static final String FORMAT_TIME = "HH:mm:ss";
    
    
    /**
     * 按 ISO 8601 格式化，时区偏移写成 +08:00 形式
     */
    public static String formatCalendarIso(Calendar cal) {

        Date time = cal.getTime();
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_ISO_DATE_TIME_ZONE);
        String result = format.format(time);
        // The Z pattern ends the 24-character result with a four-digit offset such as +0800, so
        // splitting at index 22 turns "...:ss+0800" into "...:ss+08:00".
        return result.substring(0, 22) + ":" + result.substring(22);

    }

    public static String formatNowIso() {
        Calendar cal = GregorianCalendar.getInstance();
        return formatCalendarIso(cal);
    }

    /**
     * 解析 yyyy-MM-dd'T'HH:mm:ss 格式的字符串，解析失败时返回当前时间
     */
    public static Calendar parseIsoDate(String dateStr) {
        // Text longer than 20 characters, for example with fractional seconds or an offset, is cut
        // to the 19 characters of yyyy-MM-ddTHH:mm:ss, which drops any zone so the value is read
        // as local time.
        if (dateStr != null && dateStr.length() > 20) {
            dateStr = dateStr.substring(0, 19);
        }
        // Created before parsing so that null or unparseable input returns the current time.
        Calendar cal = Calendar.getInstance();
        if (dateStr == null) {
            return cal;
        }
        Date date = null;
        try {
            date = new SimpleDateFormat(FORMAT_ISO_DATE_TIME).parse(dateStr);
        } catch (ParseException e) {
            Logger.getDefault().logException(e);
        }
        if (date != null) {
            cal.setTime(date);
        }
        return cal;
    }

    /**
     * 同一年内显示 MM/dd，否则显示 yyyy/MM/dd
     */
    public static String formatSmartTimestamp(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar past = Calendar.getInstance();
        // Going through parseTimestamp lets the argument be seconds or a 13-digit millisecond
        // value.
        past.setTimeInMillis(parseTimestamp(String.valueOf(timestamp)));
        SimpleDateFormat fmt = null;
        // Years are compared in the default zone; only the year decides between the short and the
        // full pattern.
        if (now.get(Calendar.YEAR) == past.get(Calendar.YEAR)) {
            fmt = new SimpleDateFormat(FORMAT_MONTH_DAY_SLASH);
        } else {
            fmt = new SimpleDateFormat(FORMAT_DATE_SLASH);
        }
        return fmt.format(past.getTime());
    }

    public static String formatDate(Date date, String format) {
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(date);
    }

    /**
     * 将 ISO 格式的时间字符串转换为指定格式
     */
    public static String reformatDate(String date,String format) {
    	if(TextUtils.isEmpty(date)) return "";
    	// parseIsoDate falls back to the current time, so unparseable non-empty text yields the
    	// current time in the target format rather than "".
    	Calendar cal = parseIsoDate(date);
    	if(cal == null) return "";
    	return formatDate(cal.getTime(), format);
    }

    public static String formatTimestamp(long timestampSeconds,String format) {
    	// parseTimestamp lets the argument be seconds or a 13-digit millisecond value.
    	Date d = new Date(parseTimestamp(String.valueOf(timestampSeconds)));
    	return formatDate(d,format);
    }

    public static String formatTimestampCopy(long timestampSeconds,String format) {
    	// Same steps and result as formatTimestamp.
    	Date d = new Date(parseTimestamp(String.valueOf(timestampSeconds)));
    	return formatDate(d,format);
    }

    public static String formatCalendar(Calendar c,String format) {
    	// The 13-digit millisecond value passes parseTimestamp unchanged inside formatTimestamp.
    	long timestamp = c.getTimeInMillis();
    	return formatTimestamp(timestamp, format);
    }

    /**
     * 根据时间格式字符串，把时间日期格式的字符串转换为秒数
     * 
     * @param timeAndDate 时间日期
     * @param format 时间格式字符串
     * @return 秒数
     */
    public static long parseToSeconds(String timeAndDate, String format) {
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	long timestamp = 0;
    	try {
			// Integer division drops the millisecond part; a ParseException leaves the result at
			// 0.
			timestamp = sdf.parse(timeAndDate).getTime()/1000;
		} catch (ParseException e) {
			Logger.getDefault().logException(e);
		}
    	return timestamp;
    }

    public static long parseToMillis(String timeAndDate, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        long timestamp = 0;
        try {
            // Failure returns 0, the same value as the epoch itself.
            timestamp = sdf.parse(timeAndDate).getTime();
        } catch (ParseException e) {
            Logger.getDefault().logException(e);
        }
        return timestamp;
    }

    /**
     * 解析失败时返回当前时间
     */
    public static Calendar parseCalendar(String date, String format) {
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		try {
			// Only a successful parse overwrites the calendar, so any exception leaves it at the
			// current time.
			c.setTime(sdf.parse(date));
		} catch (Exception e) {
			Logger.getDefault().logException(e);
		}
    	return c;
    }

    /**
     * 将时间日期字符串的格式从originFormat转换为targetFormat
     * 
     * @param date 时间日期字符串
     * @param originFormat 源格式
     * @param targetFormat 目标格式
     * @return 目标格式的时间日期字符串
     */
    public static String convertDateFormat(String date,String originFormat,String targetFormat)  {
    	SimpleDateFormat sdf = new SimpleDateFormat(originFormat);
    	SimpleDateFormat targetSdf = new SimpleDateFormat(targetFormat);
    	try {
			// date is reassigned only after both parse and format succeed, so any failure returns
			// the input string unchanged.
			date = targetSdf.format(sdf.parse(date));
		} catch (Exception e) {
			Logger.getDefault().logException(e);
		} 
    	return date;
    }

    /**
     * 得到以当前时间格式化的时间字符串
     * 
     * @param format
     * @return
     */
    public static String formatNow(String format) {
    	Calendar c = Calendar.getInstance();
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	return sdf.format(c.getTime());
    }

    public static String formatTimestampPattern(long timestamp,String datePattern) {
    	SimpleDateFormat dateFommat = new SimpleDateFormat(datePattern);
    	// DateFormat.format(Object) accepts the Long millisecond value that parseTimestamp
    	// returns.
    	return dateFommat.format(parseTimestamp(String.valueOf(timestamp)));
    }

    public static Date toDate(long timestamp) {
		// parseTimestamp lets the argument be seconds or a 13-digit millisecond value.
		return new Date(parseTimestamp(String.valueOf(timestamp)));
	}

    public static long secondsToMillis(int seconds) {
		// The 1000L operand makes the multiplication long, so large second counts are not computed
		// in int arithmetic.
		return 1000L * seconds;
	}

    public static long toMillis(long timestamp) {
		return 1000L * timestamp;
	}

    public static int millisToSeconds(long millis) {
		return (int)(millis / 1000L);
	}

    public static long currentTimeMillis() {
    	return System.currentTimeMillis();
    }

    public static int currentTimeSeconds() {
    	Calendar now = Calendar.getInstance();
    	return (int)(now.getTimeInMillis() / 1000L);
    }

    /**
     * 将时间日期字符串解析为时间日期格式化后的小时数，如果小时数小于10，则用0在前一位填补
     * 
     * @param timeAndDate 时间日期字符串
     * @param format 时间日期字符串格式
     * @return 小时数
     */
    public static String parseHourPadded(String timeAndDate, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		Date d;
		String hourPadded = "";
		try {
			d = f.parse(timeAndDate);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// HOUR_OF_DAY is 0 to 23 in the default zone; 7 gives "07" and 14 gives "14", while a
			// ParseException leaves "".
			int hour = c.get(Calendar.HOUR_OF_DAY);
			if(hour < 10) {
				hourPadded = "0" + String.valueOf(hour);
			}else {
				hourPadded = String.valueOf(hour);
			}
		} catch (ParseException e) {
			Logger.getDefault().logException(e);
		}
		return hourPadded;
	}

    /**
     * 将时间日期字符串解析为时间日期格式化后的分钟数，如果分钟数小于10，则用0在前一位填补
     * 
     * @param timeAndDate 时间日期字符串
     * @param format 时间日期字符串格式
     * @return 分钟数
     */
    public static String parseMinutePadded(String timeAndDate, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		Date d;
		String minutePadded = "";
		try {
			d = f.parse(timeAndDate);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// Minute 5 gives "05" and 42 gives "42"; a ParseException leaves "".
			int minute = c.get(Calendar.MINUTE);
			if(minute < 10) {
				minutePadded = "0" + String.valueOf(minute);
			}else {
				minutePadded = String.valueOf(minute);
			}
		} catch (ParseException e) {
			Logger.getDefault().logException(e);
		}
		return minutePadded;
	}

    /**
     * 以毫秒为单位计算两个时间值之差。
     * 
     * @param d1
     * @param d2
     * @param df1
     * @param df2
     * @return
     */
    public static long diffMillis(String d1,String d2,String df1,String df2) {
    	SimpleDateFormat sdf1 = new SimpleDateFormat(df1);
    	SimpleDateFormat sdf2 = new SimpleDateFormat(df2);
    	long diff = 0;
		try {
			Date date1 = sdf1.parse(d1);
			Date date2 = sdf2.parse(d2);
			// Each string is parsed with its own pattern; the result is positive when d1 is later,
			// and 0 on failure, the same as equal times.
			diff = date1.getTime() - date2.getTime();
		} catch (ParseException e) {
			Logger.getDefault().logException(e);
		}
    	return diff;
    }

    /**
     * 毫秒数换算为天数，整天不带小数，否则保留两位小数
     */
    public static String formatDaysDecimal(long millis) {
    	DecimalFormat df;
    	// A whole number of days (a multiple of 86,400,000 ms) uses the integer pattern:
    	// 172,800,000 gives "2", while 129,600,000 (1.5 days) gives "1.50".
    	boolean formatZero = millis % (1000L * 60 * 60 * 24) == 0; 
    	if(formatZero) df = new DecimalFormat("0");
    	else df = new DecimalFormat("0.00");
    	return formatZero ? df.format(millis / (1000L * 60 * 60 * 24)) : df.format((float)millis / (1000L * 60 * 60 * 24));
    }

    /**
     * 按每天 8 小时折算工时，剩余分钟不足 30 舍去，等于 30 记半小时，超过 30 进一小时
     */
    public static String formatWorkHours(long millis) {
    	long day = millis / (1000L * 60 * 60 * 24);
    	long remMillis = millis - day * (1000L * 60 * 60 * 24);
    	long hour = remMillis / (1000L * 60 * 60);
    	remMillis = remMillis - hour * (1000L * 60 * 60);
    	long minute = remMillis / (1000L * 60);
    	// Seconds are ignored and the minutes pick case -1, 0 or 1 around 30. With one day left
    	// over: 3 h 10 min gives "11", 3 h 30 min gives 8 + 3.5 = "11.5", and 3 h 45 min gives
    	// "12".
    	switch(((int)minute) < 30 ? - 1: ((int)minute) == 30 ? 0 : 1) {
    		case -1 :
    			return String.valueOf(day * 8 + hour);
			case 0 :
				// hour + 0.5 makes this sum a double, so this case always prints a decimal, while
				// the other two print whole numbers.
				return String.valueOf(day * 8 + (hour + 0.5));
			default : 
				return String.valueOf(day * 8 + hour + 1);
    	}
    }

    /**
     * 距离指定时间的剩余时间，已过期时返回空列表
     */
    public static List<String> getRemainingParts(String date) {
    	List<String> parts = new ArrayList<String>();
    	long now = Calendar.getInstance().getTime().getTime();
    	SimpleDateFormat f = new SimpleDateFormat(FORMAT_ISO_DATE_TIME);
    	try {
			// The target is parsed in the default zone; only a positive remainder is split into
			// parts, and any exception leaves the list empty.
			long t = f.parse(date).getTime() - now;
			if(t > 0)parts = toTimeParts(t);
		} catch (Exception e) {
			Logger.getDefault().logException(e);
		}
    	return parts;
    }

    /**
     * 为空或无法解析时视为已过去
     */
    public static boolean isPastIso(String dateStr) {
    	if(TextUtils.isEmpty(dateStr)) return true;
    	Calendar cal = Calendar.getInstance();
    	SimpleDateFormat format = new SimpleDateFormat(FORMAT_ISO_DATE_TIME);
		try {
			Date date = format.parse(dateStr);
			long diff = cal.getTime().getTime() - date.getTime();
			// An instant equal to now already counts as past.
			return diff >= 0;
		} catch (ParseException e) {
			Logger.getDefault().logException(e);
		}
		// Reached only after a ParseException, so unparseable text counts as past.
		return true;
    }

    public static boolean isPast(long timestamp) {
    	long t = parseTimestamp(String.valueOf(timestamp));
    	// An unparseable, zero or negative timestamp counts as past.
    	if(t <= 0) return true;
    	long now = Calendar.getInstance().getTime().getTime();
    	return now - t >= 0;
    }

    /**
     * 将时间值转换为用字符串表示的时间部分：天（dd）、小时（HH）、分钟（mm）、秒（ss）、毫秒（S）。
     * 
     * @param t 时间值
     * @return 分别放有：天、小时、分钟、秒、毫秒字符值的字符串列表
     */
    public static List<String> toTimeParts(long t) {
    	// Each unit is the remainder after removing larger units, padded to two digits; 90,061,001
    	// ms yields ["01","01","01","01","01"]. Milliseconds are also padded to two digits only,
    	// so 5 gives "05" and 123 gives "123".
    	List<String> list = new ArrayList<String>();
    	String d,h,m,s,S;
    	// 首先计算有几个整天
    	long tmp = t / (1000L * 60 * 60 * 24);
    	// Counts of 100 days or more simply print wider.
    	if(tmp < 10) d = "0" + Long.toString(tmp);// 如果天数不足两位，前面补0
    	else d = Long.toString(tmp);
    	// 略过已经计算的整天
    	tmp = t - tmp * (1000L * 60 * 60 * 24);
    	// 计算有几个整小时
    	long tmp2 = tmp / (1000L * 60 * 60);
    	if(tmp2 < 10) h = "0" + Long.toString(tmp2);
    	else h = Long.toString(tmp2);
    	// 略过已经计算的整小时
    	tmp = tmp - tmp2 * (1000L * 60 * 60);
    	// 计算有几个整分钟
    	tmp2 = tmp / (1000L * 60);
    	if(tmp2 < 10) m = "0" + Long.toString(tmp2);
    	else m = Long.toString(tmp2);
    	// 略过已经计算的整分钟
    	tmp = tmp - tmp2 * (1000L * 60);
    	// 计算有几个整秒钟
    	tmp2 = tmp / (1000);
    	if(tmp2 < 10) s = "0" + Long.toString(tmp2);
    	else s = Long.toString(tmp2);
    	// 略过已经计算的整秒钟
    	tmp = tmp - tmp2 * 1000;
    	// 最后剩下的，就是毫秒
    	S = tmp < 10 ? "0" + tmp : "" + tmp;
    	list.add(d);
    	list.add(h);
    	list.add(m);
    	list.add(s);
    	list.add(S);
    	return list;
    }

    /**
     * 距离指定毫秒时间还有几个整天，已过去时返回 0
     */
    public static long daysUntil(long timestamp) {
    	long now = System.currentTimeMillis();
    	// The argument is used as milliseconds directly, without parseTimestamp.
    	long t = timestamp - now;
    	if(t <= 0) return 0;
    	// Whole days are truncated, so 36 hours ahead gives 1.
    	return t / (1000L * 60 * 60 * 24);
    }

    /**
     * 秒数格式化为 X天X小时X分X秒，省略前面为 0 的单位
     */
    public static String formatDurationFull(long seconds) {
        // Only leading zero units are dropped: 3725 gives "1小时2分5秒", while 86405 gives
        // "1天0小时0分5秒".
        long d = seconds / 86400;
        seconds %= 86400;
        long h = seconds / 3600;
        seconds %= 3600;
        long m = seconds / 60;
        long s = seconds % 60;
        if (d > 0) return d + "天" + h + "小时" + m + "分" + s + "秒";
        if (h > 0) return h + "小时" + m + "分" + s + "秒";
        if (m > 0) return m + "分" + s + "秒";
        return s + "秒";
    }

    /**
     * 秒数格式化为 X天X小时X分，省略前面为 0 的单位
     */
    public static String formatDurationHm(long seconds) {
        // Leftover seconds are discarded, so 59 gives "0分".
        long d = seconds / 86400;
        seconds %= 86400;
        long h = seconds / 3600;
        seconds %= 3600;
        long m = seconds / 60;
        if (d > 0) return d + "天" + h + "小时" + m + "分";
        if (h > 0) return h + "小时" + m + "分";
        return m + "分";
    }

    /**
     * 秒数格式化为 HH:mm:ss，天数折算进小时
     */
    public static String formatClock(long seconds) {
        long d = seconds / 86400;
        seconds %= 86400;
        long h = seconds / 3600;
        seconds %= 3600;
        long m = seconds / 60;
        long s = seconds % 60;

        // Whole days become extra hours, so 90061 seconds gives "25:01:01" and hours can exceed
        // two digits.
        h = h + d * 24;
        String hh = h < 10 ? "0" + Long.toString(h) : Long.toString(h);
        String mm = m < 10 ? "0" + Long.toString(m) : Long.toString(m);
        String ss = s < 10 ? "0" + Long.toString(s) : Long.toString(s);

        return hh + ":" + mm + ":" + ss;
    }

    public static String getTimeZoneName() {
        // false asks for the standard-time name even while daylight saving time is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static Date startOfDay() {
        // Starts from the current time in the default zone and zeroes every field below the day.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date endOfDay() {
        GregorianCalendar cal = new GregorianCalendar();
        // Starts from the current time in the default zone and sets the time of day to 23:59:59.
        cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
        cal.set(GregorianCalendar.MINUTE, 59);
        cal.set(GregorianCalendar.SECOND, 59);
        return cal.getTime();
    }

    /**
     * 将带毫秒和时区的 ISO 时间转换为 yyyy-MM-dd HH:mm:ss
     */
    public static String normalizeIsoDate(String rawDate) {
        if (TextUtils.isEmpty(rawDate)) return "";

        SimpleDateFormat isoFormat = new SimpleDateFormat(FORMAT_ISO_DATE_TIME_MILLIS_ZONE);
        // The zone stays in effect after applyPattern, so output is rendered in it, with its
        // daylight saving time, while the Z field of the input fixes the parsed instant.
        isoFormat.setTimeZone(TimeZone.getDefault());
        // This overload signals failure by returning null instead of throwing; that gives "".
        Date date = isoFormat.parse(rawDate, new ParsePosition(0));
        if (date == null) return "";
        isoFormat.applyPattern(FORMAT_DATE_TIME);
        return isoFormat.format(date);
    }

    /**
     * 13 位视为毫秒，否则视为秒并换算为毫秒；为空或解析失败返回 0
     */
    public static long parseTimestamp(String timestamp) {
        if(TextUtils.isEmpty(timestamp)) return 0;
        // Exactly 13 characters are taken as milliseconds; every other length is read as seconds,
        // so "1700000000" becomes 1700000000000.
        if(timestamp.length() == 13){
            try {
                return Long.parseLong(timestamp);
            } catch (Exception e) {
                Logger.getDefault().logException(e);
            }
        } else {
            try {
                // A non-numeric string throws here and ends at the final return 0 after logging.
                return Long.parseLong(timestamp) * 1000L;
            } catch (Exception e) {
                Logger.getDefault().logException(e);
            }
        }
        return 0;
    }

    /**
     * 1-7 对应 一 至 日，超出范围返回空字符串
     */
	public static String weekdayName(int isoDay) {
	    String[] days = new String[] {"一", "二", "三", "四", "五", "六", "日"};
	    // 1 gives "一" and 7 gives "日"; the array index is the day minus one.
	    if (isoDay < 1 || isoDay > 7) return "";
	    return days[isoDay - 1];
	}
	
	/** 返回时间戳所在当天 23:59:59 的毫秒数 **/
	public static long endOfDayMillis(long timestamp) {
		// The timestamp may be seconds or 13-digit milliseconds; its day is taken in the default
		// zone, then " 23:59:59" is parsed back, giving 0 if that parse fails.
		String start = formatTimestamp(timestamp, DateUtils.FORMAT_DATE_SLASH);
		String end = start + " 23:59:59";
		return DateUtils.parseToMillis(end, DateUtils.FORMAT_DATE_SLASH_TIME);
	}
	
}
