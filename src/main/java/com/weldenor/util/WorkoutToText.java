package com.weldenor.util;

import android.util.Log;

import com.weldenor.model.Settings;

public class WorkoutToText {

	/**
	 * Turns seconds into spoken text, e.g. 125 gives "2 minutes and 5 seconds", 120 gives "2
	 * minutes", 3665 gives "1 hour, 1 minute and 5 seconds", 0 gives "0 seconds".
	 */
	public static String convertTime(int duration) {
		int isecs = duration % 60;
		int imins = (duration / 60) % 60;
		int ihours = duration / 3600;

		StringBuilder durStr = new StringBuilder();
		if ( ihours > 0 ) {
			durStr.append( String.format("%d %s", ihours, (ihours != 1) ? "hours" : "hour" ) );
			if ( ( imins > 0 ) && ( isecs > 0 ) )
				durStr.append(", ");
			else if ( ( imins > 0 ) || ( isecs > 0 ) )
				durStr.append(" and ");
		}
		if ( imins > 0 ) {
			durStr.append( String.format("%d %s", imins, (imins != 1) ? "minutes" : "minute" ) );
			if (isecs > 0)
				durStr.append(" and ");
		}
		// Seconds are spoken when nonzero, or when there are no hours or minutes at all.
		if ( ( ihours == 0 && imins == 0 ) || ( isecs > 0 ) ) {
			durStr.append( String.format("%d %s", isecs, (isecs != 1) ? "seconds" : "second" ) );
		}
		return durStr.toString();
	}

	/**
	 * Returns text ending in " crossed in ", ready for a duration to be appended; units is
	 * Settings.METRIC or Settings.IMPERIAL.
	 */
	public static String convertDistance(float distance, boolean morethanKM, int units) {

		StringBuilder distStr = new StringBuilder();

		String distLongStr = String.format("%.2f", distance);
		// Drops at most one trailing zero: 3.50 becomes "3.5", 3.00 becomes "3.0".
		if( (distLongStr.charAt( distLongStr.length() - 1 ) == '0' ) )
			distLongStr = distLongStr.substring(0, distLongStr.length() - 1);

		Log.i("Distance not: ", distLongStr);
		if ( units == Settings.METRIC ) {
			if (morethanKM)
				distStr.append(String.format("%s %s", distLongStr, "kilometers"));
			else
				distStr.append(String.format("%s %s", distLongStr, "meters"));
		} else {
			distStr.append(String.format("%s %s", distLongStr, "miles"));
		}
		
		distStr.append(" crossed in ");
		return distStr.toString();
	}
}
