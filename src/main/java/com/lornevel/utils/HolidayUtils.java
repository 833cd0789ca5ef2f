package com.lornevel.utils;

/**
 * The built-in public holidays of Korea (country code 30) for 2020-2030: the fixed solar days of
 * every year plus the lunar ones (Seollal and Chuseok with the days around them, Buddha's
 * birthday) from a table.
 */
public class HolidayUtils {

    private static final int FIRST_YEAR = 2020;

    private static final String[][] FIXED = {
            {"신정", "01-01"}, {"삼일절", "03-01"}, {"어린이날", "05-05"}, {"현충일", "06-06"},
            {"광복절", "08-15"}, {"개천절", "10-03"}, {"한글날", "10-09"}, {"기독탄신일", "12-25"}};

    // Per year from 2020: Seollal, Buddha's birthday, Chuseok.
    private static final String[][] LUNAR = {
            {"2020-01-25", "2020-04-30", "2020-10-01"},
            {"2021-02-12", "2021-05-19", "2021-09-21"},
            {"2022-02-01", "2022-05-08", "2022-09-10"},
            {"2023-01-22", "2023-05-27", "2023-09-29"},
            {"2024-02-10", "2024-05-15", "2024-09-17"},
            {"2025-01-29", "2025-05-05", "2025-10-06"},
            {"2026-02-17", "2026-05-24", "2026-09-25"},
            {"2027-02-07", "2027-05-13", "2027-09-15"},
            {"2028-01-27", "2028-05-02", "2028-10-03"},
            {"2029-02-13", "2029-05-20", "2029-09-22"},
            {"2030-02-03", "2030-05-09", "2030-09-12"}};

    /**
     * The holidays as ":"-separated "name_yyyy-MM-dd" entries after a leading "30" piece, the
     * same form as the per-country holiday prefs.
     */
    public static String getKoreaHolidays() {
        StringBuilder sb = new StringBuilder("30");
        for (int i = 0; i < LUNAR.length; i++) {
            int year = FIRST_YEAR + i;
            for (String[] day : FIXED) add(sb, day[0], year + "-" + day[1]);
            org.joda.time.LocalDate seollal = new org.joda.time.LocalDate(LUNAR[i][0]);
            add(sb, "설날", seollal.minusDays(1).toString());
            add(sb, "설날", seollal.toString());
            add(sb, "설날", seollal.plusDays(1).toString());
            add(sb, "부처님오신날", LUNAR[i][1]);
            org.joda.time.LocalDate chuseok = new org.joda.time.LocalDate(LUNAR[i][2]);
            add(sb, "추석", chuseok.minusDays(1).toString());
            add(sb, "추석", chuseok.toString());
            add(sb, "추석", chuseok.plusDays(1).toString());
        }
        return sb.toString();
    }

    private static void add(StringBuilder sb, String name, String date) {
        sb.append(':').append(name).append('_').append(date);
    }
}
