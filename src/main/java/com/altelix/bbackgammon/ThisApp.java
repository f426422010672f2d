/*
 * Holds the state that must outlive any single screen: the latest screen size in pixels and the
 * open Bluetooth links. A lifecycle callback registered in onCreate measures the display each time
 * an activity is created, so a renderer built inside that activity's onCreate reads the size for
 * its own orientation. The connection fields are written by the screens that set up the two-device
 * game, and the game screens read them.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.BluetoothConnection;

/**
 * The application. The renderers read the screen size from here when they are built, so it is
 * taken again for each activity, in that activity's orientation, as the activity is created.
 */
public class ThisApp extends Application
{
    // {width, height} in pixels.
    public int[] screenSize = new int[2];
    // The open link to the other device: the guest's, and the host's list (one peer).
    public BluetoothConnection connection;
    /**
     * A host keeps its peer links in this list, while a guest uses the single connection field.
     */
    public List<BluetoothConnection> connections = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks( new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated( Activity activity, Bundle savedInstanceState )
            {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // A fresh array replaces the old one instead of being written into, so a renderer
                // that kept the earlier array still sees the earlier size.
                screenSize = new int[]{ metrics.widthPixels, metrics.heightPixels };
            }

            // Only creation needs the size, so the other lifecycle callbacks are left empty.
            @Override public void onActivityStarted( Activity activity ) {}
            @Override public void onActivityResumed( Activity activity ) {}
            @Override public void onActivityPaused( Activity activity ) {}
            @Override public void onActivityStopped( Activity activity ) {}
            @Override public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {}
            @Override public void onActivityDestroyed( Activity activity ) {}
        } );
    }
}
