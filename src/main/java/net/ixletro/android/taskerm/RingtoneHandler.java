package net.ixletro.android.taskerm;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.lang.ref.WeakReference;

/**
 * Plays a sound once on its own player: data "uri" the sound, "stream" the audio stream. The
 * player is released when the sound ends or fails.
 */
public class RingtoneHandler extends Handler {

    private final WeakReference<ExecuteService> serviceRef;

    public RingtoneHandler(ExecuteService service) {
        super();
        serviceRef = new WeakReference<>(service);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void handleMessage(Message msg) {
        ExecuteService service = serviceRef.get();
        Bundle b = msg.getData();
        String uri = b.getString("uri");
        if (service == null || uri == null) {
            Log.w("E", "rtone: no service or uri");
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.setOnErrorListener((player, what, extra) -> {
            Log.w("E", "rtone: media player error: " + what + "," + extra);
            // false makes the player call the completion listener, which releases it
            return false;
        });
        try {
            mp.setLooping(false);
            mp.setAudioStreamType(b.getInt("stream"));
            mp.setDataSource(service, Uri.parse(uri));
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            Log.e("E", "rtone: " + uri, e);
            mp.release();
        }
    }
}
