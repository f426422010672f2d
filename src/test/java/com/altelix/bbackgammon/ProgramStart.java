/*
 * Builds GameActivity2 or ConnectActivity under Robolectric and prints a plain-text picture of
 * what each screen holds. start runs the renderer's surface callbacks through GlScreen.show before
 * reading its fields, and the printed values come from the stored settings.
 */
package com.altelix.bbackgammon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on this machine (README): launches the launcher activity under Robolectric,
 * runs the renderer's surface callbacks, since no GPU draws here, and prints what the screen holds.
 * Not a test: surefire runs it only when named with -Dtest=ProgramStart; connect starts the second
 * entry, the connection screen of a match between two devices (-Dtest=ProgramStart#connect).
 */
@RunWith( RobolectricTestRunner.class )
public class ProgramStart
{
    @Test
    public void start()
    {
        GameActivity2 activity = Robolectric.buildActivity( GameActivity2.class ).setup().get();
        GlScreen.show( activity.renderer, activity.glView );
        GameActivity2.GameRenderer r = activity.renderer;
        // layoutDone shows whether the surface callbacks built the textures.
        System.out.println( "Game Settings (" + r.screenWidth + " x " + r.screenHeight + " px, textures " + ( r.layoutDone ? "built" : "missing" ) + ")" );
        System.out.println( "  Level:          < " + GameActivity2.difficultyName( r.difficultyLevel ) + " >" );
        System.out.println( "  Match Up To:    < " + r.matchLength + " >" );
        // The greyed note appears only when matchLength is 1 or less.
        System.out.println( "  Doubling Used:  [" + ( r.doublingUsed ? "x" : " " ) + "]" + ( r.matchLength > 1 ? "" : " (greyed: 1-point match)" ) );
        System.out.println( "  Your Color:     < " + ( r.pieceColor == 1 ? "white" : "black" ) + " >" );
        System.out.println( "  Direction:      < " + ( r.boardDirection == 1 ? "normal" : "mirrored" ) + " >" );
        System.out.println( "  [Start]  [Statistics]" );
    }

    @Test
    public void connect()
    {
        ConnectActivity a = Robolectric.buildActivity( ConnectActivity.class ).setup().get();
        // Reports whether the Bluetooth adapter reached through the screen's location controller
        // is enabled.
        System.out.println( "Two devices (Bluetooth " + ( a.screen.locationController.bluetoothAdapter.isEnabled() ? "on" : "off" ) + ")" );
        System.out.println( "  Your name: [" + a.nameEditText.getText() + "]" );
        System.out.println( "  [Host]  [Search]" );
        System.out.println( "  Devices found: " + a.screen.devices.size() );
    }
}
