/*
 * Holds one weekly alarm: a time, weekday flags, snooze length, volume, name, message and an on
 * flag. serialize and deserialize convert it to and from a dash-separated string of 14 fields.
 * nextAlarm finds the next future moment it should ring, or returns 0. The name, message, time and
 * weekday setters save through the owning MultiAlarmManager after each change.
 */
package libs.warptec.MultiAlarm;

import android.util.Log;

import java.util.Calendar;

@SuppressWarnings("unused")
public class MultiAlarm
{
	/**
	 * Target of the setters' save() calls; it stays null when the public constructor is used.
	 */
	protected MultiAlarmManager manager = null;

	private int hour = 6;
	private int minute = 0;

	private int snoozeMinutes = 5;
	private int volume = 0;
	
	private boolean monday = false;
	private boolean tuesday = false;
	private boolean wednesday = false;
	private boolean thursday = false;
	private boolean friday = false;
	private boolean saturday = false;
	private boolean sunday = false;
	
	private boolean enabled = false;
	
	private String name = "";
	private String message = stdMessage;
	
	/**
	 * Message used by setMessage and deserialize when none is given or the given one is empty.
	 */
	protected static final String stdMessage = "Guten Morgen!";
	
	/**
	 * Creates a new default Alarm that is _not_ enabled
	 * and active on no day
	 */
	public MultiAlarm()
	{
	}
	
	protected MultiAlarm(MultiAlarmManager mam)
	{
		manager = mam;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	public int getSnoozeMinutes()
	{
		return snoozeMinutes;
	}
	public int getVolume()
	{
		return volume;
	}
	public String getName()
	{
		return name;
	}
	public String getMessage()
	{
		return message;
	}
	public int getHour()
	{
		return hour;
	}
	public int getMinute()
	{
		return minute;
	}
	public boolean getMonday()
	{
		return monday;
	}
	public boolean getTuesday()
	{
		return tuesday;
	}
	public boolean getWednesday()
	{
		return wednesday;
	}
	public boolean getThursday()
	{
		return thursday;
	}
	public boolean getFriday()
	{
		return friday;
	}
	public boolean getSaturday()
	{
		return saturday;
	}
	public boolean getSunday()
	{
		return sunday;
	}
	public void setEnabled(boolean flag)
	{
		enabled = flag;
	}
	/**
	 * Clamps negatives to 0. This setter, setVolume and setEnabled do not call manager.save.
	 */
	public void setSnoozeMinutes(int newMins)
	{
		snoozeMinutes = newMins<0?0:newMins;
	}
	public void setVolume(int newVol)
	{
		volume = newVol<0?0:newVol;
	}
	public void setName(String newName)
	{
		// From here on each setter saves through manager.save() right away, so it needs an
		// instance created with a manager.
		name = newName==null?"":newName;
		manager.save();
	}
	public void setMessage(String newMessage)
	{
		message = newMessage==null||"".equals(newMessage)?stdMessage:newMessage;
		manager.save();
	}
	public void setHour(int newHour)
	{
		hour = newHour;
		manager.save();
	}
	public void setMinute(int newMinute)
	{
		minute = newMinute;
		manager.save();
	}
	public void setMonday(boolean newMonday)
	{
		monday = newMonday;
		manager.save();
	}
	public void setTuesday(boolean newTuesday)
	{
		tuesday = newTuesday;
		manager.save();
	}
	public void setWednesday(boolean newWednesday)
	{
		wednesday = newWednesday;
		manager.save();
	}
	public void setThursday(boolean newThursday)
	{
		thursday = newThursday;
		manager.save();
	}
	public void setFriday(boolean newFriday)
	{
		friday = newFriday;
		manager.save();
	}
	public void setSaturday(boolean newSaturday)
	{
		saturday = newSaturday;
		manager.save();
	}
	public void setSunday(boolean newSunday)
	{
		sunday = newSunday;
		manager.save();
	}
	
	public String serialize()
	{
		String ser = "";
		
		ser+=hour;ser+="-";
		ser+=minute;ser+="-";
		ser+=monday?"1":"0";ser+="-";
		ser+=tuesday?"1":"0";ser+="-";
		ser+=wednesday?"1":"0";ser+="-";
		ser+=thursday?"1":"0";ser+="-";
		ser+=friday?"1":"0";ser+="-";
		ser+=saturday?"1":"0";ser+="-";
		ser+=sunday?"1":"0";ser+="-";
		ser+=snoozeMinutes;ser+="-";
		ser+=volume;ser+="-";
		// Dashes in the name and message become [MINUS] so that deserialize's split("-") still
		// yields 14 parts. For example, 7:30 Monday to Friday, snooze 5, volume 3, name "Work",
		// enabled, gives "7-30-1-1-1-1-1-0-0-5-3-Work-Guten Morgen!-1".
		ser+=name.replaceAll("-", "[MINUS]");ser+="-";
		ser+=message.replaceAll("-", "[MINUS]");ser+="-";
		ser+=enabled?"1":"0";
		
		try{if(MultiAlarmManager.DEBUG)MultiAlarmManager.Log("serialized: " + ser );}catch(Exception e){Log.e("EXC in MultiAlarm.java.serialize", "See stack trace on next line."); e.printStackTrace();}
		return ser;
	}
	public void deserialize(String ser)
	{
    	// These defaults differ from the field initializers: every day is on and snooze is 0. A
    	// short or damaged string therefore yields an alarm active every day.
    	hour = 6;
    	minute = 0;
    	monday = true;
    	tuesday = true;
    	wednesday = true;
    	thursday = true;
    	friday = true;
    	saturday = true;
    	sunday = true;
    	
    	enabled = false;
    	
    	snoozeMinutes = 0;
    	volume = 0;
    	
    	name = "";
    	message = stdMessage;

    	String[] parts = ser.split("-");
    	
    	// Each part is parsed in its own try, so a missing or malformed field keeps its default
    	// while the later fields still load.
    	try{hour = Integer.parseInt(parts[0]);	}catch(Exception e){}
    	try{minute = Integer.parseInt(parts[1]);}catch(Exception e){}
    	try{monday = stringBoolean(parts[2]);	}catch(Exception e){}
    	try{tuesday = stringBoolean(parts[3]);	}catch(Exception e){}
    	try{wednesday = stringBoolean(parts[4]);}catch(Exception e){}
    	try{thursday = stringBoolean(parts[5]);	}catch(Exception e){}
    	try{friday = stringBoolean(parts[6]);	}catch(Exception e){}
    	try{saturday = stringBoolean(parts[7]); }catch(Exception e){}
    	try{sunday = stringBoolean(parts[8]);	}catch(Exception e){}
    	try{snoozeMinutes = Integer.parseInt(parts[9]);}catch(Exception e){}
    	try{volume = Integer.parseInt(parts[10]);}catch(Exception e){}
    	try{name = parts[11].replaceAll("\\[MINUS\\]", "-");}catch(Exception e){}
    	try{message = parts[12].replaceAll("\\[MINUS\\]", "-");}catch(Exception e){} 
    	try{enabled = stringBoolean(parts[13]);	}catch(Exception e){}
    	try{if(MultiAlarmManager.DEBUG)MultiAlarmManager.Log("deserialized:"
    			+ " hour="+hour
    			+ " minute="+minute
    			+ " Mo=" + monday
    			+ " Di=" + tuesday
    			+ " Mi=" + wednesday
    			+ " Do=" + thursday
    			+ " Fr=" + friday
    			+ " Sa=" + saturday
    			+ " So=" + sunday
    			+ " volume=" + volume
    			+ " snooze=" + snoozeMinutes
    			+ " name=" + name
    			+ " message="+message);}
    	catch(Exception e)
    	{
    		Log.e("EXC in MultiAlarm.java.deserialize", "See stack trace on next line."); e.printStackTrace();
    	}
	}
	/**
	 * Anything except "0" counts as true, including an empty part.
	 */
	private static boolean stringBoolean(String s)
	{
		return !"0".equals(s);
	}
	/**
	 * queries the next alarm.
	 * @return the timestamp the alarm would go off on, or 0 if this alarm is not active
	 * or would not go off on any days week
	 */
	public long nextAlarm()
	{
		if(enabled)
		{
			// The week is listed twice, starting Monday, so the scan from today can run up to 14
			// days without wrapping the index.
			int dayptr = 0;
			boolean[] actives =
				{
					monday, tuesday, wednesday, thursday, friday, saturday, sunday,
					monday, tuesday, wednesday, thursday, friday, saturday, sunday
				};
			
			Calendar testcal = Calendar.getInstance();
			
			int today = testcal.get(Calendar.DAY_OF_WEEK);
			long nowMillis = testcal.getTimeInMillis();
			
			// Sets today's date at the alarm time with seconds cleared; milliseconds keep their
			// current value.
			testcal.set(Calendar.HOUR_OF_DAY, hour);
			testcal.set(Calendar.MINUTE, minute);
			testcal.set(Calendar.SECOND, 0);
			
			testcal.setLenient(true);
			
			// Maps Calendar's Sunday-first numbering onto the Monday-first index of actives.
			switch(today)
			{
			case Calendar.SUNDAY: dayptr = 6; break;
			case Calendar.MONDAY: dayptr = 0; break;
			case Calendar.TUESDAY: dayptr = 1; break;
			case Calendar.WEDNESDAY: dayptr = 2; break;
			case Calendar.THURSDAY: dayptr = 3; break;
			case Calendar.FRIDAY: dayptr = 4; break;
			case Calendar.SATURDAY: dayptr = 5; break;
			}
			
			for(;dayptr<actives.length;++dayptr)
			{
				// For example, on Wednesday at 08:00 with a 07:00 Monday-to-Friday alarm, index 2
				// is active but already past, so the day advances and Thursday 07:00 is returned.
				// If only today is active and its time has passed, the match comes seven days
				// later.
				if(actives[dayptr])
				{
					long thenMillis = testcal.getTimeInMillis();
					if(nowMillis<thenMillis) { try{if(MultiAlarmManager.DEBUG)MultiAlarmManager.Log("next wakeup=" + thenMillis + " for " + hour + ":" +minute);}catch(Exception e){Log.e("EXC in MultiAlarm.java.nextAlarm", "See stack trace on next line."); e.printStackTrace();}
					return thenMillis;}
				}
				testcal.add(Calendar.DAY_OF_WEEK, 1);
			}
			try{if(MultiAlarmManager.DEBUG)MultiAlarmManager.Log("no wakeup for " + hour + ":" +minute);}catch(Exception e){Log.e("EXC in MultiAlarm.java.nextAlarm", "See stack trace on next line."); e.printStackTrace();}
			// Reached only when no weekday flag is set.
			return 0;
			
		}
		else
		{
			return 0;
		}
	}
	public long timestampForSnoozeEnd()
	{
		Calendar c = Calendar.getInstance();
		c.setLenient(true);
		// add rolls over into the next hour or day. For example, 5 minutes added at 23:58 gives
		// 00:03 on the following day.
		c.add(Calendar.MINUTE, snoozeMinutes);
		return c.getTimeInMillis();
	}
}
