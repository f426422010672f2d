/*
 * Keeps a game as an ordered log of event rows in one SQLite table and rebuilds GameEngine state
 * by replaying that log. saveMove appends one row per event, choosing payload columns by moveType,
 * and loadState reads every row back in one pass, updating dice, stake, cube, scores, board and
 * phase. hasMoves reports whether any row exists, and clearMoves empties the table. loadState
 * reads columns by number, so it depends on the column order built in onCreate. An exception in
 * saving or loading wipes the whole log.
 */
package app.zalnovio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import app.zalnovio.board.GameEngine;

// Class for saving state of easy game

public class EasyGameStateDatabase extends GameStateDatabase {

	/**
	 * Every query, insert and the schema use this name; it is separate from the database file name
	 * given to the superclass.
	 */
	public String tableName = "ZalnovioMovesTableEasy";

	/**
	 * Constructor for class
	 */
	
	public EasyGameStateDatabase(Context context) {
		
		super(context, "ZalnovioGameStateDatabaseEasy");
		
	}
	
	/**
	 * Check if there are any saved moves
	 */
	
	@Override
	public boolean hasMoves() {
		
		SQLiteDatabase database = getReadableDatabase();
		
		// queryNumEntries counts the rows; zero gives false, any positive count gives true.
		int numberOfRows = (int) DatabaseUtils.queryNumEntries(database, tableName);
		database.close();
		return numberOfRows != 0;
		
	}

	/**
	 * Clear all saved moves, and reset
	 */
	
	@Override
	public void clearMoves() {

		SQLiteDatabase database = getWritableDatabase();
		// Dropping and recreating empties the table in one step and VACUUM shrinks the file;
		// onCreate must follow, or later calls would find no table.
		database.execSQL("DROP TABLE IF EXISTS " + tableName );
		database.execSQL("VACUUM");
		onCreate(database);
		
	}
	
	/**
	 * Save single move to database
	 */
	
	@Override
	public void saveMove(int playerNumberToMove, int moveType, int [] move) {

		try {
			SQLiteDatabase database = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("PlayerNumberToMove", playerNumberToMove);
			values.put("MoveType", moveType);
			
			// Types 1 and 2 store two values, types 4, 5 and 6 store one, and any other type, such
			// as 3, stores only the player and type, leaving every Move column null.
			if (moveType == 1 || moveType == 2) {

				values.put("Move0", move[0]);
				values.put("Move1", move[1]);
				
			} else if (moveType == 4) {
				
				values.put("Move0", move[0]);
				
			} else if (moveType == 5 || moveType == 6) {
				
				values.put("Move0", move[0]);
				
			} else if (moveType == 7) {

				// Move0 holds the array length so loadState can size its array, and the values
				// shift up one column: {a, b, c, d} stores Move0 = 4 and Move1 to Move4 = a to d.
				values.put("Move0", move.length);
				if (move.length == 2) {
					
					values.put("Move1", move[0]);
					values.put("Move2", move[1]);
					
				} else if (move.length == 4) {
		
					values.put("Move1", move[0]);
					values.put("Move2", move[1]);
					values.put("Move3", move[2]);
					values.put("Move4", move[3]);
					
				} else if (move.length == 6) {
					
					values.put("Move1", move[0]);
					values.put("Move2", move[1]);
					values.put("Move3", move[2]);
					values.put("Move4", move[3]);
					values.put("Move5", move[4]);
					values.put("Move6", move[5]);
					
				} else if (move.length == 8) {
					
					values.put("Move1", move[0]);
					values.put("Move2", move[1]);
					values.put("Move3", move[2]);
					values.put("Move4", move[3]);
					values.put("Move5", move[4]);
					values.put("Move6", move[5]);
					values.put("Move7", move[6]);
					values.put("Move8", move[7]);
				}
				
			} 

			database.insert(tableName, null, values);
			database.close();
		
		} catch (Exception e) {
			
			// A failed save drops the whole log, so no saved game remains after an exception here.
			clearMoves();
			
		}

	}
	
	/**
	 * Load saved state into gameEngine
	 */
	
	@Override
	public void loadState(GameEngine gameEngine) {
		
		Cursor cursor = null;
		try {
			
			int winPoints;
			
			SQLiteDatabase database = getWritableDatabase();
			
			gameEngine.scores = new int [2];
			gameEngine.openingRoll = false;
			gameEngine.postCrawford = false;
			gameEngine.currentStake = 1;
			gameEngine.cubeValue = 1;
			gameEngine.dice = new int [] {-1, -1};
			
			// SELECT * returns columns in onCreate's order: 0 _id, 1 PlayerNumberToMove, 2
			// MoveType, 3 Move0, up to 11 Move8; every getInt index below relies on it.
			cursor = database.rawQuery("SELECT * FROM " + tableName, null);
			cursor.moveToFirst();
			
			// On an empty table the cursor is already after the last row, so the loop never runs
			// and the engine ends at phase 1 with the values reset above.
			gameEngine.phase = 1;
			
			while (!cursor.isAfterLast()) {
				
				int playerNumberToMove = cursor.getInt(1);
				int moveType = cursor.getInt(2);
				
				if (moveType == 1) {

					gameEngine.dice[0] = cursor.getInt(3);
					gameEngine.dice[1] = cursor.getInt(4);
					// Example: dice 5 and 3 set openingRoll and phase 5. Dice 3 and 5, or a tie,
					// give phase 8.
					if (gameEngine.dice[0] > gameEngine.dice[1]) {
						gameEngine.openingRoll = true;
						gameEngine.phase = 5;
					} else
						gameEngine.phase = 8;

				} else if (moveType == 2) {

					gameEngine.dice[0] = cursor.getInt(3);
					gameEngine.dice[1] = cursor.getInt(4);
					if (playerNumberToMove == 2) {
						gameEngine.openingRoll = true;
						gameEngine.phase = 5;
					}
					else
						gameEngine.phase = 8;

				} else if (moveType == 7) {
					
					// The length saved in Move0 sizes the array; for moveCount 4, columns 4 to 7
					// fill move[0] to move[3].
					int moveCount = cursor.getInt(3);

					int [] move = new int [moveCount];
					
					if (moveCount == 2) {
						move[0] = cursor.getInt(4);
						move[1] = cursor.getInt(5);
					} else if (moveCount == 4) {
						move[0] = cursor.getInt(4);
						move[1] = cursor.getInt(5);
						move[2] = cursor.getInt(6);
						move[3] = cursor.getInt(7);
					} else if (moveCount == 6) {
						move[0] = cursor.getInt(4);
						move[1] = cursor.getInt(5);
						move[2] = cursor.getInt(6);
						move[3] = cursor.getInt(7);
						move[4] = cursor.getInt(8);
						move[5] = cursor.getInt(9);
					} else if (moveCount == 8) {
						move[0] = cursor.getInt(4);
						move[1] = cursor.getInt(5);
						move[2] = cursor.getInt(6);
						move[3] = cursor.getInt(7);
						move[4] = cursor.getInt(8);
						move[5] = cursor.getInt(9);
						move[6] = cursor.getInt(10);
						move[7] = cursor.getInt(11);
					}
					
					if (playerNumberToMove == 2) {
						gameEngine.openingRoll = false;
						gameEngine.board.board.playOpponentMoves(move);
						gameEngine.phase = 7;
					} else {
						gameEngine.board.board.playOwnMoves(move);
						gameEngine.phase = 4;
					}
					
					// Check for game won?
					
					if (gameEngine.board.board.isGameOver()) {
							
						// The player 2 branch subtracts winPoints times currentStake from
						// scores[0], and the other branch adds it to scores[1], for example 2 at
						// stake 2 adds 4. postCrawford is tested on the score that is not being
						// updated, before the addition: with winningScore 5, a score of 4 sets it.
						winPoints = gameEngine.board.board.terminalScore();
						if (playerNumberToMove == 2) {
							if (gameEngine.scores[1] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[0] = -winPoints * gameEngine.currentStake + gameEngine.scores[0];
						} else {
							if (gameEngine.scores[0] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[1] = winPoints * gameEngine.currentStake + gameEngine.scores[1];
						}

						// Per-game fields and the board return to their start so later rows replay
						// a fresh game; scores and postCrawford carry over.
						gameEngine.openingRoll = false;
						gameEngine.doubleOffered = false;
						gameEngine.pendingCount = -1;
						gameEngine.currentStake = 1;
						gameEngine.cubeValue = 1;
						gameEngine.board.board.reset(true);
						gameEngine.phase = 1;
						
					}
				} else if (moveType == 3) {

					gameEngine.doubleOffered = true;
					if (playerNumberToMove == 2) {
						gameEngine.cubeValue = 2;
						gameEngine.phase = 12;
					} else {
						gameEngine.cubeValue = 3;
						gameEngine.phase = 10;
					}

				} else if (moveType == 4) {

					// A nonzero Move0 means accepted: the stake doubles, for example 2 becomes 4,
					// and phase goes to 7 or 4 by player. A zero value adds currentStake to
					// scores[1] for player 2, or to scores[0] otherwise, and ends the game.
					boolean acceptDouble = (cursor.getInt(3) != 0);
					if (acceptDouble) {

						if (playerNumberToMove == 2) {
							gameEngine.currentStake = 2 * gameEngine.currentStake;
							gameEngine.cubeValue = 4;
							gameEngine.phase = 7;
						} else {
							gameEngine.currentStake = 2 * gameEngine.currentStake;
							gameEngine.cubeValue = 5;
							gameEngine.phase = 4;
						}

					} else {

						// Score the game at the current stake ...
						if (playerNumberToMove == 2) {
							if (gameEngine.scores[0] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[1] = gameEngine.scores[1] + gameEngine.currentStake;
						} else {
							if (gameEngine.scores[1] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[0] = gameEngine.scores[0] + gameEngine.currentStake;
						}

						gameEngine.openingRoll = false;
						gameEngine.doubleOffered = false;
						gameEngine.pendingCount = -1;
						gameEngine.currentStake = 1;
						gameEngine.cubeValue = 1;
						gameEngine.board.board.reset(true);
						gameEngine.phase = 1;

					}

				} else if (moveType == 5) {

					if (playerNumberToMove == 2) {

						gameEngine.decisionValue = cursor.getInt(3);
						gameEngine.phase = 11;

					} else {

						gameEngine.pendingCount = cursor.getInt(3);
						gameEngine.phase = 9;

					}

				} else if (moveType == 6) {

					// Zero only sets the phase. Nonzero scores the game: player 2 adds
					// pendingCount times currentStake to scores[0], for example 3 at stake 2 adds
					// 6, and any other player adds decisionValue times currentStake to scores[1].
					boolean acceptDouble = (cursor.getInt(3) != 0);
					if (!acceptDouble) {

						if (playerNumberToMove == 2) {
							gameEngine.phase = 7;
						} else {
							gameEngine.phase = 4;
						}

					} else {
						
						// Declare player winner ...
						if (playerNumberToMove == 2) {
							if (gameEngine.scores[1] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[0] = gameEngine.scores[0] + gameEngine.pendingCount * gameEngine.currentStake;
						} else {
							if (gameEngine.scores[0] == gameEngine.winningScore - 1) 
								gameEngine.postCrawford = true;
							gameEngine.scores[1] = gameEngine.scores[1] + gameEngine.decisionValue * gameEngine.currentStake;
						}
						
						gameEngine.openingRoll = false;
						gameEngine.doubleOffered = false;
						gameEngine.pendingCount = -1;
						gameEngine.currentStake = 1;
						gameEngine.cubeValue = 1;
						gameEngine.board.board.reset(true);
						gameEngine.phase = 1;
						
					}
				}
				cursor.moveToNext();
			}
			
			cursor.close();
			database.close();
		
		} catch (Exception e) {
			
			// A replay failure discards the log and closes the helper; the engine keeps whatever
			// earlier rows had set.
			if (cursor != null) cursor.close();
			clearMoves();
			close();
			
		}
		
	}

	/**
	 * Create database table
	 */
	
	@Override
	public void onCreate(SQLiteDatabase database) {

        // Reordering or adding a column here shifts the cursor indexes loadState reads. IF NOT
        // EXISTS makes a repeat call a no-op.
        String CREATE_MOVES_TABLE = (new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append("PlayerNumberToMove").append(" INTEGER, ")
				.append("MoveType").append(" INTEGER, ")
				.append("Move0").append(" INTEGER, ")
				.append("Move1").append(" INTEGER, ")
				.append("Move2").append(" INTEGER, ")
				.append("Move3").append(" INTEGER, ")
				.append("Move4").append(" INTEGER, ")
				.append("Move5").append(" INTEGER, ")
				.append("Move6").append(" INTEGER, ")
				.append("Move7").append(" INTEGER, ")
				.append("Move8").append(" INTEGER)").toString();

		database.execSQL(CREATE_MOVES_TABLE);

	}

	/**
	 * Upgrade database table
	 */
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldversion, int newversion) {
		
		database.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ").append(tableName).toString());
		vacuumPending = true;
		onCreate(database);
		
	}


}
