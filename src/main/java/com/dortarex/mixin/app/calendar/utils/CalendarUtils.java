/*
 * Provides date arithmetic for a Sunday-first, seven-column month grid, using 0-based months as
 * java.util.Calendar does, plus festival names and per-month data read from a bundled asset.
 * getInstance parses holiday.json once into the static holidays map, which getMonthData reads. The
 * static helpers do not need that load. The grid helpers combine getFirstWeekday and
 * getDaysInMonth to place days in rows.
 */
package com.dortarex.mixin.app.calendar.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarUtils {
    private static CalendarUtils instance;
    private static Map<String, int[]> holidays = new HashMap<>();
    private static Map<String, List<Integer>> cache = new HashMap<>();

    /**
     * synchronized makes concurrent first callers see a single instance, and the asset is parsed
     * only once.
     */
    public static synchronized CalendarUtils getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarUtils();
            instance.loadHolidays(context);
        }
        return instance;
    }

    /**
     * Copies the whole asset into memory one byte at a time, then lets Gson parse it as a map from
     * string keys to int arrays. On IOException the map keeps its previous contents, which is the
     * empty HashMap on first use.
     */
    private void loadHolidays(Context context) {
        try {
            InputStream is = context.getAssets().open("holiday.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int temp;

            while ((temp = is.read()) != -1) {
                bos.write(temp);
            }

            Gson gson = new Gson();
            holidays = gson.fromJson(bos.toString(), new TypeToken<Map<String, int[]>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The switch adds 1 to turn the 0-based month into a calendar month. February uses the
     * Gregorian leap rule, so 2000 gives 29 and 1900 gives 28. A month outside 0..11 returns -1.
     */
    public static int getDaysInMonth(int year, int month) {
        switch (month + 1) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0) ? 29 : 28;
            default:
                return -1;
        }
    }


    /**
     * Returns Calendar.DAY_OF_WEEK for the 1st of the month, from 1 (Sunday) to 7 (Saturday). Only
     * the date fields are set; the time of day stays at the current time.
     */
    public static int getFirstWeekday(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * Moves start back to the Saturday before its Sunday-first week and end forward to the
     * Saturday that closes its week, divides the span by a week in milliseconds, and subtracts 1.
     * Two dates in the same week give 7 days, so 1 - 1 = 0; dates in adjacent weeks give 1.
     */
    public static int getWeeksBetween(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.set(startYear, startMonth, startDay);
        endCal.set(endYear, endMonth, endDay);

        startCal.add(Calendar.DATE, -startCal.get(Calendar.DAY_OF_WEEK));
        endCal.add(Calendar.DATE, 7 - endCal.get(Calendar.DAY_OF_WEEK));

        return (int) ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000F * 60 * 60 * 24 * 7) - 1.0F);
    }

    /**
     * Returns the 0-based grid row of the day. Example: a month starting Wednesday has shift 3, so
     * the 5th (Sunday) gives (5+3)/7 = 1. The 4th (Saturday) is lowered to 3 first, so (3+3)/7 = 0
     * keeps it in the first row; without that step it would give 7/7 = 1.
     */
    public static int getWeekOfMonth(int year, int month, int day) {
        int firstDayWeekday = getFirstWeekday(year, month);

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            day = day - 1;
        }

        int shift = firstDayWeekday - 1;
        day += shift;

        return day / 7;
    }

    /**
     * Matches on the 0-based month and returns an empty string when nothing matches. Qingming is
     * not fixed: for April 4–6 the day comes from an approximation formula with different
     * constants before and after 2000. For 2024 that is (int)(24*0.2422 + 4.81 - 6) = 4, so only
     * April 4 matches.
     */
    public static String getHolidayName(int year, int month, int day) {
        String holiday = "";
        if (month == 0 && day == 1) {
            holiday = "元旦";
        } else if (month == 1 && day == 14) {
            holiday = "情人节";
        } else if (month == 2 && day == 8) {
            holiday = "妇女节";
        } else if (month == 2 && day == 12) {
            holiday = "植树节";
        } else if (month == 3) {
            if (day == 1) {
                holiday = "愚人节";
            } else if (day >= 4 && day <= 6) {
                if (year <= 1999) {
                    int temp = (int) ((year - 1900) * 0.2422 + 5.59 - (year - 1900) / 4);
                    if (temp == day) {
                        holiday = "清明节";
                    }
                } else {
                    int temp = (int) ((year - 2000) * 0.2422 + 4.81 - (year - 2000) / 4);
                    if (temp == day) {
                        holiday = "清明节";
                    }
                }
            }
        } else if (month == 4 && day == 1) {
            holiday = "劳动节";
        } else if (month == 4 && day == 4) {
            holiday = "青年节";
        } else if (month == 4 && day == 12) {
            holiday = "护士节";
        } else if (month == 5 && day == 1) {
            holiday = "儿童节";
        } else if (month == 6 && day == 1) {
            holiday = "建党节";
        } else if (month == 7 && day == 1) {
            holiday = "建军节";
        } else if (month == 8 && day == 10) {
            holiday = "教师节";
        } else if (month == 9 && day == 1) {
            holiday = "国庆节";
        } else if (month == 10 && day == 11) {
            holiday = "光棍节";
        } else if (month == 11 && day == 25) {
            holiday = "圣诞节";
        }
        return holiday;
    }

    public int[] getMonthData(int year, int month) {
        // The key joins year and 0-based month as text, so 2024 with month 0 gives "20240". A
        // zeroed 42-slot array (six rows of seven) is returned when the map is null or has no
        // entry for that key.
        int[] months = (int[]) (instance.holidays != null ? instance.holidays.get("" + year + month) : new int[42]);
        if (months == null) {
            months = new int[42];
        }
        return months;
    }


    /**
     * Example: a 28-day month starting on Sunday gives 28 + 0 = 28, so 4 rows exactly. A 31-day
     * month starting on Saturday gives 31 + 6 = 37, so 5 full rows plus 1, which is 6 rows.
     */
    public static int getWeekRowCount(int year, int month) {
        int weekRowCount = 0;

        int firstDayWeekday = getFirstWeekday(year, month);
        int monthDays = getDaysInMonth(year, month);

        monthDays += firstDayWeekday - 1;

        if (monthDays % 7 == 0) {
            weekRowCount = monthDays / 7;
        } else {
            weekRowCount = monthDays / 7 + 1;
        }

        return weekRowCount;
    }


    /**
     * Example: (2023, 10) to (2024, 1) gives 12 + (1 - 10) = 3. The result is negative when the
     * end comes before the start.
     */
    public static int getMonthDiff(int startYear, int startMonth, int endYear, int endMonth) {
        return (endYear - startYear) * 12 + (endMonth - startMonth);
    }
}
