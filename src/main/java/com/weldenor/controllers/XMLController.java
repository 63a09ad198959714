package com.weldenor.controllers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.weldenor.model.MyLocation;
import com.weldenor.model.UserInfo;
import com.weldenor.model.Workout;

/**
 * Builds the upload XML as plain strings with CRLF line ends. Every document opens the WeldeNor
 * element through XML_HEADER2 and closes it as its last line.
 */
public class XMLController {

  /** output start line */
  public static final String XML_HEADER1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

  /** "second" line in the output */
  public static final String XML_HEADER2 = "<WeldeNor version=\"%s\" platform=\"Android\" device=\"%s\">\r\n";


  /** user info tag */
  public static final String USER_INFO = "UserInfo";
  public static final String USER_KEY = "UserKey";
  public static final String NAME = "Nickname";
  public static final String EMAIL = "Email";
  public static final String WEIGHT = "Weight";
  public static final String HEIGHT = "Height";
  public static final String PASSWORD = "Password";

  /** workout info */
  public static final String WORKOUT = "Workout";
  public static final String USER_ID = "userId";
  public static final String SPORTY_PAL = "WeldeNor";
  public static final String WORKOUT_TYPE = "workType";
  public static final String DATE = "date";
  public static final String DISTANCE = "distance";
  public static final String TIME = "time";
  public static final String AVG_SPEED = "avgSpeed";
  public static final String CALORIES = "calories";

  /** workout parts (pause - cp) */
  public static final String PART = "Part";
  public static final String PART_ID = "id";
  public static final String PART_TYPE = "isPause";

  /** coordinates */
  public static final String COORDINATE = "Coord";
  public static final String LATITUDE = "lat";
  public static final String LONGITUDE = "lng";
  public static final String ALTITUDE = "alt";
  public static final String TIMESTAMP = "ts";
  public static final String IS_CHECKPOINT = "isCP";

  /**
   * Top line of XML with version info header
   * @param pm package manager
   * @return version info line
   */
  private static String getVersionInfoHeader(PackageManager pm) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = pm.getPackageInfo("com.weldenor", 0);
    } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
    // The package's version name and Build.DEVICE fill the two %s slots of XML_HEADER2, in that
    // order.
    return String.format(XML_HEADER2, packageInfo.versionName, Build.DEVICE);
  }

  /** Escapes XML special characters in a value; null stays null. */
  private static String escape(String value) {
    // htmlEncode escapes &, <, > and quotes, so a value can sit inside attribute quotes or element
    // text.
    return value == null ? null : TextUtils.htmlEncode(value);
  }

  /**
   * Adds attribute to tag.
   * @param att - attribute's name
   * @param value - attribute's value
   * @return - concatenation of attribute and its value
   */
  private static String addAttr(String att, String value) {
    // The leading space separates this attribute from the tag name or from the previous attribute.
    // A null value is written as the text null.
    return String.format(" %s=\"%s\"", att, escape(value));
  }

  /**  Opens XML tag */
  private static String openTag(String tag) {
    // Leaves the tag open for attributes; it must be finished with closeTag or closeEndTag.
    return String.format("<%s", tag);
  }

  /**  Closes XML tag (tag should be empty) */
  private static String closeEndTag() {
    return "/>\r\n";
  }

  /**
   * Closes tag definition (XML header is finished)
   * @return String with ">"
   */
  private static String closeTag() {
    return ">\r\n";
  }

  /**
   * Writes whole XML tag with opening and closing tags and string value inside
   * @param tag XML tag
   * @param str String to write
   * @return full line with opening and closing tags and data inside
   */
  private static String makeLine(String tag, String str) {
    return String.format("<%s>%s</%s>\r\n", tag, escape(str), tag);
  }

  /**
   * Writes only opening tag.
   * @param tag tag's name
   * @return whole line with tag name
   */
  private static String makeOpenTag(String tag) {
    return String.format("<%s>\r\n", tag);
  }

  /**
   * Writes only closing tag.
   * @param tag tag's name
   * @return whole line with tag name
   */
  private static String makeClosedTag(String tag) {
    return String.format("</%s>\r\n", tag);
  }


  /**
   * Generates XML with user registration/login information.
   * @param info - user information
   * @param pm - package manager
   * @return - string with XML structure and information inside
   */
  public static String userInfoXML(UserInfo info, PackageManager pm) {
    // String buffer for output
    StringBuffer output = new StringBuffer();
    output.append(XML_HEADER1);
    // The XML declaration must come first, then the WeldeNor element that the last line closes.
    output.append(getVersionInfoHeader(pm));
    // start user info tag
    output.append(makeOpenTag(USER_INFO));
    output.append(makeLine(NAME, info.name));
    output.append(makeLine(EMAIL, info.email));
    output.append(makeLine(WEIGHT, String.valueOf(info.weight)));
    // Any fraction in height is dropped, e.g. 180.7 is written as 180.
    output.append(makeLine(HEIGHT, String.valueOf((short) info.height)));
    output.append(makeLine(PASSWORD, info.password));
    // close user info tag
    output.append(makeClosedTag(USER_INFO));
    // close WeldeNor tag
    output.append(makeClosedTag(SPORTY_PAL));
    return output.toString();
  }

  /**
   * Generates XML with workout data (distance, duration, calories, etc.), checkpoints, all points data
   * @param workout - workout
   * @param pm package manager
   * @return string with XML structure and workout information inside
   */
  public static String workoutDataXML(Workout workout, PackageManager pm) {
    // String buffer for output
    StringBuffer output = new StringBuffer();
    output.append(XML_HEADER1);
    output.append(getVersionInfoHeader(pm));
    // write workout data
    output.append(openTag(WORKOUT));
    output.append(addAttr(USER_ID, String.valueOf(workout.email)));
    output.append(addAttr(WORKOUT_TYPE, String.valueOf(workout.mActivityType)));
    output.append(addAttr(DATE, String.valueOf(workout.date)));
    output.append(addAttr(DISTANCE, String.valueOf(workout.distance)));
    output.append(addAttr(TIME, String.valueOf(workout.totalTime)));
    output.append(addAttr(AVG_SPEED, String.valueOf(workout.getAvgSpeedKMH())));
    output.append(addAttr(CALORIES, String.valueOf(workout.callories)));
    output.append(closeTag());

    // write workout points (coordinates)
    int numbLocations = workout.locations.size();
    // Sampling stride that keeps about 3000 coordinates at most. 2999 locations give 1, so all are
    // written; 7500 give 3, so indices 0, 3, 6 and so on, plus the last.
    int every = numbLocations / 3000 + 1; // number of points to write (every "every" point)
    // Odd part ids are pauses and even ids are work, so ids run 0, 1, 2 as parts alternate.
    short partID = 0;
    boolean isPause = false;

    // Part 0 is opened before the loop so coordinates always have an enclosing Part, even when
    // there are no locations.
    output.append(openTag(PART));
    output.append(addAttr(PART_ID, String.valueOf(partID)));
    output.append(addAttr(PART_TYPE, "0")); // workout starts with work, not pause
    output.append(closeTag());

    // start loop through all points
    for (int i = 0; i < numbLocations; i++) {
      MyLocation p = workout.locations.get(i);
      // first and last points should always be CPs
      if (i == 0 || i == numbLocations - 1) {
        // This changes the workout's stored locations. Forcing the first point out of pause means
        // the output always starts with a work part.
        p.isCheckpoint = true;
        p.isPause = false;
      }
      // new pause started
      if (p.isPause && !isPause) {
        // Entering a pause closes the current Part and opens the next one with an odd id.
        isPause = true;
        // close old part
        output.append(makeClosedTag(PART));
        partID++;
        output.append(openTag(PART));
        output.append(addAttr(PART_ID, String.valueOf(partID)));
        output.append(addAttr(PART_TYPE, partID % 2 == 0 ? "0" : "1"));
        output.append(closeTag());
      }
      // current pause finished
      else if (!p.isPause && isPause) {
        isPause = false;
        // close old part
        if (partID > 0) {
          output.append(makeClosedTag(PART));
          partID++;
        }
        output.append(openTag(PART));
        output.append(addAttr(PART_ID, String.valueOf(partID)));
        output.append(addAttr(PART_TYPE, partID % 2 == 0 ? "0" : "1"));
        output.append(closeTag());
      }

      // Pause boundaries are still tracked for skipped points, so a Part can end up with no Coord.
      // The last point is always written.
      if (i % every == 0 || i == numbLocations - 1) {
        output.append(openTag(COORDINATE));
        output.append(addAttr(LATITUDE, String.valueOf(p.getLatitude())));
        output.append(addAttr(LONGITUDE, String.valueOf(p.getLongitude())));
        output.append(addAttr(ALTITUDE, String.valueOf(p.getAltitude())));
        output.append(addAttr(TIMESTAMP, String.valueOf(p.getTimestamp())));
        output.append(addAttr(IS_CHECKPOINT, p.isCheckpoint ? "1" : "0"));
        output.append(closeEndTag());
      }
    }

    // close last part
    output.append(makeClosedTag(PART));

    // close workout tag
    output.append(makeClosedTag(WORKOUT));
    // close WeldeNor
    output.append(makeClosedTag(SPORTY_PAL));

    return output.toString();
  }

}
