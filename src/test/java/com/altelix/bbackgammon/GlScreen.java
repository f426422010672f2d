/*
 * Test helpers that stand in for the GL thread's own work on a GLSurfaceView, since Robolectric
 * never calls the renderer. show runs the renderer's surface callbacks once. tap and touch turn a
 * board position into a pixel MotionEvent, hand it to a touch listener, then call sync. sync
 * blocks the test thread until the view's GL queue has drained, so any state a touch queued for
 * the renderer is in place before the next assertion.
 */
package com.altelix.bbackgammon;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives a GL screen under Robolectric, where the GLSurfaceView never calls its renderer: runs the
 * surface callbacks and sends touches at renderer coordinates (x in -1..1, y in -aspect..aspect).
 * Queued events run on the view's own GL thread, so each touch waits until they have run.
 */
public final class GlScreen
{
    /**
     * All members are static, so no instance is ever built.
     */
    private GlScreen() {}

    /**
     * Runs the three callbacks in the order a real surface would: created, then sized to the view,
     * then one frame. The GL and config arguments are null, so the renderer must not touch them.
     * Callers needing the GL thread wrap this in a queued task.
     */
    public static void show( GLSurfaceView.Renderer renderer, View view )
    {
        renderer.onSurfaceCreated( null, null );
        renderer.onSurfaceChanged( null, view.getWidth(), view.getHeight() );
        renderer.onDrawFrame( null );
    }

    /**
     * A press and a release at the same spot, each followed by sync.
     */
    public static void tap( View.OnTouchListener listener, View view, float aspect, float[] pos )
    {
        touch( listener, view, aspect, pos, MotionEvent.ACTION_DOWN );
        touch( listener, view, aspect, pos, MotionEvent.ACTION_UP );
    }

    public static void touch( View.OnTouchListener listener, View view, float aspect, float[] pos, int action )
    {
        // Maps x -1 to pixel 0 and x 1 to the full width. With pos[1] equal to aspect, py is 0
        // (top); with pos[1] equal to -aspect, py is the view height.
        float px = ( pos[ 0 ] + 1f ) / 2f * view.getWidth();
        float py = ( 1f - pos[ 1 ] / aspect ) / 2f * view.getHeight();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain( now, now, action, px, py, 0 );
        listener.onTouch( view, event );
        // The event is recycled once onTouch returns, so the listener must not keep it.
        event.recycle();
        // The cast requires the view to be a GLSurfaceView.
        sync( (GLSurfaceView) view );
    }

    /** Waits until every event queued on the GL thread so far has run. */
    public static void sync( GLSurfaceView view )
    {
        // The latch is counted down by a task queued behind everything already queued, so it opens
        // only after those tasks have run. A 10 second wait that runs out, or an interrupt, fails
        // the test with an AssertionError.
        CountDownLatch done = new CountDownLatch( 1 );
        view.queueEvent( done::countDown );
        try
        {
            if ( !done.await( 10, TimeUnit.SECONDS ) ) throw new AssertionError( "GL thread stuck" );
        }
        catch ( InterruptedException e )
        {
            throw new AssertionError( e );
        }
    }
}
