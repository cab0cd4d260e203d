/*
 * Builds a playback notification from a media session's current metadata. Tapping it opens
 * ReaderActivity_ as a launcher entry and dismissing it sends a stop. Its title, subtitle and
 * artwork come from the metadata description when there is one.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valnomex.whitelabel.reader.ReaderActivity_;

public class PlaybackNotificationBuilder {

    public static NotificationCompat.Builder buildNotification(Context context, MediaSessionCompat mediaSession) {

        MediaControllerCompat controller = mediaSession.getController();
        // Metadata is null until the session has been given some; that case is handled below.
        MediaMetadataCompat mediaMetadata = controller.getMetadata();

        Intent intent = new Intent(context, ReaderActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and no flags, so each call yields the same PendingIntent for this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Dismissing the notification sends a stop action to the media session.
        builder.setContentIntent(pendingIntent)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setAutoCancel(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        MediaDescriptionCompat description = (mediaMetadata == null) ? null : mediaMetadata.getDescription();

        if (description != null) {
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        }
        // Returned unbuilt so that the caller can add a small icon, actions or a style before
        // build().
        return builder;
    }
}
