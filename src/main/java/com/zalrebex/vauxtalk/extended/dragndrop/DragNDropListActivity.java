package com.zalrebex.vauxtalk.extended.dragndrop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.vauxtalk.screens.stikers.StickerSettingsFragment;

/**
 * Sticker pack settings opened from the sticker store and the chat's sticker panel: hosts
 * StickerSettingsFragment, where packs are reordered by dragging and shown or hidden by a tap.
 */
public class DragNDropListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new StickerSettingsFragment()).commit();
        }
    }
}
