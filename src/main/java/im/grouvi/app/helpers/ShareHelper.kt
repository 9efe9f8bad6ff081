/*
 * Builds ACTION_SEND intents for sharing text or message content, choosing text or a stream by the
 * kind of attachment.
 */
package im.grouvi.app.helpers

import android.content.Intent

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoAttachment

import java.io.File

object ShareHelper {

  /**
   * A null app leaves the intent open to any receiving app. A null attachment shares only the
   * text.
   */
  fun createContentMessageShareIntent(text: String? = "", attachment: Attachment?, app: String? = null): Intent {
    val share = Intent(Intent.ACTION_SEND)
    share.setType("text/plain")
    share.setPackage(app)
    // Group, user and article attachments replace this text. Media attachments keep it.
    share.putExtra(Intent.EXTRA_TEXT, text)

    when {
      // Shares an invite text built from the group name, app name and group deep link.
      attachment is GroupAttachment ->
        share.putExtra(
          Intent.EXTRA_TEXT,
          App.s(
            R.string.share_join_link,
            attachment.group.name,
            App.s(R.string.app_name),
            attachment.group.getDeeplinkUrl()
          )
        );

      attachment is MediaAttachment -> {
        val file = File(attachment.getSmartMediaPath())
        // A missing file adds no stream and leaves the type as text/plain. The same type stays for
        // media that is neither an image nor a video.
        if (file.exists()) {
          share.putExtra(Intent.EXTRA_STREAM, MediaHelper.getFileUriViaFileProvider(file))
          when (attachment) {
            is ImageAttachment -> share.setType("image/jpeg");
            is VideoAttachment -> share.setType("video/*");
          }
        }
      }
      attachment is UserAttachment -> {
        // Shares only the user's deep link, dropping any given text.
        share.putExtra(Intent.EXTRA_TEXT, attachment.getUser().getDeeplinkUrl());
      }

      attachment is ArticleAttachment -> {
        // Shares only the article url, dropping any given text.
        share.putExtra(Intent.EXTRA_TEXT, attachment.url);
      }
    }

    return share;
  }

  /**
   * Sets no package, so the chooser can offer any app that accepts plain text.
   */
  fun createSimpleTextShareIntent(text: String): Intent {
    val share = Intent(Intent.ACTION_SEND)
    share.type = "text/plain"
    share.putExtra(Intent.EXTRA_TEXT, text)
    return share
  }

}
