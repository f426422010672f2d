package app.zalnovio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.zalnovio.board.GameEngine;

// Abstract class representing game database for saving and resuming game

public abstract class GameStateDatabase extends SQLiteOpenHelper {
	
	// Set by onUpgrade: VACUUM cannot run inside the upgrade's transaction, so onOpen runs it.
	public boolean vacuumPending;
	
	/**
	 * Constructor for class
	 */
	
	public GameStateDatabase(Context context, String databaseName) {
		
		// Schema version is fixed at 1 with no cursor factory; raising the version runs the
		// subclasses' onUpgrade, which drops all saved moves.
		super(context, databaseName, null, 1);

	}
	
	/**
	 * Check if there are any saved moves
	 */
	
	public abstract boolean hasMoves();
	
	/**
	 * Clear all saved moves, and reset
	 */
	
	public abstract void clearMoves();
	
	/**
	 * Save single move to database
	 */
	
	public abstract void saveMove(int playerNumberToMove, int moveType, int [] move);

	/**
	 * Load saved state into gameEngine
	 */
	
	public abstract void loadState(GameEngine gameEngine);
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		if (vacuumPending) {
			vacuumPending = false;
			db.execSQL("VACUUM");
		}
	}
	
}
