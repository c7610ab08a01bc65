package com.alnolia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The README's example: does Unity's part and no more. Run with {@code mvn -B test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        // Unity's player starts its activity, and the game's scripts hand it to the plug-in.
        AlnoliaPlayerActivity activity = Robolectric.buildActivity(AlnoliaPlayerActivity.class).setup().get();
        System.out.println("formatNumber(1234567) -> " + PluginInterface.getInstance().formatNumber(1234567));

        AlnoliaImagePicker picker = new AlnoliaImagePicker();
        picker.setActivity(activity);
        picker.setListener("AvatarPicker");
        picker.SetPickerType(0);
        picker.ShowImagePicker("", "avatars");

        // The gallery app answers the chooser with the picked image.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Started: " + chooser.intent + " for " + chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        File image = new File(activity.getFilesDir(), "beach.jpg");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        System.out.println("GetImagePath() -> " + picker.GetImagePath());
        for (String message : UnityMessages.sent()) {
            System.out.println("Unity received " + message);
        }
    }
}
