/*
 * A dialog that previews an image in a ZoomImageView and lets the user save it to external
 * storage. setBitmap and setImageUrl should be called before show(): show() displays the preset
 * bitmap at once with a progress bar, then loads imageUrl through the shared ImageLoader. When
 * loading completes, the loaded bitmap replaces the field, the progress bar hides, a tap dismisses
 * the dialog and a long press offers a save menu that calls saveImage. If the load fails or is
 * cancelled, the progress bar stays visible and no click handlers are set.
 */
package com.elvavia.livechat.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvavia.livechat.activity.chats.ZoomImageView;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePreviewDialog extends Dialog {
	private ZoomImageView zoomImageView;
	private String imageUrl;
	private Bitmap bitmap;
	private AlertDialog saveDialog;
	private View progressBar;

	public ImagePreviewDialog(Context context) {
		super(context, R.style.imageViewDialog);
		initView();
	}

	private void initView() {
		setCanceledOnTouchOutside(true);
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.image_details, null);
		addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		zoomImageView = (ZoomImageView) contentView.findViewById(R.id.zoom_image_view);
		progressBar = contentView.findViewById(R.id.progressbar);
		setContentView(contentView);
	}

	/**
	 * Returns false when the file could not be written.
	 */
	public boolean saveImage() {
		// mkdir creates only this one level, and its result is not checked. If the folder cannot
		// be made, the FileOutputStream below throws FileNotFoundException and the method returns
		// false.
		File dir = new File(Environment.getExternalStorageDirectory(), "Comm100");
		if (!dir.exists()){
			dir.mkdir();
		}
		
		// The same timestamp names the file and sets its modified time. For example, a time of
		// 1700 gives "1700.jpg".
		long time = System.currentTimeMillis();
		String filename = time +".jpg";
		File imageFile = new File(dir, filename);
		
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(imageFile);
			// Quality 100 is the highest JPEG quality. The file receives whatever the bitmap field
			// holds at this moment.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
			fo.flush();
			fo.close();
			imageFile.setLastModified(time);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// A failed MediaStore insert is only logged. The method still returns true because the
		// file itself was written.
		try {
			MediaStore.Images.Media.insertImage(getContext().getContentResolver(), imageFile.getAbsolutePath(), filename, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Asks the media scanner to index the new file by its path so gallery apps can find it.
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+imageFile.getAbsolutePath())));
		return true;
    }

	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public void show() {
		super.show();

			// Shows the bitmap given to setBitmap at once, as a placeholder while the full image
			// loads.
			zoomImageView.setImageBitmap(bitmap);
			progressBar.setVisibility(View.VISIBLE);
	        // The loaded image is cached on disk but not in memory.
	        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();
	        ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String s, View view) {

	            }

	            @Override
	            public void onLoadingFailed(String s, View view, FailReason failReason) {

	            }

	            @Override
	            public void onLoadingComplete(String s, View view, Bitmap bitmap1) {
	                // Replacing the field means saveImage writes the fully loaded image rather
	                // than the placeholder.
	                bitmap = bitmap1;
					zoomImageView.setImageBitmap(bitmap);
					progressBar.setVisibility(View.GONE);
					zoomImageView.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        dismiss();
	                    }
	                });
					
					zoomImageView.setLongClickable(true);
					zoomImageView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// The menu opens only when zoomImageView.isLongPress() returns true.
							// The long click is consumed either way.
							if (zoomImageView.isLongPress()){
							    // The menu is built once on first use and reused after that.
							    if (saveDialog==null){
							        CharSequence[] items = {
                                            getContext().getText(R.string.menu_save_to_album),
                                            getContext().getText(R.string.menu_cancel)
                                    };
							        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							        saveDialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Item 0 is the save entry. The toast appears only if
                                            // saveImage returns true, and choosing cancel does
                                            // nothing beyond closing the list.
                                            if (which==0 && saveImage()){
                                                Toast.makeText(getContext(), getContext().getText(R.string.image_saved), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }).create();
                                }
                                // Prevents a repeated long press from reopening a menu that is
                                // already shown.
                                if (!saveDialog.isShowing()){
							        saveDialog.show();
                                }
							}
							return true;
						}
					});
	            }

	            @Override
	            public void onLoadingCancelled(String s, View view) {

	            }
	        });
	}
}
