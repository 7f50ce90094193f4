/*
 * Offers two ways to earn free stickers, a share entry and an invite entry, and shows the avatar
 * image of the sticker pack whose id is stored in config. Each entry is visible only while its
 * config flag equals 1. The flags are checked in onCreateView and again on each resume, so a flag
 * changed elsewhere takes effect when the screen comes back. The share entry opens
 * ShareGetFreeStickerPakActivity with the pack id, and the invite entry opens
 * StickerMarketActivity after writing its invite screen state.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.File;

public class ShareGetFreeStickersFragment extends ZangiBaseFragment {

    /**
     * Used as both the log tag and the jid set in the constructor.
     */
    private static String logTag = ShareGetFreeStickersFragment.class.getCanonicalName();
    private RelativeLayout facebookShareLayout;
    private RelativeLayout inviteLayout;
    private ImageView avatarView;
    /**
     * Stickers group id from config, 0 when unset; it is set in onCreateView before loadAvatar
     * needs it.
     */
    private int accountId;

    public ShareGetFreeStickersFragment() {
        setCurrentScreen(ScreenType.STICKER_SHARE);
        setJid(logTag);
    }

    /**
     * Chooses the image by whether the sticker service already knows the pack: if so, the file
     * named by getStickerPackName; if not, the file at getStickerUrl. When that file is missing
     * too, a download of avatar.png starts and the view is left unchanged.
     */
    private void loadAvatar(){
        if (NotificationController.getInstance().getStickerService().getStickerPack(accountId) != null) {
            File f = new File(getStickerService().getStickerPackName(accountId + ""));
            if (f.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarView.setImageBitmap(bitmap);
            }
        }else {
            File f = new File(getStickerService().getStickerUrl(accountId + ""));
            if (f.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarView.setImageBitmap(bitmap);
            }else {
                // The download path is the pack id followed by the density folder for this screen.
                String url = accountId + ImageUtils.getDensityFolder(getActivity());
                getStickerService().downloadStickers(url, "avatar.png", "");
            }
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The pack id is passed as a string extra, not as an int.
            i.putExtra(AppConstants.sharingStickerIdKey, String.valueOf(accountId));
            getActivity().startActivity(i);
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), StickerMarketActivity.class);
            // The target screen state is written into getActivityArgs2, not into the intent's
            // extras.
            getActivityArgs2().putInt("com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE", StickerMarketActivity.STATE_STICKERS_INVITE_FRAGMENT);
            getActivity().startActivity(i);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        facebookShareLayout = (RelativeLayout) view.findViewById(R.id.share_facefook_sticker);
        inviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_get_free);
        avatarView = (ImageView) view.findViewById(R.id.bucket_avatar_image_view);
        // Any flag value other than 1, including an unset flag, hides the entry.
        if (getConfigService().getInt(AppConstants.stickerShareAvailableKey,0) == 1){
            facebookShareLayout.setVisibility(View.VISIBLE);
        }else {
            facebookShareLayout.setVisibility(View.GONE);
        }

        if (getConfigService().getInt(AppConstants.stickerInviteAvailableKey,0) == 1){
            inviteLayout.setVisibility(View.VISIBLE);
        }else {
            inviteLayout.setVisibility(View.GONE);
        }
        facebookShareLayout.setOnClickListener(shareClickListener);
        inviteLayout.setOnClickListener(marketClickListener);
        // Must come before loadAvatar, which builds its file names from accountId.
        accountId = getConfigService().getInt(AppConstants.stickersGroupIdKey, 0);
        loadAvatar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getConfigService().getInt(AppConstants.stickerShareAvailableKey,0) == 1){
            facebookShareLayout.setVisibility(View.VISIBLE);
        }else {
            facebookShareLayout.setVisibility(View.GONE);
        }

        if (getConfigService().getInt(AppConstants.stickerInviteAvailableKey,0) == 1){
            inviteLayout.setVisibility(View.VISIBLE);
        }else {
            inviteLayout.setVisibility(View.GONE);
        }
    }
}
