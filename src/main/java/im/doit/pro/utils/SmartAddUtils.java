/*
 * Reads a date, time or relative offset out of free text typed for a task and returns it as a
 * SmartAddDate. A single lazily created instance builds its regex fragments once in init.
 * parseStartAt and parseEndAt set isDueDate and hand the text to parseDate. parseDate runs every
 * patternXxx finder over the shared mInput, where each hit is cut out of mInput and counted as the
 * one date or the one time, then turns the hits into a Calendar with the matching parseXxx and
 * finally applies any offset and time of day. The per-call state (mInput, dateMatch, timeMatch,
 * isDueDate) lives in instance fields, so two parses must not run on the instance at the same
 * time.
 */
package im.doit.pro.utils;

import im.doit.pro.activity.DoitApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartAddUtils {

	/**
	 * Created by the first getInstance call; every later caller gets this object, including its
	 * per-parse fields.
	 */
	private static SmartAddUtils singletonInstance;
	
	/**
	 * Regex fragments filled in by init and spliced together into the larger patterns below; none
	 * of them is compiled on its own.
	 */
	private String SPACE;
	private String NOR_OR_SPACE;
	/**
	 * One separator character (space, comma, period, semicolon or colon) that may sit before or
	 * after a date phrase.
	 */
	private String PREFIX;
	private String DATE_SPLIT_FLAG;
	private String TIME_SPLITE_FLAG;
	private String START_PREFIX;
	private String END_PREFIX;
	/**
	 * Optional "^" or "@" marker, plus any following spaces, that may come before a start date.
	 */
	private String START_AT_PRE;
	/**
	 * Due-date keyword such as "due", "due on", "deadline" or "end line", followed by whitespace.
	 */
	private String END_AT_PRE;
	/**
	 * Order matters in these lists: the parse methods turn the position of the first entry that
	 * matches into a month, a day or a weekday number.
	 */
	private List<String> monthWordList = new ArrayList<String>();
	private List<String> monthDigitWordList = new ArrayList<String>();
	private List<String> dateDigitWordList = new ArrayList<String>();
	private List<String> weekDayList = new ArrayList<String>();
	private String _yearDigitPattern;
	private String _monthDigitPattern;
	private String _dateDigitPattern;
	private String _time24HourPattern;
	private String _time24HourDigitPattern;
	private String _minuteWithUnitPattern;
	private String _hourWithUnitDigitPattern;
	private String _dayWithUnitPattern;
	private String _weekWithUnitPattern;
	private String _today;
	private String _tomorrow;
	/**
	 * Static, but assigned by the instance's init, so they only hold values once getInstance has
	 * run.
	 */
	private static String timePattern;
	private static String fromNowPattern;
	private static String YMDDigitPattern;
	private static String MDYDigitPattern;
	private static String DMYDigitPattern;
	private static String YMDHMDigitPattern;
	private static String MDYHMDigitPattern;
	private static String DMYHMDigitPattern;
	private static String MDDigitPattern;
	private static String MDWordPattern;
	private static String monthWrodPattern;
	private static String dateWordPattern;
	private static String monthWithInPattern;
	private static String dateWithOnPattern;
	private static String weekDayPattern;
	/**
	 * Set once a date or a time has been taken from the input; a second hit of the same kind
	 * throws NotParseException.
	 */
	private boolean dateMatch = false;
	private boolean timeMatch = false;
	/**
	 * Text still to be scanned; each finder removes its match from it, so later finders cannot
	 * match the same words again.
	 */
	private String mInput;
	/**
	 * True only while parseEndAt is running; it makes several finders require a due keyword
	 * instead of "in", "on", "^" or "@".
	 */
	private boolean isDueDate = false;
	private static String DMDigitPattern;
	
	private String getTime12HourPattern(){
	    // pattern1 and pattern2 are both optional ":mm" or ".mm" groups, so "12:04:55" is accepted
	    // as a whole.
	    String pattern1 = "("+TIME_SPLITE_FLAG +"(([0-5])?[0-9]))?";
		String pattern2 = "("+TIME_SPLITE_FLAG +"(([0-5])?[0-9]))?";
		// Suffix that may follow the hour: "o'clock", am, a, pm, p, morning or afternoon. The bare
		// NOR_OR_SPACE branch lets it match nothing, so pattern5 accepts a plain "5".
		String pattern3 = NOR_OR_SPACE +"(o'clock"+NOR_OR_SPACE+")?(("+ "(in"+SPACE +"the"+SPACE+")?afternoon)|"+NOR_OR_SPACE+"|am?|p" +
				"m?|((in"+SPACE +"the"+SPACE+")?morning))";
		// [at] 12 (04) (55)  (am)
		String pattern4 = "(at"+SPACE +"(1[012]|0?[0-9])"+pattern1+pattern2+"(" +pattern3+")?)";
		// 12(04)(55)(am)
		String pattern5 = "(1[012]|0?[0-9])"+pattern1+pattern2+pattern3;
		
		// The "at" form comes first in the alternation, so "at 5pm" is matched with its keyword
		// rather than as the bare "5pm".
		return "("+pattern4+"|"+pattern5+")";
	}
	
	/**
	 * Private, so the only way to get an instance is getInstance, and init runs once for that
	 * instance.
	 */
	private SmartAddUtils() {
		init();
	}

	/**
	 * Lazy creation with no locking: the instance is built on the first call.
	 */
	public static SmartAddUtils getInstance(){
		if(singletonInstance == null){
			singletonInstance = new SmartAddUtils();
		}
		return singletonInstance; 
	}
	
	
	private void init(){
		SPACE = "\\s+";
		NOR_OR_SPACE = "\\s*";
		StringBuilder buillder = new StringBuilder();
		buillder.append("[");
		// Pattern.quote wraps the characters in \Q...\E, which Java also accepts inside a
		// character class, so "." stays a literal period here.
		buillder.append(Pattern.quote(" ,.;:"));
		buillder.append("]");

		PREFIX = buillder.toString();
						
		buillder.setLength(0);
		buillder.append("[");
		buillder.append(Pattern.quote("-/."));
		buillder.append("]");
		DATE_SPLIT_FLAG = buillder.toString();
		
		buillder.setLength(0);
		buillder.append("[");
		buillder.append(Pattern.quote(":."));
		buillder.append("]");
		TIME_SPLITE_FLAG = buillder.toString();
		
		buillder.setLength(0);
		// Start of text or one separator. Because the separator is consumed, matches can begin
		// with it, and removePrefix or trim take it off later.
		buillder.append("(^|");
		buillder.append(PREFIX);
		buillder.append(")");
		START_PREFIX = buillder.toString();

		buillder.setLength(0);
		buillder.append("($|");
		buillder.append(PREFIX);
		buillder.append(")");
		END_PREFIX = buillder.toString();
		
		buillder.setLength(0);
		// The whole group is optional, so the fragment also matches an empty string where there is
		// no marker.
		buillder.append("((");
		buillder.append(Pattern.quote("^"));
		buillder.append("|@");
		buillder.append(")");
		buillder.append(NOR_OR_SPACE);
		buillder.append(")?");
		START_AT_PRE = buillder.toString();
		
		buillder.setLength(0);
		// Gives alternatives like "due ", "due at ", "due on ", "deadline ", "end line " and
		// "endline ". Trailing whitespace is required, so "due5" does not count.
		buillder.append("((due(");
		buillder.append(SPACE);
		buillder.append("(at|on))?");
		buillder.append("|deadline");
		buillder.append("|end");
		buillder.append(SPACE);
		buillder.append("line");
		buillder.append("|endline");
		buillder.append(")");
		buillder.append(SPACE);
		buillder.append(")");
		END_AT_PRE = buillder.toString();
		
		// Year 1000 to 9999, month 1 to 12 with an optional leading zero, and day 1 to 31.
		_yearDigitPattern = "([1-9][0-9]{3})";
		_monthDigitPattern = "((0?[1-9])|([1][012]))";
		_dateDigitPattern = "((3[01])|([12][0-9])|(0?[1-9]))";
		
		buillder.setLength(0);
		// 12 12:04
		buillder.append("(2[0-3]|1[0-9]|0?[0-9])("+TIME_SPLITE_FLAG+"(([0-5])?[0-9]))?");
				
		_time24HourDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append("(");
		buillder.append(_time24HourDigitPattern);
		buillder.append(" *(o'clock)?)");
		
		_time24HourPattern = buillder.toString();
		// Number with a minutes unit such as "15 min", "15 minutes" or "15m". The repeated
		// two-digit group allows numbers longer than two digits.
		_minuteWithUnitPattern = "([1-9]([0-9])?){1,10} *(minutes?|min?)";
				
		buillder.setLength(0);
		// Hours, possibly with a fractional part after ':' or '.', for example "1.5 hours" or "2
		// hrs".
		buillder.append("([1-9]([0-9])?){1,10}");
		buillder.append("(");
		buillder.append(TIME_SPLITE_FLAG); 
		buillder.append("[0-9]{1,10})? *(hrs?|hours?)");
		_hourWithUnitDigitPattern = buillder.toString();
		_dayWithUnitPattern = "([1-9]([0-9])?){1,10} *(days?)";
		_weekWithUnitPattern = "([1-9]([0-9])?){1,10} *(weeks?)";
		_today = "(today|tdy|tod)";
		_tomorrow = "(tomorrow|tmw|tom)";
		// Combined time pattern: the 12-hour form (with an optional am/pm suffix) or the 24-hour
		// form with an optional "o'clock".
		timePattern = String.format("(%s|%s)", getTime12HourPattern(), _time24HourPattern);
		// Index 0 to 11 lines up with Calendar.MONTH values, which start at 0 for January.
		monthWordList.addAll(Arrays.asList("jan(uary)?","feb(uary)?","mar(ch)?","apr(il)?","may?",
				"jun(e)?","jul(y)?","aug(ust)?","sept(ember)?","oct(ober)?","nov(ember)?","dec(ember)?"));
		
		monthDigitWordList.addAll(Arrays.asList("(1|jan(uary)?)","(2|feb(uary)?)","(3|mar(ch)?)","(4|apr(il)?)","(5|may?)",
				"(6|jun(e)?)","(7|jul(y)?)","(8|aug(ust)?)","(9|sept(ember)?)","(10|oct(ober)?)","(11|nov(ember)?)","(12|dec(ember)?)"));
				
		// Entry i stands for day i+1, for example "(3(rd)?|third|three)" at index 2 means day 3.
		dateDigitWordList.addAll(Arrays.asList("(1(st)?|first|one)","(2(nd)?|second|two)","(3(rd)?|third|three)","(4(th)?|fourth|four)",
				"(5(th)?|fifth|five)","(6(th)?|sixth|six)","(7(th)?|seventh|seven)","(8(th)?|eighth|eight)",
				"(9(th)?|ninth|nine)","(10(th)?|ten(th)?)","(11(th)?|eleven(th)?)","(12(th)?|twelfth|twelve)",
				"(13(th)?|thirteen(th)?)","(14(th)?|fourteen(th)?)","(15(th)?|fifteen(th)?)",
				"(16(th)?|sixteen(th)?)","(17(th)?|seventeen(th)?)","(18(th)?|eighteen(th)?)",
				"(19(th)?|nineteen(th)?)","(20(th)?|twentieth|twenty)","(21(st)?|twenty-(first|one))","(22(nd)?|twenty-(second|two))","(23(rd)?|twenty-(third|three))",
				"(24(th)?|twenty-four(th)?)","(25(th)?|twenty-(fifth|five))","(26(th)?|twenty-six(th)?)",
				"(27(th)?|twenty-seven(th)?)","(28(th)?|twenty-eight(h)?)","(29(th)?|twenty-(ninth|nine))",
				"(30(th)?|thirtieth|thirty)","(31(st)?|thirty-(first|one))"));
		
		// Entry i stands for i+1, which equals Calendar.SUNDAY (1) through Calendar.SATURDAY (7).
		weekDayList.addAll(Arrays.asList("(sun(day)?)","(mon(day)?)","(tue(sday)?)","(wed(nesday)?)","(thur(sday)?)","(fri(day)?)","(sat(urday)?)"));
		buillder.setLength(0);
		buillder.append("(");
		buillder.append(CollectionUtils.join(monthWordList, "|"));
		buillder.append(")");
		monthWrodPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append("(");
		buillder.append(CollectionUtils.join(dateDigitWordList, "|"));
		buillder.append(")");
		dateWordPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(_yearDigitPattern);
		buillder.append(DATE_SPLIT_FLAG);
		buillder.append(_monthDigitPattern);
		buillder.append(DATE_SPLIT_FLAG);
		buillder.append(_dateDigitPattern);
		YMDDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(_monthDigitPattern);
		buillder.append(DATE_SPLIT_FLAG);
		buillder.append(_dateDigitPattern);
		buillder.append(DATE_SPLIT_FLAG);
		buillder.append(_yearDigitPattern);
		MDYDigitPattern = buillder.toString();
	
		// dd/MM/yyyy
		buillder.setLength(0);
		// The day-first form accepts only "/" as its separator, unlike the year-first and
		// month-first forms, which also accept '-' and '.'.
		buillder.append(_dateDigitPattern);
		buillder.append("/");
		buillder.append(_monthDigitPattern);
		buillder.append("/");
		buillder.append(_yearDigitPattern);
		DMYDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(YMDDigitPattern);
		buillder.append(SPACE);
		buillder.append(_time24HourDigitPattern);
		YMDHMDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(MDYDigitPattern);
		buillder.append(SPACE);
		buillder.append(_time24HourDigitPattern);
		MDYHMDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		// Date and time must be separated by whitespace, for example "2024-5-6 9:30" or "6/5/2024
		// 9".
		buillder.append(DMYDigitPattern + SPACE);
		buillder.append(_time24HourDigitPattern);
		DMYHMDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(_monthDigitPattern);
		buillder.append(DATE_SPLIT_FLAG);
		buillder.append(_dateDigitPattern);
		MDDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		// Day-month again uses "/" only, for example "25/12".
		buillder.append(_dateDigitPattern + "/");
		buillder.append(_monthDigitPattern);
		DMDigitPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(monthWrodPattern);
		buillder.append(SPACE);
		buillder.append(dateWordPattern);
		MDWordPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append("(");
		buillder.append(CollectionUtils.join(monthDigitWordList, "|"));
		buillder.append(")");
		monthWithInPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append("(");
		buillder.append(dateWordPattern);
		buillder.append(")");
		dateWithOnPattern = buillder.toString();
		
		// Optional "next " or "nxt " followed by a weekday name or its short form.
		buillder.setLength(0);
		buillder.append("((next|nxt)");
		buillder.append(SPACE); 
		buillder.append(")?(");
		buillder.append(CollectionUtils.join(weekDayList, "|"));
		buillder.append(")");
		weekDayPattern = buillder.toString();
		
		buillder.setLength(0);
		buillder.append(START_PREFIX);
		// The four %s slots are filled below with the minute, hour, day and week unit patterns,
		// each optionally followed by " from now".
		buillder.append("((%s)|(%s)|(%s)|(%s))");
		buillder.append("(");
		buillder.append(SPACE); 
		buillder.append("from");
		buillder.append(SPACE); 
		buillder.append("now)?");
		buillder.append(END_PREFIX);
		fromNowPattern = String.format(buillder.toString(), (Object[])new String[]{_minuteWithUnitPattern,_hourWithUnitDigitPattern,_dayWithUnitPattern,_weekWithUnitPattern});
	}
	
	
	/**
	 * 解析context
	 * @param origiStr
	 * @param contextNameList
	 * @return
	 */
	public ArrayList<SmartAddTaskContext> parseContext(String origiStr,List<String> contextNameList){
		// Returns null when the text or the list of names is empty.
		if(StringUtils.isEmpty(origiStr) || CollectionUtils.isEmpty(contextNameList)){
			return null;
		}
		ArrayList<SmartAddTaskContext> contList = new ArrayList<SmartAddTaskContext>();
		// Splits at an "@" that follows a separator or the start of the text, or at "at" followed
		// by spaces.
		String[] textArr = origiStr.split(START_PREFIX+"@|(at +)");
		for(int i=0;i<textArr.length;i++){
			contextNameList.contains(textArr[i]);
		}
		
		return contList;
	}
	
	/**
	 * 解析end at
	 * @param origiStr
	 * @return
	 */
	public SmartAddDate parseEndAt(String origiStr){
		if(StringUtils.isEmpty(origiStr)){
			return null;
		}
		// Looks for every due keyword, in any letter case.
		Pattern patten = Pattern.compile(END_AT_PRE,Pattern.CASE_INSENSITIVE);
		Matcher matcher = patten.matcher(origiStr);
		
		int begin = -1;
		while(matcher.find()){
			String afterEndAtText = origiStr.substring(matcher.end(), origiStr.length()).trim();
			// A keyword only counts when a letter or digit follows it after trimming, so a
			// trailing "due" with nothing after it is skipped.
			if(isMatch(afterEndAtText, "^[a-zA-Z0-9]")){
				begin = matcher.start(0);
				// Drops everything before the keyword. For "call bob due friday" the text parsed
				// is "due friday".
				origiStr = origiStr.substring(begin, origiStr.length());
				break;
			}
		}
		if(begin == -1){
			return null;
		}else{		
			// Set before parseDate so the finders look for due-keyword forms.
			isDueDate = true;
			return parseDate(origiStr);
		}
	}
	
	/**
	 * 解析start at
	 * @param origiStr
	 * @return
	 */
	public SmartAddDate parseStartAt(String origiStr){
		if(StringUtils.isEmpty(origiStr)){
			return null;
		}
		// Resets the flag a previous parseEndAt may have left set.
		isDueDate = false;
		return parseDate(origiStr);
	}
	
	
	private SmartAddDate parseDate(String origiStr){
		try{
			// Every call starts over with the full text and no date or time taken.
			mInput = origiStr;
			dateMatch = false;
			timeMatch = false; 
			// Call order matters, because each finder removes its hit from mInput. The full
			// date-time goes first so its date is not later read as a plain year-month-day, and
			// year-month-day goes before month-day so "2024-05-06" is not read as "05-06".
			String dateTimePattern = patternYMDHM(mInput);
			String datePattern = patternYMD(mInput);
			String fromNowPattern = patternFromNow(mInput);
			// After a due keyword a bare number reads first as a time ("due 3" is 3 o'clock).
			// Elsewhere "in 3", "on 5" and "march 5" keep their number, read as a time after them.
			String timePattern = isDueDate ? patternTime(mInput) : null;
			String inMonthPattern = patternInMonth(mInput);
			String onDatePattern = patternOnDate(mInput);
			String mdWordPattern = patternMDWord(mInput);
			if (!isDueDate) {
				timePattern = patternTime(mInput);
			}
			String mdPattern = patternMD(mInput);
			String monthWordPattern = patternMonthWord(mInput);
			String weekDayPattern = patternWeekDay(mInput);
			String todayTomorrow = patternTodayTomorrow(mInput);
			
			// At most one date finder can return text (a second one throws), so at most one of
			// these blocks fills the session.
			SmartAddDate session = new SmartAddDate();
			Calendar dateTimeCal = parseYMDHM(dateTimePattern);
			if(dateTimeCal != null){
				session.type = SmartAddDateType.YMDHM;
				session.date = DateUtils.convertToDate(dateTimeCal.getTimeInMillis());
				session.dateStringWithPrefix = dateTimePattern;
			}
			
			Calendar dateCal =  parseYMD(datePattern);
			if(dateCal != null){
				session.type = SmartAddDateType.YMD;
				session.date = DateUtils.convertToDate(dateCal.getTimeInMillis());
				session.dateStringWithPrefix = datePattern;
			}
			
			Calendar mdCal =  parseMD(mdPattern);
			if(mdCal != null){
				session.type = SmartAddDateType.MD;
				session.date = DateUtils.convertToDate(mdCal.getTimeInMillis());
				session.dateStringWithPrefix = mdPattern;
			}

			Calendar mdWordCal =  parseMDWord(mdWordPattern);
			if(mdWordCal != null){
				session.type = SmartAddDateType.MD;
				session.date = DateUtils.convertToDate(mdWordCal.getTimeInMillis());
				session.dateStringWithPrefix = mdWordPattern;
			}
			
			Calendar inMonthCal = parseInMonth(inMonthPattern);
			if(inMonthCal != null){
				session.type = SmartAddDateType.M;
				session.date = DateUtils.convertToDate(inMonthCal.getTimeInMillis());
				session.dateStringWithPrefix = inMonthPattern;
			}
			
			Calendar monthWordCal = parseMonthWord(monthWordPattern);
			if(monthWordCal != null){
				session.type = SmartAddDateType.M;
				session.date = DateUtils.convertToDate(monthWordCal.getTimeInMillis());
				session.dateStringWithPrefix = monthWordPattern;
			}
			
			Calendar onDateCal = parseOnDate(onDatePattern);
			if(onDateCal != null){
				session.type = SmartAddDateType.D;
				session.date = DateUtils.convertToDate(onDateCal.getTimeInMillis());
				session.dateStringWithPrefix = onDatePattern;
			}
			
			Calendar weekDayCal = parseWeekDay(weekDayPattern);
			if(weekDayCal != null){
				session.type = SmartAddDateType.W;
				session.date = DateUtils.convertToDate(weekDayCal.getTimeInMillis());
				session.dateStringWithPrefix = weekDayPattern;
			}
			
			Calendar todayTomorrowCal = parseTodayTomorrow(todayTomorrow);
			if(todayTomorrowCal != null){
				session.type = SmartAddDateType.YMD;
				session.date = DateUtils.convertToDate(todayTomorrowCal.getTimeInMillis());
				session.dateStringWithPrefix = todayTomorrow;
			}
			// An offset is added to the chosen date or to now, and then a time of day, if one was
			// found, sets the hour and minute on the result.
			SmartAddDate sessionFromNow = parseFromNow(fromNowPattern,session);

			sessionFromNow.date =  parseTime(timePattern,sessionFromNow).date;
			
			// When neither a date nor a time was found, the result is null rather than an empty
			// session.
			if(sessionFromNow.date == null){
				return null;
			}

			return sessionFromNow;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Records the one date hit allowed per parse; an empty or null pattern means no hit and
	 * changes nothing.
	 */
	private void checkDateExist(String pattern) throws NotParseException{
		if(StringUtils.isNotEmpty(pattern)){
			if(dateMatch){
				throw new NotParseException();
			}else{
				dateMatch = true;
			}
			if(StringUtils.isNotEmpty(pattern)){
				// String.replace removes every literal copy of the match, then the remaining text
				// is trimmed.
				mInput = mInput.replace(pattern, "").trim();
			}
		}
	}
	
	private void checkTimeExist(String pattern) throws NotParseException{
		if(StringUtils.isNotEmpty(pattern)){
			if(timeMatch){
				throw new NotParseException();
			}else{
				timeMatch = true;
			}
			if(StringUtils.isNotEmpty(pattern)){
				mInput = mInput.replace(pattern, "").trim();
			}
		}
	}
	
	/**
	 * Strips one leading separator, then a leading "^" or "@" with its spaces, then one trailing
	 * separator. For example ", @ 5/6." becomes "5/6".
	 */
	private String removePrefix(String ymdhm){
		StringBuilder sb = new StringBuilder();
		sb.append("^");
		sb.append(PREFIX);
		if(isMatch(ymdhm, sb.toString())){
			ymdhm = ymdhm.replaceFirst(PREFIX, "");
		}
		sb.setLength(0);
		sb.append("^");
		sb.append(START_AT_PRE);
		if(isMatch(ymdhm, sb.toString())){
			ymdhm = ymdhm.replaceFirst(START_AT_PRE, "");
		}
		sb.setLength(0);
		sb.append(PREFIX);
		sb.append("$");
		if(isMatch(ymdhm, sb.toString())){
			ymdhm = ymdhm.substring(0,ymdhm.length()-1);
		}
		return ymdhm;
	}
	
	private class NotParseException extends Exception{
		private static final long serialVersionUID = -2052173236957131989L;

	}
	
	/**
	 * Splits at a space: the date part comes first and the time second. Date separators become '-'
	 * and a '.' in the time becomes ':'. For example "2024.5.6 9" becomes "2024-5-6 9:00".
	 */
	private String formatYMDHMForParse(String ymdhmStr){
		String[] ymdArr = ymdhmStr.split(" ");
		StringBuilder sb = new StringBuilder();
		sb.append(ymdArr[0].replaceAll(DATE_SPLIT_FLAG, "-"));
		sb.append(" ");
		sb.append(ymdArr[1].replaceAll(Pattern.quote("."), ":"));
		if(!sb.toString().contains(":")){
			sb.append(":00");
		}
		return sb.toString();
	}
	
	 private String getLocalYMDFormat(){
		// Changes '/' to '-' so the user's format fits the text after its separators have been
		// normalised.
		String str = UserUtils.getDateFormat().replaceAll("["+Pattern.quote("/")+"]", "-");
		return str;
	}
	
	 private String getLocalYMDPattern(String localYMDFormat){
	 	String str = null;
	 	// Picks the digit pattern whose field order matches the start of the user's format; other
	 	// formats give null.
	 	if(localYMDFormat.startsWith("MM")){
	 		str = MDYDigitPattern;
	 	}else if(localYMDFormat.startsWith("dd")){
	 		str = DMYDigitPattern;
	 	}else if(localYMDFormat.startsWith("yyyy")){
	 		str = YMDDigitPattern;
	 	}
	 	
	 	return str;
	 }

	private String getLocalSettingMDFormat(){
		String str = UserUtils.getMonthDayFormat().replaceAll("["+Pattern.quote("/")+"]", "-");
		return str;
	}
	
	private String patternYMDHM(String ymdhm) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		// 非截止日期时允许 ^ 或 @ 前缀
		if(!isDueDate){
			builder.append(START_AT_PRE);
		}
		builder.append("(");
		builder.append(YMDHMDigitPattern);
		builder.append("|");
		builder.append(MDYHMDigitPattern);
		builder.append("|");
		builder.append(DMYHMDigitPattern + ")");
		builder.append(END_PREFIX);
		
		String match = match(ymdhm, builder.toString());
		checkDateExist(match);
		checkTimeExist(match);
		return match;
	}
	
	
	private Calendar parseYMDHM(String ymdhm){
		
		if(StringUtils.isEmpty(ymdhm)){
			return null;
		}
		String removePrefixYmdhm = removePrefix(ymdhm);
		String formatYMDHMForParse = formatYMDHMForParse(removePrefixYmdhm);
		Calendar cal = null;
		
		// The user's own field order is tried first, so "05/06/2024 10:30" reads as 5 June when
		// the format is dd/MM/yyyy and as May 6 when it is MM/dd/yyyy.
		String localYMDFormat = getLocalYMDFormat();
		String localYMDPattern = getLocalYMDPattern(localYMDFormat);
		
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		builder.append(localYMDPattern);
		builder.append(END_PREFIX);
		
		if(StringUtils.isNotEmpty(localYMDFormat) && isMatch(removePrefixYmdhm, builder.toString())){
			builder.setLength(0);
			builder.append(localYMDFormat);
			builder.append(" HH:mm");
			cal = DateUtils.parse(formatYMDHMForParse, builder.toString());
		}
	
		// If the user's order did not give a result, year-first, then month-first, then day-first
		// are tried in that order.
		if(cal == null){
			if(isMatch(removePrefixYmdhm, START_PREFIX + YMDHMDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(formatYMDHMForParse,"yyyy-MM-dd HH:mm");
			}else if(isMatch(removePrefixYmdhm, START_PREFIX + MDYHMDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(formatYMDHMForParse, "MM-dd-yyyy HH:mm");
			}else if(isMatch(removePrefixYmdhm, START_PREFIX + DMYHMDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(formatYMDHMForParse, "dd-MM-yyyy HH:mm");
			}
		}
		return cal;
	}
	
	private String patternYMD(String ymd) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		if(!isDueDate){
			builder.append(START_AT_PRE);
		}
		builder.append("(");
		builder.append(YMDDigitPattern);
		builder.append("|");
		builder.append(MDYDigitPattern);
		builder.append("|");
		builder.append(DMYDigitPattern + ")");
		builder.append(END_PREFIX);
		
		String match = match(ymd, builder.toString());
		checkDateExist(match);
		return match;
	}
	
	private Calendar parseYMD(String ymd){
		if(StringUtils.isEmpty(ymd)){
			return null;
		}
		String removePrefixYmd = removePrefix(ymd);
		// The separators are changed to '-' to match the "-" formats passed to DateUtils.parse.
		String replaceAll = removePrefixYmd.replaceAll(DATE_SPLIT_FLAG, "-");
		Calendar cal = null;
		
		String localYMDFormat = getLocalYMDFormat();
		String localYMDPattern = getLocalYMDPattern(localYMDFormat);
		
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		builder.append(localYMDPattern);
		builder.append(END_PREFIX);
		
		if(StringUtils.isNotEmpty(localYMDFormat) && isMatch(removePrefixYmd, builder.toString())){
			cal = DateUtils.parse(replaceAll, localYMDFormat);
		}
		
		if(cal == null){
			if(isMatch(replaceAll, START_PREFIX + YMDDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(replaceAll,"yyyy-MM-dd");
			}else if(isMatch(replaceAll, START_PREFIX + MDYDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(replaceAll, "MM-dd-yyyy");
			}else if(isMatch(removePrefixYmd, START_PREFIX + DMYDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(replaceAll, "dd-MM-yyyy");
			}
		}
	
		// Parsed dates are moved to the start of the day, because this form has no time.
		return cal != null ? DateUtils.startOfDate(cal) : cal;
	}
	
	private String patternMD(String md) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		if(!isDueDate){
			builder.append(START_AT_PRE);
		}
		builder.append("(");
		builder.append(MDDigitPattern);
		builder.append("|");
		builder.append(DMDigitPattern + ")");
		builder.append(END_PREFIX);
		String match = match(md, builder.toString());
		checkDateExist(match);
		return match;
	}
	
	private Calendar parseMD(String md){
		if(StringUtils.isEmpty(md)){
			return null;
		}
		String removePrefixMd = removePrefix(md);
		String replaceAll = removePrefixMd.replaceAll(DATE_SPLIT_FLAG, "-");
		Calendar cal = null;
		
		String localSettingMDFormat = getLocalSettingMDFormat();
		// A format that starts with "dd" selects the day-month pattern; any other format selects
		// month-day.
		if(StringUtils.isNotEmpty(localSettingMDFormat) && isMatch(removePrefixMd, START_PREFIX + (localSettingMDFormat.startsWith("dd") ? DMDigitPattern : MDDigitPattern) + END_PREFIX)){
			cal = DateUtils.parse(replaceAll, localSettingMDFormat);
		}
				
		if(cal == null){
			if(isMatch(removePrefixMd, START_PREFIX + MDDigitPattern + END_PREFIX)){
				cal = DateUtils.parse(replaceAll, "MM-dd");
			}else if(isMatch(removePrefixMd, DMDigitPattern)){
				cal = DateUtils.parse(replaceAll, "dd-MM");
			}
		}
		// The current year is used, and a date earlier than today moves to next year. If today is
		// later in the year than 5 March, "3/5" under MM/dd gives 5 March of next year.
		if(cal != null){
			Calendar today = DateUtils.startOfToday();
			cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
			if(DateUtils.before(cal, today, true)){
				cal.add(Calendar.YEAR, 1);
			}
		}
		return cal;
	}
	
	private String patternMDWord(String mdWordPattern) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		if(!isDueDate){
			builder.append(START_AT_PRE);
		}
		// Month word, whitespace, then a day word, for example "march 5th" or "jun twenty-one".
		builder.append(MDWordPattern);
		builder.append(END_PREFIX);
		
		String parse = match(mdWordPattern, builder.toString());
		checkDateExist(parse);
		return parse;
	} 
	
	private Calendar parseMDWord(String mdWordPattern) throws NotParseException{
		if(StringUtils.isEmpty(mdWordPattern)){
			return null;
		}
		// The first month entry that matches gives a 0-based month. If none of the 12 matches,
		// month ends up as -1.
		Iterator<String> iterator = monthWordList.iterator();
		int month = 0;
		StringBuilder builder = new StringBuilder();
		while(iterator.hasNext()){
			String monthWord = iterator.next();
			builder.setLength(0);
			builder.append(START_PREFIX);
			builder.append(monthWord);
			builder.append(END_PREFIX);
			if(isMatch(mdWordPattern, builder.toString())){
				break;
			}
			month++;
			if(month > 11){
				month = -1;
				break;
			}
		}
		String removePre = null;
		builder.setLength(0);
		builder.append(START_PREFIX);
		builder.append(dateWordPattern);
		builder.append(END_PREFIX);
		// The day word must stand between separators, so in "jun 21st" the "2" entry cannot match
		// and the loop reaches index 20, which is day 21.
		String parseDateWord = match(mdWordPattern, builder.toString());
		if(StringUtils.isNotEmpty(parseDateWord)){
			removePre = removePrefix(parseDateWord).trim();
		}
		int date = -1;
		if(StringUtils.isNotEmpty(removePre)){
			Iterator<String> dateWordIterator = dateDigitWordList.iterator();
			date = 1;
			while(dateWordIterator.hasNext()){
				String dateWord = dateWordIterator.next();
				if(isMatch(mdWordPattern, START_PREFIX + dateWord + END_PREFIX)){
					break;
				}
				date++;
				if(date>31){
					date = -1;
					break;
				}
			}
		}
		// The date is built from today with the month and day replaced, and moves forward a year
		// if it falls before now.
		if(month > -1 && date>0){
			Calendar cal = DateUtils.startOfToday();
			cal.set(Calendar.MONTH,month);
			cal.set(Calendar.DATE, date);
			if(DateUtils.before(cal, Calendar.getInstance(), true)){
				cal.add(Calendar.YEAR, 1);
			}
			return cal;
		}
		return null;
	}
	
	private String patternMonthWord(String monthWordPattern) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		if(!isDueDate){
			builder.append(START_AT_PRE);
		}
		// Bare month word. A "month day" phrase has already been taken out of mInput by
		// patternMDWord, so only a lone month is left to match here.
		builder.append(monthWrodPattern);
		builder.append(END_PREFIX);
		String parse = match(monthWordPattern, builder.toString());
		checkDateExist(parse);
		return parse;
	}
	
	private Calendar parseMonthWord(String monthWordPattern) throws NotParseException{
		if(StringUtils.isEmpty(monthWordPattern)){
			return null;
		}
		int index = 0;
		int month = -1;
		// No break in this loop, so when several entries match, the last one sets the month.
		for(String monthWord : monthWordList){
			if(isMatch(monthWordPattern, START_PREFIX + monthWord + END_PREFIX)){
				month = index;
			}
			index++;
		}
		if(month > -1){
			Calendar cal = DateUtils.startOfToday();
			// A month alone means its first day; it moves to next year if that day is already
			// past.
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DATE,1);
			if(DateUtils.before(cal, Calendar.getInstance(), true)){
				cal.add(Calendar.YEAR, 1);
			}
			return cal;
		}
		return null;
	}
	
	
	private String patternInMonth(String inMonthPattern) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		// In due mode the month must follow a due keyword ("due may"). Otherwise it must follow
		// "in", as in "in 3" or "in march".
		if(isDueDate){
			builder.append(END_AT_PRE);
		}else{
			builder.append("in +");
		}
		builder.append(monthWithInPattern);
		builder.append(END_PREFIX);
		String match = match(inMonthPattern, builder.toString());
		checkDateExist(match);
		return match;
	}
	
	private Calendar parseInMonth(String inMonthPattern) throws NotParseException{
		if(StringUtils.isEmpty(inMonthPattern)){
			return null;
		}
		Iterator<String> iterator = monthDigitWordList.iterator();
		int month = 0;
				
		while(iterator.hasNext()){
			String monthWord = iterator.next();
			// Each entry is bounded by separators, so "in 12" cannot stop at the "1" entry; it
			// reaches index 11, which is December.
			if(isMatch(inMonthPattern, START_PREFIX + monthWord + END_PREFIX)){
				break;
			}
			month++;
			if(month > 11){
				month = -1;
				break;
			}
		}
		if(month > -1){
			Calendar cal = DateUtils.startOfToday();
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DATE,1);
			if(DateUtils.before(cal, Calendar.getInstance(), true)){
				cal.add(Calendar.YEAR, 1);
			}
			return cal;
		}
		return null;
	}
	
	private String patternOnDate(String onDatePattern) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		if(isDueDate){
			builder.append(END_AT_PRE);
		}else{
			builder.append("on +");
		}
		builder.append(dateWithOnPattern);
		builder.append(END_PREFIX);
		String match = match(onDatePattern, builder.toString());
		checkDateExist(match);
		return match;
	}
	
	private Calendar parseOnDate(String onDatePattern) throws NotParseException{
		if(StringUtils.isEmpty(onDatePattern)){
			return null;
		}
		Iterator<String> iterator = dateDigitWordList.iterator();
		// Day numbers start at 1, so the index of the matching entry plus one is the day of the
		// month.
		int date = 1;
				
		while(iterator.hasNext()){
			String monthWord = iterator.next();
			if(isMatch(onDatePattern, START_PREFIX + monthWord + END_PREFIX)){
				break;
			}
			date++;
			if(date > 31){
				date = -1;
				break;
			}
		}
		if(date > 0){
			Calendar cal = DateUtils.startOfToday();
			cal.set(Calendar.DATE,date);
			// A day already past in this month moves to next month. For example, on the 20th, "on
			// 5th" gives the 5th of next month.
			if(DateUtils.before(cal, Calendar.getInstance(),true)){
				cal.add(Calendar.MONTH, 1);
			}
			return cal;
		}
		return null;
	}
	
	private String patternWeekDay(String weekDayPatternStr) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		// The weekday form takes neither the "^"/"@" marker nor a due keyword.
		builder.append(weekDayPattern);
		builder.append(END_PREFIX);
		
		String match = match(weekDayPatternStr, builder.toString());
		checkDateExist(match);
		return match;
	}
	
	private Calendar parseWeekDay(String weekDayPatternStr) throws NotParseException{
		if(StringUtils.isEmpty(weekDayPatternStr)){
			return null;
		}
		Iterator<String> iterator = weekDayList.iterator();
		int week = 1;
				
		while(iterator.hasNext()){
			String monthWord = iterator.next();
			// Unanchored search: the first weekday entry found anywhere in the match gives a value
			// from 1 (Sunday) to 7 (Saturday).
			if(isMatch(weekDayPatternStr,monthWord)){
				break;
			}
			week++;
			if(week > 7){
				week = -1;
				break;
			}
		}
		if(week > 0){
			Calendar cal = DateUtils.startOfToday();
			// Setting DAY_OF_WEEK moves to that day within the current week, which may be earlier
			// than today.
			cal.set(Calendar.DAY_OF_WEEK, week);
			// When the user's week starts on Monday, Sunday is the last day of the week, so it is
			// pushed one week later.
			if("Monday".equals(DoitApp.user().getWeekStart()) && week == Calendar.SUNDAY){
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
			// "next" or "nxt" adds one more week.
			if(isMatch(weekDayPatternStr, "next|nxt")){
				cal.add(Calendar.WEEK_OF_YEAR,1);
			}
			// A day still before now moves one week ahead. On a Wednesday, "monday" gives the
			// coming Monday and "friday" gives this week's Friday.
			if(DateUtils.before(cal, Calendar.getInstance(),true)){
				cal.add(Calendar.WEEK_OF_YEAR,1);
			}
			return cal;
		}
		return null;
	}
	
	private String patternTodayTomorrow(String todayTomorrow) throws NotParseException{
		// Both words are looked for; if both appear, the second checkDateExist throws. When only
		// one appears, it is returned.
		String match1 = match(todayTomorrow,START_PREFIX + _today + END_PREFIX);
		checkDateExist(match1);
		String match2 = match(todayTomorrow,START_PREFIX + _tomorrow + END_PREFIX);
		checkDateExist(match2);
		return match2 != null ? match2 : match1;
	}
	
	private Calendar parseTodayTomorrow(String todayTomorrow) throws NotParseException{
		if(StringUtils.isEmpty(todayTomorrow)){
			return null;
		}
		Calendar cal = null;
		// Today gives the start of today and tomorrow gives the start of tomorrow, both without a
		// time of day.
		if(isMatch(todayTomorrow, _today)){
			cal = DateUtils.startOfToday();
		}else if(isMatch(todayTomorrow, _tomorrow)){
			cal = DateUtils.startOfTomorrow();
		}
		return cal;
	}
	
	private String patternTime(String timeStr) throws NotParseException{
		StringBuilder builder = new StringBuilder();
		builder.append(START_PREFIX);
		// In due mode the time must follow a due keyword, as in "due 5pm".
		if(isDueDate){
			builder.append(END_AT_PRE);
		}
		builder.append(timePattern);
		builder.append(END_PREFIX);
		
		String match = match(timeStr,builder.toString());
		checkTimeExist(match);
		return match;
	}
	
	private SmartAddDate parseTime(String timePattern,SmartAddDate oldSession) throws NotParseException{
		if(StringUtils.isEmpty(timePattern)){
			return oldSession;
		}
		String removePre = removePrefix(timePattern);
		Calendar cal = null;
		int hour = -1;
		int minute = -1;
		boolean isToday = false;
		//取字符串中包含的数字
		removePre = removePre.replaceAll("[^0-9" + Pattern.quote(".:") + "]", "");
			
		// With a separator, the first two numbers are the hour and minute, so "12:04:55" gives 12
		// and 4. Without one, the whole number is the hour and the minute is 0.
		if(isMatch(removePre,"[:.]")){
			String replaceAll = removePre.replaceAll("[" + Pattern.quote(".:") + "]", " ");
			String[] timeArr = replaceAll.split(" ");
			hour = Integer.parseInt(timeArr[0]);
			minute = Integer.parseInt(timeArr[1]);
		}else{
			hour = Integer.parseInt(removePre);
			minute = 0;
		}
	
		// isToday is true when a date was already found; the time is then put on that date.
		if(oldSession.date != null){
			cal = DateUtils.convertToDate(oldSession.date.getTimeInMillis());
			isToday = true;
		}
		if(hour > -1){
			if(cal == null){
				cal = DateUtils.startOfToday();
				isToday = false;
			}
			// Twelve hours are added for a "p", "pm" or "afternoon" hour below 12, so "3pm" is 15
			// and "12pm" stays 12.
			cal.set(Calendar.HOUR_OF_DAY,isMatch(timePattern, "p(m)?|afternoon") && hour < 12 ? hour + 12 : hour);
			cal.set(Calendar.MINUTE, minute);
			// A time on its own that has already passed today moves to tomorrow. At 15:00, "9am"
			// gives 9:00 tomorrow.
			if(!isToday && DateUtils.before(cal, Calendar.getInstance(),false)){
				cal.add(Calendar.DATE, 1);
			}
			
			oldSession.dateStringWithPrefix = timePattern;
			oldSession.allDay = false;
			// A time on a given date is typed YMDHM; a time on its own is typed HM.
			if(isToday){
				oldSession.type = SmartAddDateType.YMDHM;
			}else{
				oldSession.type = SmartAddDateType.HM;
			}
			
			oldSession.date = cal;
		}
		return oldSession;
	}
	
	private String patternFromNow(String fromNowStr) throws NotParseException{
		String match = match(fromNowStr,fromNowPattern);
		 // Hour and minute offsets count as the one time and day or week offsets as the one date,
		 // so "2 hours" cannot be combined with "3pm", and "2 days" cannot be combined with
		 // "friday".
		 if(match != null && isMatch(match, "(hrs?|hours?|min|minutes?)")){
			 checkTimeExist(match);
		 }else{
			 checkDateExist(match);
		 }
		return match; 
	}
	
	/**
	 * Adds the offset to the parsed date if there is one, or else to the current moment. Example:
	 * "1.5 hours" gives 1 hour and 0.5*60 = 30 minutes. If the number cannot be read, the session is
	 * returned unchanged.
	 */
	private SmartAddDate parseFromNow(String fromPattern,SmartAddDate oldSession) throws NotParseException{
		if(StringUtils.isEmpty(fromPattern)){
			return oldSession;
		}
		int minute = -1;
		int hour = -1;
		int day = -1;
		int week = -1;
		Calendar cal = null;
		boolean isToday = false;
		String pattern = removePrefix(fromPattern);
		try{
			// The leading number is taken by matching digits at the start of the text. The trimmed
			// match, for example "15" from "15 min from now", is then parsed.
			if(isMatch(pattern, _minuteWithUnitPattern)){
				String match = match(pattern,START_PREFIX +"[0-9]* *");
				minute = Integer.parseInt(match);
			}else if(isMatch(pattern,_hourWithUnitDigitPattern)){
				// The digits after the separator are read as a decimal fraction of an hour, so
				// "2:15 hrs" gives 2 hours and 0.15*60 = 9 minutes.
				if(isMatch(pattern, TIME_SPLITE_FLAG)){
					String removeUnit = pattern.replaceAll(" *(hrs?|hours?).*$","").trim();
					String[] minuteAarry = removeUnit.split(TIME_SPLITE_FLAG);
					hour = Integer.parseInt(minuteAarry[0]);
					minute = Math.round(Float.parseFloat("0." + minuteAarry[1]) * 60);
				}else{
					String match = match(pattern,START_PREFIX +"[0-9]* *");
					hour = Integer.parseInt(match);
				}
			}else if(isMatch(pattern,_dayWithUnitPattern)){
				String match = match(pattern,START_PREFIX +"[0-9]* *");
				day = Integer.parseInt(match);
			}else if(isMatch(pattern, _weekWithUnitPattern)){
				String match = match(pattern,START_PREFIX +"[0-9]* *");
				week = Integer.parseInt(match);
			}
		}catch (Exception e) {
			e.printStackTrace();
			return oldSession;
		}
		
		// An offset is added to the date that was found, or to the current moment when there is
		// none.
		if(oldSession.date != null){
			cal = DateUtils.convertToDate(oldSession.date.getTimeInMillis());
			isToday = true;
		}
		if(cal == null){
			cal = Calendar.getInstance();
		}
		// Only a fractional hour sets both hour and minute; a day or week count must be above zero
		// to be applied.
		if(minute > -1 && hour > -1){
			cal.add(Calendar.HOUR_OF_DAY,hour);
			cal.add(Calendar.MINUTE,minute);
			oldSession.type = SmartAddDateType.HM;
			oldSession.allDay = false;
		}else if(minute > -1){
			cal.add(Calendar.MINUTE,minute);
			oldSession.type = SmartAddDateType.m;
			oldSession.allDay = false;
		}else if(hour > -1){
			cal.add(Calendar.HOUR_OF_DAY,hour);
			oldSession.type = SmartAddDateType.H;
			oldSession.allDay = false;
		}else if(day > 0){
			cal.add(Calendar.DATE,day);
			oldSession.type = SmartAddDateType.D;
		}else if(week > 0){
			cal.add(Calendar.WEEK_OF_YEAR,week);
			oldSession.type = SmartAddDateType.W;
		}else{
			return oldSession;
		}
		
		oldSession.dateStringWithPrefix = fromPattern;
		
		// An offset from a given date is typed YMDHM, whatever unit it used.
		if(isToday){
			oldSession.type = SmartAddDateType.YMDHM;
		}
		
		oldSession.date = cal;
		return oldSession;
	}
	
	/**
	 * Compiled case-insensitively on every call. Blank matches are skipped, and a second non-blank
	 * match throws, so text that holds the same kind of phrase twice cannot be parsed.
	 */
	private String match(String text,String pattern) throws NotParseException{
		Pattern patten = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
		Matcher matcher = patten.matcher(text);
		int count = 0;
		String result = null;
		while(matcher.find()){
			String group = matcher.group().trim();
			if(StringUtils.isEmpty(group)){
				continue;
			}
			if(count >= 1){
				throw new NotParseException();
			}else{
				++count;
			}
			// The trimmed match is returned and may still begin with a separator or "@", which
			// removePrefix deals with later.
			result = group;
		}
		return result;
	}
	
	/**
	 * Unanchored find, case-insensitive; callers add ^, $ or the START_PREFIX/END_PREFIX bounds
	 * when they need a whole-word match.
	 */
	private boolean isMatch(String text,String pattern){
		Pattern patten = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
		Matcher matcher = patten.matcher(text);
		return matcher.find();
	}
	
	/**
	 * Inner (non-static) class, so each instance belongs to the SmartAddUtils that made it. allDay
	 * starts true and is set to false when a time or an hour/minute offset is applied.
	 * dateStringWithPrefix holds the raw matched text of the last piece applied.
	 */
	public class SmartAddDate{
		public SmartAddDateType type;
		public boolean allDay = true;
		public Calendar date;
		public String dateStringWithPrefix;
	}
	
	
	public class SmartAddTaskContext{
		public String name;
		public String nameStringWithPrefix;
		
	}
	
	/**
	 * Tells which kind of phrase set the date: full date-time, year-month-day, month-day, month,
	 * day, hour, hour-minute, minute offset or week.
	 */
	public enum SmartAddDateType{
		 YMDHM,Y,YMD,YM,MD,M,D,H,HM,m,W
	}
	
}
