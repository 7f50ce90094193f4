/*
 * Shows a grid of six attachment actions for the chat screen and sends each tap to a camera,
 * gallery, file, audio or location activity. onCreateView builds the GridItem list in a fixed
 * order, and the click listener's switch depends on that order: positions 0 to 5 are camera,
 * video, gallery, file, audio and location. The static
 * CallingFragmentActivity.chatScreenButtonsState flag gives camera and video their disable
 * drawable and also makes taps on them do nothing. Video paths are blocked while ImageCompressor
 * reports a compression in progress. Capture and location results return to the host activity's
 * onActivityResult under AppConstants request codes.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.CustomGridViewAdapter;
import com.zalrebex.vauxtalk.model.GridItem;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.video.ImageCompressor;

import java.util.ArrayList;

public class FileTransferFragment extends ZangiBaseFragment {

    private static final String TAG = FileTransferFragment.class.getSimpleName();
    CustomGridViewAdapter gridAdapter;
    GridView gridView;
    /**
     * Backs the grid adapter. It is cleared and refilled on each onCreateView, so a recreated view
     * does not append a second set of six items.
     */
    ArrayList<GridItem> buttonItems = new ArrayList<GridItem>();

    /**
     * Sets the jid to the simple class name and records the screen type when the fragment is
     * constructed, before any view exists.
     */
    public FileTransferFragment() {
        setJid(TAG);
        this.setCurrentScreen(ScreenType.FILE_TANS_FRAGMENT);
    }

    /**
     * Offers a two-entry list. Choice 0 opens photo folders. Choice 1 opens video folders, unless
     * a compression is running, in which case a toast is shown instead.
     */
    private void showGalleryDialog() {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.open_galery);
        builder.setItems(new CharSequence[]{ZangiApplication.getContext().getString(R.string.photo_galery), ZangiApplication.getContext().getString(R.string.vieo_galery)}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == 0) {
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    // The gallery mode is written through getActivityArgs2(), not into the
                    // intent's extras.
                    getActivityArgs2()
                            .putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.GALLERY_FOLDERS);
                    getActivity().startActivity(intent);
                }
                if (arg1 == 1) {
                    if (!ImageCompressor.getInstance().isCompressing()) {
                        Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                        getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.VIDEO_FOLDERS);
                        getActivity().startActivity(intent);
                    } else {
                        showToast(R.string.is_on_another_process);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the list without starting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Opens TakePhotoActivity with capture_from_camera set to video, and passes the standard
     * MediaStore video-quality extra as 0, the low-quality setting.
     */
    private void startVideoCapture() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "video");
        // Together these flags keep the capture screen out of the recent-tasks list.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("android.intent.extra.videoQuality", 0);
        // Started from the activity rather than the fragment, so the activity's onActivityResult
        // gets the result under callNotificationId. Photo capture uses the same code.
        getActivity().startActivityForResult(intent, AppConstants.callNotificationId);
    }

    private void startPhotoCapture() {
        Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
        intent.putExtra("capture_from_camera", "photo");
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(intent, AppConstants.callNotificationId);
    }

    /**
     * Reads the legacy allowed-providers setting, which is a comma-separated list of provider
     * names, before opening the map picker.
     */
    private void openLocationPicker() {
    	String provider =  Settings.Secure.getString(getActivity().getContentResolver(),
				  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    		
    	// A null setting skips the prompt and goes straight to the picker. Only a non-null list
    	// without gps shows the dialog: for example, "network" prompts, while "gps,network" does
    	// not.
    	if (provider != null && !provider.contains("gps")) {
    		AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
			builder.setTitle(R.string.GPS_title);
			builder.setMessage(R.string.GPS_text);
			builder.setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        // Only the settings screen is opened. After coming back, the user has to tap
			        // Location again to reach the picker.
			        startActivity(intent);
				}
			});
			// A null listener means Cancel only dismisses the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
			DialogUtils.styleDialog(dialog);
		} else {
			Intent intent = new Intent(getActivity(), MapLocationPicker.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			// Uses missedCallNotificationId rather than the callNotificationId used by the capture
			// requests.
			getActivity().startActivityForResult(intent, AppConstants.missedCallNotificationId);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_transfer_functional, container, false);

        // All six icons are decoded on every view creation. pic3 is the file icon and pic4 the
        // gallery icon, and they are added in swapped order below.
        Bitmap pic1 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_photo);
        Bitmap pic2 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_video);
        Bitmap pic3 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_file);
        Bitmap pic4 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_gallery);
        Bitmap pic5 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_location);
        Bitmap pic6 = BitmapFactory.decodeResource(getResources(), R.drawable.conversation_music);
        buttonItems.clear();
        
        // When the flag is set, camera and video get the disable drawable; the click handler below
        // also ignores them.
        if(CallingFragmentActivity.chatScreenButtonsState) {
			buttonItems.add(new GridItem(pic1, getString(R.string.camera_title), R.drawable.camera_disable_enable_button_conversation_screen));
			buttonItems.add(new GridItem(pic2, " " + getString(R.string.take_video_title) + "  ", R.drawable.camera_disable_enable_button_conversation_screen));
		} else {
			buttonItems.add(new GridItem(pic1, getString(R.string.camera_title), R.drawable.camera_button_conversation_screen));
			buttonItems.add(new GridItem(pic2, " " + getString(R.string.take_video_title) + "  ", R.drawable.video_button_conversation_screen));
		}
        
        // Gallery goes in at position 2 and file at 3. The switch below depends on this order.
        buttonItems.add(new GridItem(pic4, " " + getString(R.string.gallery_title) + "  ", R.drawable.gallery_button_conversation_screen));
        buttonItems.add(new GridItem(pic3, getString(R.string.file_title), R.drawable.file_button_conversation_screen));
        buttonItems.add(new GridItem(pic6, " " + getString(R.string.audio_title) + " ", R.drawable.audio_button_conversation_screen));
        buttonItems.add(new GridItem(pic5, " " + getString(R.string.location_title_grid) + " ", R.drawable.location_button_conversation_screen));

        gridView = (GridView) view.findViewById(R.id.chat_fiutcher_grid);
        gridAdapter = new CustomGridViewAdapter(getActivity(), R.layout.conversation_func_grid_row, buttonItems);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Each position indexes buttonItems in the order it was built in onCreateView.
            	switch (position) {
				case 0:
					// With chatScreenButtonsState set, the camera button does nothing, matching
					// its disable drawable.
					if (!CallingFragmentActivity.chatScreenButtonsState) {
						startPhotoCapture();	
					}
					break;
						
				case 1:
					if (!CallingFragmentActivity.chatScreenButtonsState) {
						if (!ImageCompressor.getInstance().isCompressing()) {
							startVideoCapture();
						} else {
							showToast(R.string.is_on_another_process);
						}
					}
					break;
					
				case 2:
					showGalleryDialog();
					break;
					
				case 3:
					Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
					getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.DOCUMENT_THUMBNAILS);
					getActivity().startActivity(intent);
					break;

				case 4:
					// Reuses the intent variable declared in case 3, which shares the switch
					// block's scope, and assigns it afresh here.
					intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
					getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.AUDIO_FIES);
					getActivity().startActivity(intent);
					break;
					
				case 5:
					openLocationPicker();
					break;
				default:
					break;
				}
            }
        });
        return view;
    }
}
