/*
 * Keeps one row per difficulty level (Easy, Medium, Hard) with counters for games, wins and
 * losses. The rows are seeded at zero when the table is created. recordResult reads a level's row,
 * increments the counters in Java, writes the row back and returns the new game and win totals. An
 * upgrade drops and recreates the table, resetting all counts, and leaves VACUUM for onOpen
 * through vacuumPending.
 */
package app.zalnovio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores games, wins and losses by level.
 */
public class StatisticsDatabase extends SQLiteOpenHelper {
    public String statisticsTableName = "ZalnovioGamesResultsStatisticsTable";
    // Set by onUpgrade: VACUUM cannot run inside the upgrade's transaction, so onOpen runs it.
    public boolean vacuumPending;

    public StatisticsDatabase(Context context) {
        // Version 1 is passed here, and onUpgrade runs only when this number rises above the
        // stored version.
        super(context, "ZalnovioGamesResultsStatisticsDatabase", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(statisticsTableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("Level").append(" TEXT, ")
                .append("NumberOfGames").append(" INTEGER, ");
        db.execSQL(
                builder.append("NumberOfWins").append(" INTEGER, ").append("NumberOfLosses")
                        .append(" INTEGER)").toString());

        // Seeding the three rows lets recordResult find an existing row for levels 1 to 3 without
        // inserting one.
        insertLevelRow(db, "Easy");
        insertLevelRow(db, "Medium");
        insertLevelRow(db, "Hard");
    }

    /**
     * Inserts a zeroed row through the database passed in. Calling it again for the same level
     * adds a second row, and recordResult reads only the first match but its update changes every
     * matching row.
     */
    public final void insertLevelRow(SQLiteDatabase db, String level) {
        ContentValues values = new ContentValues();
        values.put("Level", level);
        values.put("NumberOfGames", 0);
        values.put("NumberOfWins", 0);
        values.put("NumberOfLosses", 0);
        db.insert(statisticsTableName, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(statisticsTableName).toString());
        vacuumPending = true;
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // vacuumPending is an in-memory field, so a new instance starts false. It is cleared first
        // so that VACUUM runs once per upgrade.
        if (vacuumPending) {
            vacuumPending = false;
            db.execSQL("VACUUM");
        }
    }

    /**
     * Records a game result (1: win, 2: loss) for a level (1: easy, 2: medium, 3: hard)
     * and returns the updated numbers of games and wins.
     */
    public int[] recordResult(int levelNumber, int result) {
        SQLiteDatabase db = this.getWritableDatabase();
        String level = null;
        // Only levelNumber 1, 2 or 3 maps to one of the seeded rows.
        if (levelNumber == 1) {
            level = "Easy";
        } else if (levelNumber == 2) {
            level = "Medium";
        } else if (levelNumber == 3) {
            level = "Hard";
        }

        StringBuilder builder = new StringBuilder("SELECT * FROM ");
        builder.append(statisticsTableName).append(" WHERE ")
                .append("Level").append(" = '");
        // Callers must pass levelNumber 1, 2 or 3. Otherwise no row matches and reading the empty
        // cursor below throws.
        Cursor cursor = db.rawQuery(builder.append(level).append("'").toString(), null);

        cursor.moveToFirst();
        // Every call counts a game, whatever result is.
        int totalGames = cursor.getInt(cursor.getColumnIndex("NumberOfGames")) + 1;
        int totalWins = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
        int totalLosses;
        // Example: a row with 10 games, 6 wins and 4 losses and result 1 returns {11, 7}, while
        // losses stay 4. A result other than 1 or 2 counts only the game.
        if (result == 1) {
            totalWins++;
            totalLosses = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        } else if (result == 2) {
            totalLosses = cursor.getInt(cursor.getColumnIndex("NumberOfLosses")) + 1;
        } else {
            totalLosses = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        }
        cursor.close();

        int[] resultStatistics = new int[]{totalGames, totalWins};

        ContentValues values = new ContentValues();
        values.put("Level", level);
        values.put("NumberOfGames", totalGames);
        values.put("NumberOfWins", totalWins);
        values.put("NumberOfLosses", totalLosses);

        // All four counters are written back to the rows whose Level text matches, and then the
        // database is closed.
        db.update(statisticsTableName, values, "Level = '" + level + "'", null);
        db.close();

        return resultStatistics;
    }
}
