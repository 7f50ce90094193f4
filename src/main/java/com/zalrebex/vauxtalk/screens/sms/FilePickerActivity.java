package com.zalrebex.vauxtalk.screens.sms;

/**
 * The file picker of a conversation is TakePhotoActivity, which lays out the file_picker_activity
 * screen; this name is the one the navigator and the home screen close it by.
 */
public class FilePickerActivity extends TakePhotoActivity {
}
