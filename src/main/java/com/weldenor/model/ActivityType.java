/*
 * Converts between list positions and numeric activity ids, and loads the activity names from a
 * string array resource. ID[k] gives the id at position k, and INDEX[id] gives k back. For
 * example, ID[4] is 9 and INDEX[9] is 4. INDEX holds -1 for ids 0 and 11.
 */
package com.weldenor.model;

import android.content.Context;

import com.weldenor.R;

public final class ActivityType {

  private ActivityType() {
  }

  /** activity name */
  public static String []getType(Context context)
  {
    return context.getResources().getStringArray(R.array.activity_types);
  }

  /** get activity id */
  public static final int []ID =
    { 4, 1, 2, 3, 9, 12, 5, 19, 13, 17, 7, 8, 18,
      14, 16, 15, 6, 10 };

  /**get activity index */
  public static final int []INDEX =
    { -1, 1, 2, 3, 0, 6, 16, 10, 11, 4, 17, -1, 5,
      8, 13, 15, 14, 9, 12, 7 };
}
