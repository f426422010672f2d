/*
 * Tests the CPU-match settings screen (GameActivity2), the statistics screen (GameActivity) and
 * the texture rebuild on ZalnovioActivity under Robolectric. openSettings and openStatistics build
 * an activity and run GlScreen.show, so the renderer has its positions before any tap; tap passes
 * the renderer's aspect ratio. Preferences and statistics rows written before an activity opens
 * are what that screen shows.
 */
package com.altelix.bbackgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.graphics.Checker;
import app.graphics.GlColors;
import app.zalnovio.db.StatisticsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen for a match against the CPU, and the statistics screen it opens. */
@RunWith( RobolectricTestRunner.class )
public class SettingsScreenTest
{
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences( "sharedPreferences_zalnovio", Context.MODE_PRIVATE );
    }

    static GameActivity2 openSettings()
    {
        GameActivity2 activity = Robolectric.buildActivity( GameActivity2.class ).setup().get();
        GlScreen.show( activity.renderer, activity.glView );
        return activity;
    }

    static void tap( GameActivity2 a, float[] pos )
    {
        GlScreen.tap( a.touchListener, a.glView, a.renderer.aspectRatio, pos );
    }

    static GameActivity openStatistics()
    {
        GameActivity activity = Robolectric.buildActivity( GameActivity.class ).setup().get();
        GlScreen.show( activity.renderer, activity.glView );
        return activity;
    }

    @Test
    public void settingsShowStoredValuesAndArrowsKeepBounds()
    {
        // Stored level 3, length 7, cube 1 and colour 2; no direction is stored, and the renderer
        // shows 1.
        prefs().edit().putInt( "sharedPreferences_zalnovio_level", 3 ).putInt( "sharedPreferences_zalnovio_match_length", 7 )
                .putInt( "sharedPreferences_zalnovio_doubling_cube_used", 1 ).putInt( "sharedPreferences_zalnovio_color_for_pieces", 2 ).commit();
        GameActivity2 a = openSettings();
        GameActivity2.GameRenderer r = a.renderer;
        assertEquals( 3, r.difficultyLevel );
        assertEquals( 7, r.matchLength );
        assertTrue( r.doublingUsed );
        assertEquals( 2, r.pieceColor );
        assertEquals( 1, r.boardDirection );

        // 3 is the highest level, so next leaves it unchanged, and prev then gives 2, named
        // "Medium".
        tap( a, r.levelNextPos );
        assertEquals( 3, r.difficultyLevel );
        tap( a, r.levelPrevPos );
        assertEquals( 2, r.difficultyLevel );
        assertEquals( "Medium", GameActivity2.difficultyName( r.difficultyLevel ) );
        // 7 is already the longest match, so the increase is ignored.
        tap( a, r.matchIncPos );
        assertEquals( 7, r.matchLength );
        tap( a, r.doublingTogglePos );
        assertFalse( r.doublingUsed );
        tap( a, r.doublingTogglePos );
        assertTrue( r.doublingUsed );
        // Six decrements take 7 down to 1, and the seventh shows 1 is the lower bound.
        for ( int i = 0; i < 7; i++ ) tap( a, r.matchDecPos );
        assertEquals( 1, r.matchLength );
        // A one-point match switches the cube off, and the toggle no longer changes it.
        assertFalse( r.doublingUsed );
        tap( a, r.doublingTogglePos );
        assertFalse( r.doublingUsed );
        // Left from colour 2 gives 1, and next from direction 1 gives 2.
        tap( a, r.colorToggleLeftPos );
        assertEquals( 1, r.pieceColor );
        tap( a, r.directionNextPos );
        assertEquals( 2, r.boardDirection );
    }

    @Test
    public void aNewGlContextBuildsTheTexturesAgain()
    {
        // onSurfaceCreated runs again when the GL context was lost, and the old textures with it.
        GameActivity2 settings = openSettings();
        Checker board = settings.renderer.boardTexture;
        GlScreen.show( settings.renderer, settings.glView );
        // A second show replaces each screen's texture object, so no texture from the lost context
        // is kept.
        assertNotSame( board, settings.renderer.boardTexture );
        GameActivity statistics = openStatistics();
        Checker reset = statistics.renderer.resetButtonTexture;
        GlScreen.show( statistics.renderer, statistics.glView );
        assertNotSame( reset, statistics.renderer.resetButtonTexture );
        ZalnovioActivity host = Robolectric.buildActivity( ZalnovioActivity.class ).setup().get();
        GlScreen.show( host.renderer, host.glView );
        Checker start = host.renderer.startButtonTexture;
        GlScreen.show( host.renderer, host.glView );
        assertNotSame( start, host.renderer.startButtonTexture );
    }

    @Test
    public void startSavesSettingsAndOpensTheMatch()
    {
        GameActivity2 a = openSettings();
        tap( a, a.renderer.levelNextPos );
        tap( a, a.renderer.matchIncPos );
        tap( a, a.renderer.doublingTogglePos );
        // From the default direction 1 seen above, prev gives 2.
        tap( a, a.renderer.directionPrevPos );
        tap( a, a.renderer.startButtonPos );

        // Start writes the chosen values to preferences and also hands them to MatchActivity as
        // intent extras. The cube is stored as the int 1 but passed as a boolean.
        SharedPreferences p = prefs();
        assertEquals( 2, p.getInt( "sharedPreferences_zalnovio_level", 0 ) );
        assertEquals( 2, p.getInt( "sharedPreferences_zalnovio_match_length", 0 ) );
        assertEquals( 1, p.getInt( "sharedPreferences_zalnovio_doubling_cube_used", 0 ) );
        assertEquals( 2, p.getInt( "sharedPreferences_zalnovio_board_direction", 0 ) );
        Intent intent = shadowOf( a ).getNextStartedActivity();
        assertEquals( MatchActivity.class.getName(), intent.getComponent().getClassName() );
        assertEquals( 2, intent.getIntExtra( "difficulty_level", 0 ) );
        assertEquals( 2, intent.getIntExtra( "match_length", 0 ) );
        assertTrue( intent.getBooleanExtra( "doubling_cube_used", false ) );
        assertEquals( 1, intent.getIntExtra( "color_for_pieces", 0 ) );
        assertEquals( 2, intent.getIntExtra( "board_direction", 0 ) );
        // Start also finishes the settings screen.
        assertTrue( a.isFinishing() );
    }

    @Test
    public void statisticsShowRecordedGamesAndGreyResetWithoutGames()
    {
        GameActivity2 a = openSettings();
        tap( a, a.renderer.statsButtonPos );
        assertEquals( GameActivity.class.getName(), shadowOf( a ).getNextStartedActivity().getComponent().getClassName() );
        // With no games recorded, the reset button is drawn with the disabled tint.
        assertSame( GlColors.DISABLED, openStatistics().renderer.tint );

        StatisticsDatabase db = new StatisticsDatabase( RuntimeEnvironment.getApplication() );
        // Results 1 and 2 count as a win and a loss in the rows checked below.
        db.recordResult( 1, 1 );
        db.recordResult( 1, 2 );
        db.recordResult( 1, 1 );
        db.recordResult( 3, 2 );
        GameActivity.BoardRenderer r = openStatistics().renderer;
        // Rows are levels: wins, losses, games, rate.
        assertEquals( 2, r.wins[ 0 ] );
        assertEquals( 1, r.wins[ 1 ] );
        assertEquals( 3, r.wins[ 2 ] );
        // Level 1 has 2 wins in 3 games; 2 / 3 = 66.7 is shown as 67, so the rate is rounded
        // rather than truncated.
        assertEquals( 67, r.wins[ 3 ] );
        // Level 3 has one game, a loss, so its rate is 0.
        assertEquals( 1, r.games[ 1 ] );
        assertEquals( 0, r.games[ 3 ] );
        assertSame( GlColors.WHITE, r.tint );
    }

    @Test
    public void resetZeroesTheStatisticsAndGreysTheButton()
    {
        new StatisticsDatabase( RuntimeEnvironment.getApplication() ).recordResult( 2, 1 );
        GameActivity a = openStatistics();
        GlScreen.tap( a.touchHandler, a.glView, a.renderer.aspectRatio, a.renderer.resetButtonPos );
        // The reset finishes through the main looper and the GL thread, so both are drained before
        // checking.
        shadowOf( Looper.getMainLooper() ).idle();
        GlScreen.sync( a.glView );

        SQLiteDatabase db = a.dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery( "SELECT SUM(NumberOfGames), SUM(NumberOfWins), SUM(NumberOfLosses) FROM " + a.dbHelper.statisticsTableName, null );
        c.moveToFirst();
        // After the reset, all three sums over every row are 0.
        assertEquals( 0, c.getInt( 0 ) + c.getInt( 1 ) + c.getInt( 2 ) );
        c.close();
        assertEquals( 0, a.renderer.losses[ 0 ] );
        assertEquals( 0, a.renderer.losses[ 2 ] );
        assertSame( GlColors.DISABLED, a.renderer.tint );
        // The statistics screen is resumed after the reset.
        assertTrue( a.resumed );
        // Touches are ignored now that nothing is recorded.
        GlScreen.tap( a.touchHandler, a.glView, a.renderer.aspectRatio, a.renderer.resetButtonPos );
        assertSame( GlColors.DISABLED, a.renderer.tint );
    }
}
