/*
 * Clears the statistics in two stages. First it writes zeros to the database on the calling
 * thread. Then it queues work on the GL thread that frees the twelve number textures, zeroes the
 * renderer's counts and draws the textures again. The database is cleared first, so the renderer's
 * zeros match what is stored.
 */
package app.zalnovio.core;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.altelix.bbackgammon.GameActivity;

import java.util.Arrays;

import app.graphics.GlColors;

/**
 * Posted on the main thread by the statistics screen's Reset button: zeroes the three level rows,
 * then rebuilds the numbers on the GL thread and greys the button, as no game is left recorded.
 */
public class ResetAction implements Runnable {
    public GameActivity activity;

    public ResetAction(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        values.put("NumberOfGames", 0);
        values.put("NumberOfWins", 0);
        values.put("NumberOfLosses", 0);
        SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
        // A null where-clause updates every row of the statistics table, which means all levels at
        // once.
        db.update(activity.dbHelper.statisticsTableName, values, null, null);
        db.close();

        // The renderer is read once here and held final for the GL-thread runnable.
        final GameActivity.BoardRenderer renderer = activity.renderer;
        // Texture work must run on the GL thread, so it is queued to the GL view rather than done
        // here.
        activity.glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Each old texture is freed before createStatTextures makes new ones, so the
                // replaced textures are not left allocated.
                renderer.freeTexture(renderer.easyWinsTexture);
                renderer.freeTexture(renderer.mediumWinsTexture);
                renderer.freeTexture(renderer.hardWinsTexture);
                renderer.freeTexture(renderer.easyRateTexture);
                renderer.freeTexture(renderer.easyLossesTexture);
                renderer.freeTexture(renderer.mediumLossesTexture);
                renderer.freeTexture(renderer.hardLossesTexture);
                renderer.freeTexture(renderer.lossRateTexture);
                renderer.freeTexture(renderer.easyGamesTexture);
                renderer.freeTexture(renderer.mediumGamesTexture);
                renderer.freeTexture(renderer.hardGamesTexture);
                renderer.freeTexture(renderer.hardRateTexture);
                // The counts are zeroed before the rebuild because createStatTextures draws from
                // these arrays.
                Arrays.fill(renderer.wins, 0);
                Arrays.fill(renderer.losses, 0);
                Arrays.fill(renderer.games, 0);
                renderer.createStatTextures();
                renderer.tint = GlColors.DISABLED;
                activity.resumed = true;
            }
        });
    }
}
