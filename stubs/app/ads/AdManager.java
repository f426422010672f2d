// Stand-in for the ad service, which is not rebuilt here: its ad is never ready, so the game runs
// without ads.
package app.ads;

import android.app.Activity;

public class AdManager
{
    public Ad interstitial = new Ad();

    public AdManager( Activity activity, String adUnitId )
    {
    }

    public void show( boolean afterWin )
    {
    }

    public static class Ad
    {
        public boolean isReady()
        {
            return false;
        }
    }
}
