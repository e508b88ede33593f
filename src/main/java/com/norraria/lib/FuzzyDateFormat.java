/*
 * Turns a millisecond timestamp into a relative phrase. It works out the seconds elapsed since now
 * and checks them against rising thresholds, taking the text from string resources through the
 * global application context.
 */
package com.norraria.lib;

import android.content.Context;
import android.util.FloatMath;

import com.norraria.GridApplication;

import java.util.Calendar;

public class FuzzyDateFormat {

	public static String fuzzyDateStringFromDate(long sinceDate) {
		String resultString = "";
		
		Context context = GridApplication.getGlobalContext();
		
		// sinceDate is on the same epoch-milliseconds scale as currentTimeMillis. A future time
		// gives a negative value and reads as just now.
		float secondsSince = (float)(System.currentTimeMillis() - sinceDate) / 1000.0f;
		
		if (secondsSince < 0) {
			resultString = context.getString(R.string.just_now);
		}
		else if (secondsSince < 60) {
			int secondsLong = (int)secondsSince;
			// Under one whole second (for example 0.4 s) reads as just now. From 1 to 59 seconds
			// reads as less than a minute ago.
			if (secondsLong == 0)
				resultString = context.getString(R.string.just_now);
			else
				resultString = context.getString(R.string.less_than_a_minute_ago);
		}
		else if (secondsSince < 120)
			resultString = context.getString(R.string.a_minute_ago);
		else if (secondsSince < (45 * 60)) {
			// Minutes are truncated, so this band gives 2 to 44. For example, 600 s gives 10.
			int minutesSince = (int)(secondsSince / 60);
			resultString = String.format(context.getString(R.string.x_minutes_ago), minutesSince);
		}
		else if (secondsSince < (90 * 60)) {
			resultString = context.getString(R.string.an_hour_ago);
		}
		else if (secondsSince < (24 * 60 * 60)) {
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);		
			int hoursSince = (int)(secondsSince / (60 * 60));		
			// When more hours have passed than the current hour of day, the time lies before
			// midnight. For example, at 09:00 with 10 hours elapsed, 10 > 9 gives yesterday.
			// hoursSince is 1 only for 90 to 119 minutes.
			if (hoursSince > currentHour)
				resultString = context.getString(R.string.yesterday);
			else if (hoursSince == 1)
				resultString = context.getString(R.string.an_hour_ago);
			else
				resultString = String.format(context.getString(R.string.x_hours_ago),  hoursSince);
   		}
		else if (secondsSince < (48 * 60 * 60))
			resultString = context.getString(R.string.yesterday);
		else if (secondsSince < (30 * 24 * 60 * 60)) {
			int daysSince = (int)(secondsSince / (24 * 60 * 60));
			resultString = String.format(context.getString(R.string.x_days_ago), daysSince);
		}
		else if (secondsSince < (12 * 30 * 24 * 60 * 60)) {
			// Months count as 30 days, floored. For example, 45 days gives 1, which reads as one
			// month ago.
			int monthsSince = (int)FloatMath.floor(secondsSince / (24 * 60 * 60) / 30);
			if (monthsSince <= 1)
				resultString = context.getString(R.string.one_month_ago);
			else
				resultString = String.format(context.getString(R.string.x_months_ago), monthsSince);
		}
		else {
			// Years count as 365 days, while this band starts at 360 days. So 360 to 729 days
			// gives 0 or 1, and both read as one year ago.
			int yearsSince = (int)Math.floor(secondsSince / (24 * 60 * 60) / 365.0);
			if (yearsSince <= 1)
				resultString = context.getString(R.string.one_year_ago);
			else
				resultString = String.format(context.getString(R.string.x_years_ago), yearsSince);
		}
		
		return resultString;
	}
}
