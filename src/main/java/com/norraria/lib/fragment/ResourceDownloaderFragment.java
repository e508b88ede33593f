/*
 * Shows one stored resource, looked up by id: it downloads the file if needed and then previews
 * it. onCreate resolves the id through DataEngine, and onResume or setThisResource call
 * loadResource. If the local copy is usable, loadResource previews it; otherwise it asks the API
 * client to download it. The client calls back with progress, then downloadedFile or
 * failedToDownloadFile. Music is never downloaded here but goes straight to a preview with a play
 * button. The preview depends on the file type: a scaled photo with its dimensions, a play button
 * for music, the full text of a .txt file, or else a large type icon. The decoded photo bitmap is
 * held in one field and recycled in onPause and onDetach.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.MusicPlayerActivity;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ResourceDownloaderFragment extends WebAPIFragment implements View.OnClickListener {

    private static final String ARG_RESOURCE_ID = "res-id";
    private static final String SAVE_STATE_RESOURCE_ID = "res-id";
    /**
     * Scaled decode of the previewed photo, owned by this fragment. While it is non-null
     * previewFile reuses it instead of decoding again; onPause and onDetach recycle it and clear
     * it.
     */
    private Bitmap mDecodedBitmap;

    private TypedTextView currentFileTextView;
    private TypedTextView statusTextView;
    private ProgressBar progressBar;
    private ImageView fileIconIV;
    private ProgressBar musicProgress;
    private ResourceObject thisResource;
    /**
     * Set while a download started by loadResource is running, so that repeated calls from
     * onResume, setThisResource or retry do not start another; both download callbacks clear it.
     */
    private boolean loadingResource;
    private Button mRetryButton;

    /**
     * The id goes into the arguments rather than a field, so a fragment recreated by the system
     * can look the resource up again in onCreate.
     */
    public static ResourceDownloaderFragment newInstance(String resourceID) {
        ResourceDownloaderFragment fragment = new ResourceDownloaderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RESOURCE_ID, resourceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String resourceID = getArguments().getString(ARG_RESOURCE_ID);
            // A resource already set through setThisResource before onCreate is kept, not replaced
            // by the argument lookup.
            if (thisResource == null && resourceID != null) {
                thisResource = DataEngine.getEngine().resourceForID(resourceID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_resource_downloader, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_download_progress);
        // The bar works in percent, which matches the 0 to 100 value worked out in
        // receivedDownloadProgressForFile.
        progressBar.setMax(100);
        musicProgress = (ProgressBar) v.findViewById(R.id.progress_music_loading);
        currentFileTextView = (TypedTextView) v.findViewById(R.id.tv_download_resource_name);
        statusTextView = (TypedTextView) v.findViewById(R.id.tv_download_status);
        fileIconIV = (ImageView) v.findViewById(R.id.iv_file_icon_large);
        mRetryButton = (Button) v.findViewById(R.id.btn_download_retry_download);
        mRetryButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadResource runs on every resume; since onPause recycles the decoded bitmap, a photo
        // preview is decoded again here.
        loadResource();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The view may already be gone at detach, so the preview bitmap is released only when it
        // still exists.
        if (getView() != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.iv_download_preview);

            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                bitmap.recycle();
            }

            imageView.setImageBitmap(null);
        }

        if (mDecodedBitmap != null) {
            mDecodedBitmap.recycle();
            mDecodedBitmap = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (thisResource != null) {
            outState.putString(SAVE_STATE_RESOURCE_ID, thisResource.getResourceID());
        }
    }

    public ResourceObject getThisResource() {
        return thisResource;
    }

    public void setThisResource(ResourceObject thisResource) {
        // Loading starts at once; if the fragment is not attached yet, loadResource does nothing
        // and the load happens on the next onResume.
        this.thisResource = thisResource;
        loadResource();
    }

    private void loadResource() {
        if (getActivity() != null && thisResource != null) {
            File file = new File(thisResource.localPath());

            // A resource that needs no download is previewed from its local path at once.
            if (!thisResource.needsDownload()) {
                previewFile(file);
            } else if (!loadingResource) {
                loadingResource = true;

                if (currentFileTextView != null) {
                    currentFileTextView.setText(thisResource.readableName());
                }
                if (statusTextView != null) {
                    statusTextView.setText(R.string.connecting_);
                }
                if (fileIconIV != null) {
                    fileIconIV.setImageResource(Utils.getLargeIconForViewableFile(thisResource));
                }
                // Music is streamed, so it is not downloaded up front
                if (thisResource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                    getApiClient().getResource(getThisResource());
                } else {
                    previewFile(file);
                }
            }
        } else if (thisResource == null) {
            if (statusTextView != null) {
                statusTextView.setText(R.string.error);
            }
        }
    }

    @Override
    public void receivedDownloadProgressForFile(String path, float downloadProgress) {
        // This is called for every download, so anything whose path is not this resource's local
        // path is ignored, as is every download while thisResource is null.
        if (thisResource != null && thisResource.localPath().equals(path)) {
            if (statusTextView != null) {
                statusTextView.setText(R.string.downloading_);
            }


            // The progress fraction becomes a whole percent by truncation: 0.37 gives 37 and 0.999
            // gives 99.
            int prog = (int) (downloadProgress * 100f);

            if (progressBar != null) {
                progressBar.setProgress(prog);
            }
        }
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {
    }

    @Override
    public void removedShare(boolean success, ShareObject share) {
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    /**
     * Music is previewed even if no local file exists because it is played by streaming; any other
     * type whose file is missing leaves the layout as it was.
     */
    private void previewFile(File file) {
        if (file.exists() || thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
            getView().findViewById(R.id.ll_download_container).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_download_preview).setVisibility(View.VISIBLE);

            TypedTextView filename = (TypedTextView) getView().findViewById(R.id.tv_download_prev_field_filename);
            TypedTextView field1Title = (TypedTextView) getView().findViewById(R.id.tv_download_prev_field_one_title);
            TypedTextView field1Value = (TypedTextView) getView().findViewById(R.id.tv_download_prev_field_one_value);
            TypedTextView field2Title = (TypedTextView) getView().findViewById(R.id.tv_download_prev_field_two_title);
            TypedTextView field2Value = (TypedTextView) getView().findViewById(R.id.tv_download_prev_field_two_value);
            ImageView iv = (ImageView) getView().findViewById(R.id.iv_download_preview);
            ImageButton playButton = (ImageButton) getView().findViewById(R.id.btn_preview_music_play);

            filename.setText(thisResource.readableName());
            field1Title.setText(R.string.size);
            // The size is shown as the raw byte count followed by the bytes string, with no unit
            // scaling.
            field1Value.setText(thisResource.getFileSize() + getString(R.string._bytes));

            if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
                int imageWidth = 0;
                int imageHeight = 0;

                // The file's own size is read first; the preview is decoded at about screen size.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and
                // allocates no pixels, so the full size is known before any real decode.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size is chosen against the screen size in pixels, which keeps the
                // decoded bitmap at about display resolution.
                options.inSampleSize = calculateInSampleSize(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

                if (mDecodedBitmap == null) {
                    // read and decode image, retrying once after a GC on OOM
                    try {
                        // If the decode fails, decodeFile returns null and the image view is
                        // simply cleared.
                        mDecodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    } catch (OutOfMemoryError outOfMemory) {
                        outOfMemory.printStackTrace();
                        System.gc();
                        try {
                            // The second attempt runs after a requested garbage collection; if it
                            // also runs out of memory, mDecodedBitmap stays null.
                            mDecodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        } catch (OutOfMemoryError retryError) {
                            retryError.printStackTrace();
                        }
                    }
                }
                iv.setImageBitmap(mDecodedBitmap);
                if (mDecodedBitmap != null) {
                    // The dimensions shown are those of the file as read in the bounds pass, not
                    // of the downsampled bitmap, and they appear only when a bitmap was decoded.
                    imageWidth = bounds.outWidth;
                    imageHeight = bounds.outHeight;
                }

                if (imageHeight > 0 && imageWidth > 0) {
                    field2Title.setText("Dimensions");
                    field2Value.setText("" + imageWidth + " x " + imageHeight);
                }
            } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMusicPlay();
                    }
                });
            } else if (thisResource.extension() != null && thisResource.extension().equalsIgnoreCase("txt")) {
                iv.setVisibility(View.GONE);
                View sv = getView().findViewById(R.id.sv_text_preview);
                sv.setVisibility(View.VISIBLE);
                // The whole file is read into memory line by line; each line ends with a newline,
                // so a final newline is added even if the file had none.
                FileInputStream fis = null;
                BufferedReader reader = null;
                try {
                    fis = new FileInputStream(file);

                    reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append('\n');
                    }

                    String fileString = sb.toString();

                    TypedTextView tv = (TypedTextView) getView().findViewById(R.id.tv_text_preview);
                    tv.setText(fileString);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            // Closing the reader also closes the InputStreamReader and
                            // FileInputStream it wraps, so fis needs no separate close.
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {

                // Other types get the same large type icon that the download screen shows.
                iv.setImageResource(Utils.getLargeIconForViewableFile(thisResource));
            }
        }
    }

    private void handleMusicPlay() {
        // Playback starts through PlaybackService first, then the player activity opens with a
        // slide-up animation.
        PlaybackService.playTrack(new PlayItem(thisResource, null), getActivity());
        ActivityOptionsCompat opt = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_up_in, R.anim.dummy);
        ActivityCompat.startActivity(getActivity(), new Intent(getActivity(), MusicPlayerActivity.class), opt.toBundle());
    }

    /**
     * Picks a power-free integer downsampling factor from the image's bounds and a target size,
     * and returns 1 when the image fits. Example: a 4000 by 3000 photo on a 1080 by 1920 screen
     * exceeds the height, is wider than tall, and gets round(3000/1920)=round(1.56)=2. For a wide,
     * short image the ratio can round to 0, which BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                // The ratio uses the image's shorter side against the requested size on that same
                // axis.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview bitmap is released as soon as the fragment pauses, and the image view is
        // cleared so it no longer draws the recycled bitmap.
        if (mDecodedBitmap != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.iv_download_preview);

            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                bitmap.recycle();
            }
            imageView.setImageBitmap(null);
            mDecodedBitmap.recycle();
            mDecodedBitmap = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void downloadedFile(RemoteResource resource) {
        // The flag is cleared first so that a reload or retry can start a new download.
        loadingResource = false;

        if (statusTextView != null) {
            statusTextView.setText(R.string.downloaded);
        }

        // The preview path comes from the resource passed to this callback.
        File file = new File(resource.localPath());
        previewFile(file);
    }

    @Override
    public void failedToDownloadFile(RemoteResource resource) {
        loadingResource = false;

        if (statusTextView != null) {
            statusTextView.setText(R.string.download_error_please_try_again_later);
            // The retry button appears only when the status view exists, because both belong to
            // the same inflated layout.
            mRetryButton.setVisibility(View.VISIBLE);
        }

        if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
            Toast.makeText(getActivity(), R.string.there_was_an_error_with_the_request_please_try_again_, Toast.LENGTH_LONG).show();
        }
        // The music loading spinner is hidden whatever the file type.
        musicProgress.setVisibility(View.GONE);
    }

    /**
     * The retry button clears its own visibility and runs loadResource again. Any other view that
     * sends clicks here opens the local file with ACTION_VIEW, but only once it no longer needs a
     * download.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download_retry_download) {
            mRetryButton.setVisibility(View.GONE);
            loadResource();
        } else {

            if (getActivity() != null && thisResource != null) {
                File file = new File(thisResource.localPath());
                if (!thisResource.needsDownload()) {
                    ALog.out();
                    Intent intent = new Intent();

                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    // A MIME type found from the extension takes precedence; an extension with no
                    // known type sends the file URI with no type, and the fallbacks by file type
                    // apply only when there is no extension.
                    if (thisResource.extension() != null) {
                        MimeTypeMap mimes = MimeTypeMap.getSingleton();
                        String mimeType = mimes.getMimeTypeFromExtension(thisResource.extension());

                        if (mimeType != null) {
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                        } else {
                            intent.setData(Uri.fromFile(file));
                        }
                    } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
                        intent.setDataAndType(Uri.fromFile(file), "image/*");
                    } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeDocument) {
                        if ("txt".equalsIgnoreCase(thisResource.extension())) {

                            intent.setDataAndType(Uri.fromFile(file), "text/plain");
                        } else if ("rtf".equalsIgnoreCase(thisResource.extension())) {

                            intent.setDataAndType(Uri.fromFile(file), "text/rtf");
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "application/*");
                        }
                    } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) {
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                    } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                    } else if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeArchive) {
                        intent.setDataAndType(Uri.fromFile(file), "application/*");
                    }

                    startActivity(intent);
                }
            }
        }
        ALog.out();
    }
}
