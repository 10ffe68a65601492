package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import localization.Localizer;

/**
 * Sharing posts with other apps.
 */
public class ShareUtils {

    /**
     * Opens a web address in the browser; title names the page for browsers that show one.
     */
    public static void openUrl(Fragment fragment, String url, String title) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!StringUtils.isEmpty(title)) {
            view.putExtra(Intent.EXTRA_TITLE, title);
        }
        // Throws ActivityNotFoundException when no app can open the address.
        fragment.startActivity(view);
    }

    /**
     * Opens a link written without a scheme ("www.example.org") in the browser.
     */
    public static void openLink(Context context, String link) {
        Uri uri = Uri.parse(link);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri.getScheme() == null ? Uri.parse("http://" + link) : uri));
    }

    /**
     * Shares a post through the system's share chooser: its text and link, and its picture,
     * which execute(imageUrl) first downloads and saves to the shared pictures ("" for none).
     * The share view is disabled while the picture loads.
     */
    public static class ShareTask extends AsyncTask<String, Void, Uri> {

        /**
         * Held weakly so a closed screen can be collected during the download. The application
         * context outlives the screen.
         */
        private final WeakReference<Fragment> fragmentRef;
        private final Context context;
        private final String url;
        private final View shareView;
        private final DbRow post;

        public ShareTask(Fragment fragment, String url, View shareView, DbRow post) {
            this.fragmentRef = new WeakReference<>(fragment);
            // requireContext throws unless the fragment is attached, so construct the task only
            // while it is.
            this.context = fragment.requireContext().getApplicationContext();
            this.url = url;
            this.shareView = shareView;
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            shareView.setEnabled(false);
        }

        @Override
        protected Uri doInBackground(String... imageUrls) {
            // execute needs at least one argument. A null or empty first URL shares the text only.
            if (StringUtils.isEmpty(imageUrls[0])) {
                return null;
            }
            Bitmap picture = ImageLoader.fetch(imageUrls[0], 0, 0);
            // Cancelled after the download, so nothing is saved.
            if (picture == null || isCancelled()) {
                return null;
            }
            // Saves into the shared pictures, titled with the post's PostId. A null result falls
            // back to sharing the text only.
            String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), picture,
                    "post " + post.get("PostId"), null);
            return saved == null ? null : Uri.parse(saved);
        }

        @Override
        protected void onCancelled(Uri picture) {
            // onPostExecute does not run after a cancel, so the view is re-enabled here as well.
            shareView.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Uri picture) {
            // Enabled before the check, so the view is restored even when the screen is gone.
            shareView.setEnabled(true);
            Fragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            String text = StringUtils.unescapeHtml(post.get("PostText"));
            Intent send = new Intent(Intent.ACTION_SEND);
            // join drops empty parts, so a post with no url gives just the text, with no trailing
            // newline.
            send.putExtra(Intent.EXTRA_TEXT, StringUtils.join("\n", text, url));
            if (picture != null) {
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, picture);
                // The receiving app needs read access to the saved picture's URI.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }
            fragment.startActivity(Intent.createChooser(send, Localizer.getString("general_action_share")));
        }
    }
}
