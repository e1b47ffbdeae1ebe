/*
 * Gates an action behind a reward ad: load hands the activity and ad type to RewardAdManager, and
 * the callback's onSuccess runs only when the ad reports a true result.
 */
package ads.reward.video.loader;

import android.app.Activity;
import android.content.Context;

import com.tormetra.ebrowser.ad.RewardAdManager;

/**
 * Shows a reward ad before an action and runs the action when the ad lets it through. The ad logic is
 * RewardAdManager's.
 */
public class RewardVideoAdLoader {

    public static abstract class RewardCallback {
        /** The action may go ahead. */
        public abstract void onSuccess();
    }

    /**
     * @param adType the action the ad is for (6 = download a video, 8 = save a screenshot)
     */
    public static void load(Context context, Activity activity, int adType, RewardCallback callback) {
        RewardAdManager.getInstance().loadAd(activity, adType, (result, rewardGranted) -> {
            // Only result decides here; rewardGranted plays no part, and with a null callback the
            // ad still runs with nothing after it.
            if (result && callback != null) {
                callback.onSuccess();
            }
        });
    }
}
