/*
 * Records each game event as one row of a moves table and replays the rows later to rebuild a
 * GameEngine's scores, cube, dice, board and phase. saveMove writes the player, a move type and up
 * to nine integer columns. loadState reads them back by column position, so the column order
 * created in onCreate must match the indexes it uses. A failure while saving or loading makes
 * clearMoves drop and recreate the table, so the whole history is lost. hasMoves reports whether
 * any row exists.
 */
package app.zalnovio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import app.zalnovio.board.GameEngine;

/**
 * Stores move history in a database and reloads it later.
 */
public class MoveHistoryDatabase extends GameStateDatabase {
    /**
     * Table used by every statement here; clearMoves and onUpgrade drop it by this name.
     */
    public String movesTableName = "ZalnovioMovesTableMedium";

    public MoveHistoryDatabase(Context context) {
        super(context, "ZalnovioGameStateDatabaseMedium");
    }

    /**
     * Counts the rows with queryNumEntries and closes the database straight away; any non-zero
     * count returns true.
     */
    @Override
    public boolean hasMoves() {
        SQLiteDatabase db = getReadableDatabase();
        int numberOfMoves = (int) DatabaseUtils.queryNumEntries(db, movesTableName);
        db.close();

        return numberOfMoves != 0;
    }

    /**
     * Drops the table, runs VACUUM to give back the freed file space, and recreates an empty table
     * through onCreate. saveMove and loadState also call this from their catch blocks as the
     * recovery path. The database is left open here.
     */
    @Override
    public void clearMoves() {
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(movesTableName).toString());
        db.execSQL("VACUUM");
        onCreate(db);
    }

    @Override
    public void saveMove(int playerNumberToMove, int moveType, int[] moves) {
        // Which columns get filled depends on moveType: 1 and 2 store two values, 4, 5 and 6 store
        // one, 7 stores a count followed by the moves, and 3 or any other type stores only the
        // player and the type. Unused columns stay NULL. A moves array too short for its type
        // throws inside the try block.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("PlayerNumberToMove", playerNumberToMove);
            values.put("MoveType", moveType);
            if ((moveType == 1) || (moveType == 2)) {
                values.put("Move0", moves[0]);
                values.put("Move1", moves[1]);
            } else {
                if (moveType == 4) {
                    values.put("Move0", moves[0]);
                } else if ((moveType == 5) || (moveType == 6)) {
                    values.put("Move0", moves[0]);
                } else if (moveType == 7) {
                    // Move0 holds the number of moves, the moves themselves follow
                    values.put("Move0", moves.length);
                    // Example: moves {3, 5, 8, 12} is stored as Move0 = 4 and Move1..Move4 = 3, 5,
                    // 8, 12. A length other than 2, 4, 6 or 8 stores only the count.
                    if (moves.length == 2) {
                        values.put("Move1", moves[0]);
                        values.put("Move2", moves[1]);
                    } else if (moves.length == 4) {
                        values.put("Move1", moves[0]);
                        values.put("Move2", moves[1]);
                        values.put("Move3", moves[2]);
                        values.put("Move4", moves[3]);
                    } else if (moves.length == 6) {
                        values.put("Move1", moves[0]);
                        values.put("Move2", moves[1]);
                        values.put("Move3", moves[2]);
                        values.put("Move4", moves[3]);
                        values.put("Move5", moves[4]);
                        values.put("Move6", moves[5]);
                    } else if (moves.length == 8) {
                        values.put("Move1", moves[0]);
                        values.put("Move2", moves[1]);
                        values.put("Move3", moves[2]);
                        values.put("Move4", moves[3]);
                        values.put("Move5", moves[4]);
                        values.put("Move6", moves[5]);
                        values.put("Move7", moves[6]);
                        values.put("Move8", moves[7]);
                    }
                }
            }
            db.insert(movesTableName, null, values);
            db.close();
        } catch (Exception e) {
            // Any exception, including a short moves array, discards all stored history rather
            // than keeping it.
            clearMoves();
        }
    }

    @Override
    public void loadState(GameEngine engine) {
        Cursor cursor = null;
        try {
            // The columns read below are 1 = PlayerNumberToMove, 2 = MoveType and 3 onward =
            // Move0..Move8, following the order in onCreate.
            SQLiteDatabase db = getWritableDatabase();

            // Per-match state is reset before replay so that scores build up from zero.
            // winningScore is not reset here and is read from the engine as it is.
            engine.scores = new int[]{0, 0};
            engine.openingRoll = false;
            engine.postCrawford = false;
            engine.currentStake = 1;
            engine.cubeValue = 1;
            engine.dice = new int[]{-1, -1};

            cursor = db.rawQuery("SELECT * FROM " + movesTableName, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the engine keeps the reset values with phase 1.
            cursor.moveToFirst();

            engine.phase = 1;

            while (!cursor.isAfterLast()) {
                // Set only by a type 7 row from player 2, and read only by that row's end-of-game
                // scoring.
                boolean humanMoved = false;

                int playerNumberToMove = cursor.getInt(1);
                int movesType = cursor.getInt(2);

                // Example: dice 6 and 3 set openingRoll and phase 5. Dice 3 and 6, or a tie such
                // as 4 and 4, go to phase 8.
                if (movesType == 1) {
                    engine.dice[0] = cursor.getInt(3);
                    engine.dice[1] = cursor.getInt(4);
                    if (engine.dice[0] > engine.dice[1]) {
                        engine.openingRoll = true;
                        engine.phase = 5;
                    } else {
                        engine.phase = 8;
                    }
                } else if (movesType == 2) {
                    // Unlike type 1, the player number stored in the row decides the outcome, not
                    // the dice.
                    engine.dice[0] = cursor.getInt(3);
                    engine.dice[1] = cursor.getInt(4);
                    if (playerNumberToMove == 2) {
                        engine.openingRoll = true;
                        engine.phase = 5;
                    } else {
                        engine.phase = 8;
                    }
                } else if (movesType == 7) {
                    // The array is sized from the stored count. For a count other than 2, 4, 6 or
                    // 8 its entries stay zero, and a negative count throws and reaches the catch
                    // block.
                    int movesCount = cursor.getInt(3);
                    int[] currentMoves = new int[movesCount];
                    if (movesCount == 2) {
                        currentMoves[0] = cursor.getInt(4);
                        currentMoves[1] = cursor.getInt(5);
                    } else if (movesCount == 4) {
                        currentMoves[0] = cursor.getInt(4);
                        currentMoves[1] = cursor.getInt(5);
                        currentMoves[2] = cursor.getInt(6);
                        currentMoves[3] = cursor.getInt(7);
                    } else if (movesCount == 6) {
                        currentMoves[0] = cursor.getInt(4);
                        currentMoves[1] = cursor.getInt(5);
                        currentMoves[2] = cursor.getInt(6);
                        currentMoves[3] = cursor.getInt(7);
                        currentMoves[4] = cursor.getInt(8);
                        currentMoves[5] = cursor.getInt(9);
                    } else if (movesCount == 8) {
                        currentMoves[0] = cursor.getInt(4);
                        currentMoves[1] = cursor.getInt(5);
                        currentMoves[2] = cursor.getInt(6);
                        currentMoves[3] = cursor.getInt(7);
                        currentMoves[4] = cursor.getInt(8);
                        currentMoves[5] = cursor.getInt(9);
                        currentMoves[6] = cursor.getInt(10);
                        currentMoves[7] = cursor.getInt(11);
                    }
                    // A move by player 2 sets humanMoved, which selects the first scoring
                    // branch below.
                    if (playerNumberToMove == 2) {
                        engine.openingRoll = false;
                        engine.board.board.playOpponentMoves(currentMoves);
                        engine.phase = 7;
                        humanMoved = true;
                    } else {
                        engine.board.board.playOwnMoves(currentMoves);
                        engine.phase = 4;
                    }

                    // The game points are scaled by the stake, so 2 points at stake 4 give 8.
                    // postCrawford is tested against the score before this change.
                    if (engine.board.board.isGameOver()) {
                        int points = engine.board.board.terminalScore();
                        if (humanMoved) {
                            if (engine.scores[1] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[0] -= points * engine.currentStake;
                        } else {
                            if (engine.scores[0] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[1] += points * engine.currentStake;
                        }

                        // The game has ended, so the per-game state and the board are reset and
                        // phase 1 starts the next game. scores and postCrawford carry over.
                        engine.openingRoll = false;
                        engine.doubleOffered = false;
                        engine.pendingCount = -1;
                        engine.currentStake = 1;
                        engine.cubeValue = 1;
                        engine.board.board.reset(true);
                        engine.phase = 1;
                    }
                } else if (movesType == 3) {
                    // A doubling offer reads no Move columns. Only the player decides the cube
                    // value and the phase.
                    engine.doubleOffered = true;
                    if (playerNumberToMove == 2) {
                        engine.cubeValue = 2;
                        engine.phase = 12;
                    } else {
                        engine.cubeValue = 3;
                        engine.phase = 10;
                    }
                } else if (movesType == 4) {
                    boolean isAccepted = false;

                    // Move0 holds the answer, and any non-zero value counts as accepted. Accepting
                    // doubles the stake: for example, 2 becomes 4. Declining ends the game, and
                    // the stake goes to the side not named in the row. For example, with a stake
                    // of 2, a decline by player 2 adds 2 to scores[1].
                    int accept = cursor.getInt(3);
                    if (accept != 0) isAccepted = true;

                    if (isAccepted) {
                        if (playerNumberToMove == 2) {
                            engine.currentStake *= 2;
                            engine.cubeValue = 4;
                            engine.phase = 7;
                        } else {
                            engine.currentStake *= 2;
                            engine.cubeValue = 5;
                            engine.phase = 4;
                        }
                    } else {
                        if (playerNumberToMove == 2) {
                            if (engine.scores[0] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[1] += engine.currentStake;
                        } else {
                            if (engine.scores[1] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[0] += engine.currentStake;
                        }

                        engine.openingRoll = false;
                        engine.doubleOffered = false;
                        engine.pendingCount = -1;
                        engine.currentStake = 1;
                        engine.cubeValue = 1;
                        engine.board.board.reset(true);
                        engine.phase = 1;
                    }
                } else if (movesType == 5) {
                    // The stored value becomes decisionValue or pendingCount, and type 6 later
                    // uses it for scoring.
                    if (playerNumberToMove == 2) {
                        engine.decisionValue = cursor.getInt(3);
                        engine.phase = 11;
                    } else {
                        engine.pendingCount = cursor.getInt(3);
                        engine.phase = 9;
                    }
                } else if (movesType == 6) {
                    boolean isAccepted = false;
                    // When accepted, the stake multiplies the value saved by an earlier type 5
                    // row. For example, a pendingCount of 2 at stake 2 adds 4 to scores[0]. When
                    // rejected, play returns to phase 7 or 4 without scoring.
                    int accept = cursor.getInt(3);
                    if (accept != 0) isAccepted = true;

                    if (!isAccepted) {
                        if (playerNumberToMove == 2) {
                            engine.phase = 7;
                        } else {
                            engine.phase = 4;
                        }
                    } else {
                        if (playerNumberToMove == 2) {
                            if (engine.scores[1] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[0] += engine.pendingCount * engine.currentStake;
                        } else {
                            if (engine.scores[0] == (engine.winningScore - 1)) engine.postCrawford = true;
                            engine.scores[1] += engine.decisionValue * engine.currentStake;
                        }

                        engine.openingRoll = false;
                        engine.doubleOffered = false;
                        engine.pendingCount = -1;
                        engine.currentStake = 1;
                        engine.cubeValue = 1;
                        engine.board.board.reset(true);
                        engine.phase = 1;
                    }
                }

                cursor.moveToNext();
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            // The engine keeps whatever the rows before the failure set. The history is then
            // cleared and the helper closed.
            if (cursor != null) cursor.close();
            clearMoves();
            close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order fixes the cursor indexes used by loadState: _id 0, PlayerNumberToMove
        // 1, MoveType 2, and Move0..Move8 at 3..11.
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(movesTableName).append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("PlayerNumberToMove").append(" INTEGER, ")
                .append("MoveType").append(" INTEGER, ");
        builder.append("Move0").append(" INTEGER, ")
                .append("Move1").append(" INTEGER, ");
        builder.append("Move2").append(" INTEGER, ")
                .append("Move3").append(" INTEGER, ");
        builder.append("Move4").append(" INTEGER, ")
                .append("Move5").append(" INTEGER, ");
        builder.append("Move6").append(" INTEGER, ")
                .append("Move7").append(" INTEGER, ");
        db.execSQL(builder.append("Move8").append(" INTEGER)").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all saved moves. vacuumPending is set here instead of running VACUUM
        // during the upgrade.
        db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(movesTableName).toString());
        vacuumPending = true;
        onCreate(db);
    }
}
