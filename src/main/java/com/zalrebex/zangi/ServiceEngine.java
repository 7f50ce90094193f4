/*
 * Holds one lazily built instance of each core app service and runs their startup and shutdown.
 * Each service getter uses double-checked locking on the class object over a volatile field, so
 * threads racing on a first call end up with a single instance. start2 checks a first group of
 * services and launches the native Android service, and startSecondary checks the rest. stop
 * queries every service, drops a subset of the cached instances so later getters rebuild them,
 * cancels notifications and clears both started flags. The alias getters at the end return the
 * same objects under other names, and copyPemFiles copies key files out of the app's assets.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Vibrator;

import com.zalrebex.zangi.core.service.AudioService;
import com.zalrebex.zangi.core.service.BlockNumberApi;
import com.zalrebex.zangi.core.service.CallService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ConnectionService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.PlaybackService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.service.SessionService;
import com.zalrebex.zangi.core.service.SettingsService;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.audio.BackgroundDownloader;
import com.zalrebex.zangi.core.audio.BlockNumberService;
import com.zalrebex.zangi.core.audio.CallAudioManager;
import com.zalrebex.zangi.core.service.impl.ConfigurationServiceImpl;
import com.zalrebex.zangi.core.audio.ConnectionManager;
import com.zalrebex.zangi.core.audio.ContactsManager;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.NetworkMonitor;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.RecentsManager;
import com.zalrebex.zangi.core.audio.RegistrationServiceImpl;
import com.zalrebex.zangi.core.audio.RingtonePlayer;
import com.zalrebex.zangi.core.audio.SettingsServiceImpl;
import com.zalrebex.zangi.core.audio.StickerManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServiceEngine  {
    private static final String TAG = ServiceEngine.class.getCanonicalName();
    
    /**
     * Kept apart from the activity field: getContext reads only activity, never this one.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
    
    public Activity getCurrentActivity() {
        return currentActivity;
    }
    
    /**
     * Shared reference returned by getInstance; nothing in this class assigns it, so it holds
     * whatever was stored here, possibly null.
     */
    protected static volatile ServiceEngine instance;
    
    /**
     * Each service field is volatile so that the unlocked first read in its getter sees a fully
     * built object published by another thread; go by the getter to see which service a field
     * holds, e.g. registrationService is what getAudioService fills.
     */
    protected volatile SessionService mediaService;

    protected volatile AudioService registrationService;

    protected volatile PlaybackService callService;

    protected volatile StorageService chatService;

    protected volatile ContactService fileTransferService;

    protected volatile MessageService presenceService;

    protected volatile RecentService contactService;
    
    private volatile RegistrationService statusService;
    
    protected volatile ConfigurationService configService;

    protected volatile SettingsService accountService;
    
    protected volatile StickerService sessionService;

    private volatile ProfileService sipService;
    
    protected volatile CallService groupService;
    
    protected volatile BackgroundDownloader dataService;
    
    protected volatile BlockNumberApi storageService;

    /**
     * Set by start2 even when a check fails, and cleared only by stop.
     */
    protected boolean started;
    
    /**
     * Set by startSecondary and cleared only by stop.
     */
    protected boolean started2;
    
    /**
     * Starts as true and changes only through setBackground.
     */
    protected boolean background = true;

    protected Activity activity;
    
    private Activity currentActivity;

    /**
     * Null when no application context existed at construction, which is why stop checks it before
     * cancelling.
     */
    protected final NotificationManager notificationManager;

    protected final Vibrator vibrator;
    
    /**
     * The two copies are independent: copyAsset catches its own IOException, so a failure on the
     * first file does not stop the second.
     */
    public static void copyPemFiles(String dir, AssetManager am) {
        copyAsset(dir, "public.pem", am);
        copyAsset(dir, "public-packet.pem", am);
    }

    // Copies the asset into dir unless a file of that name is already there
    private static void copyAsset(String dir, String filename, AssetManager am) {
        try {
            // The path is dir, a slash and the file name, e.g. "/data/files" and "public.pem" give
            // "/data/files/public.pem".
            File file = new File(String.format("%s/%s", dir, filename));
            // An existing file is never overwritten, so a file already at that path stays as it
            // is.
            if (!file.exists()) {
                InputStream in = am.open(filename);
                OutputStream out = null;
                // Marks a complete copy; if a read or write throws, the finally block deletes the
                // partial file so a later call copies again instead of skipping a truncated file.
                boolean done = false;
                try {
                    out = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    done = true;
                } finally {
                    // The nested finally makes the delete and in.close run even when closing the
                    // output stream throws.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } finally {
                        if (!done) {
                            file.delete();
                        }
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            // Errors are only logged, so callers get no signal that a copy failed.
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public static ServiceEngine getInstance() {
        return instance;
    }

    protected ServiceEngine() {
        Context context = ZangiApplication.getContext();
        if (context != null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            notificationManager = null;
        }
        // The final vibrator field is set to null here, so it is null for every instance this
        // constructor builds.
        vibrator = null;
    }

    /**
     * Reads the volatile field once into a local, and only when it is null takes the class lock
     * and reads it again, so two threads racing on the first call create one ConnectionManager.
     * The other service getters follow the same pattern under the same class-wide lock, so their
     * first creations also run one at a time.
     */
    public AudioService getAudioService() {
        AudioService service = registrationService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = registrationService;
                if (service == null) {
                    service = new ConnectionManager();
                    registrationService = service;
                }
            }
        }
        return service;
    }

    public PlaybackService getPlaybackService() {
        PlaybackService service = callService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = callService;
                if (service == null) {
                    service = new RingtonePlayer();
                    callService = service;
                }
            }
        }
        return service;
    }
    
    public CallService getCallService() {
        CallService service = groupService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = groupService;
                if (service == null) {
                    service = new CallAudioManager();
                    groupService = service;
                }
            }
        }
        return service;
    }
    
    public StickerService getStickerService() {
        StickerService service = sessionService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = sessionService;
                if (service == null) {
                    service = new StickerManager();
                    sessionService = service;
                }
            }
        }
        return service;
    }
    
    /**
     * Caches a BackgroundDownloader but hands it out through the ConnectionService type; stop
     * never clears this field.
     */
    public ConnectionService getDataService() {
        BackgroundDownloader service = dataService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = dataService;
                if (service == null) {
                    service = new BackgroundDownloader();
                    dataService = service;
                }
            }
        }
        return service;
    }
    
    /**
     * Also synchronized on the instance, so besides the class lock it waits on start2, stop,
     * startSecondary and the other synchronized methods.
     */
    public synchronized ProfileService getProfileService() {
        ProfileService service = sipService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = sipService;
                if (service == null) {
                    service = new ProfileManager();
                    sipService = service;
                }
            }
        }
        return service;
    }

    /**
     * Like getProfileService it holds the instance monitor as well as the class lock; stop never
     * clears this field.
     */
    public synchronized RegistrationService getRegistrationService() {
        RegistrationService service = statusService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = statusService;
                if (service == null) {
                    service = new RegistrationServiceImpl();
                    statusService = service;
                }
            }
        }
        return service;
    }
    
    public BlockNumberApi getBlockService() {
        BlockNumberApi service = storageService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = storageService;
                if (service == null) {
                    service = new BlockNumberService();
                    storageService = service;
                }
            }
        }
        return service;
    }
    
    public boolean isBackground() {
        return background;
    }

    /**
     * Writes under the instance lock, while isBackground reads the field without one.
     */
    public synchronized void setBackground(boolean b) {
        Logger.debug(TAG, "!!!!!Set Background mode=" + b);
        background = b;
    }

    public synchronized boolean start2() {
        Logger.debug(TAG, "Engine start");
        boolean ret;
        // A repeat call returns true without checking again, even if the first call failed.
        if (started) {
            Logger.debug(TAG, "Engine start mStarted");
            ret = true;
        } else {
            // The &= operator evaluates every right side, so each isAvailable call runs even after
            // an earlier one returned false; e.g. if the config check fails, ret becomes false but
            // media, account, audio and presence are still checked.
            ret = true;
            ret &= getConfigService().isAvailable();
            ret &= getMediaService().isAvailable();
            ret &= getAccountService().isAvailable();
            ret &= getAudioService().isAvailable();
            ret &= getPresenceService().isAvailable();
            Logger.debug(TAG, "Engine start ");
            
            if (ret) {
                Logger.debug(TAG, "Engine start success");       
                // The native service is started only when every check passed and it is not already
                // running.
                if(!ZangiNativeService.isRunning()){
                    ZangiApplication.getContext().startService(new Intent(ZangiApplication.getContext(), getServiceClass()));
                }
            } else {
                Logger.error(TAG, "Failed to start services");
            }
            // Set whatever the outcome, so a failed start is not retried until stop runs.
            started = true;
        }
        return ret;
    }

    public synchronized boolean stop() {
        boolean ret;
        // If start2 never ran, it returns true without touching any service.
        if (!started) {
            ret = true;
        } else {
            ret = true;
            // Queries 13 services with isEnabled, all evaluated because of &=; calling a getter
            // here creates any service that was not yet built.
            ret &= getPresenceService().isEnabled();
            ret &= getContactService().isEnabled();
            ret &= getConfigService().isEnabled();
            ret &= getChatService().isEnabled();
            ret &= getAudioService().isEnabled();
            ret &= getPlaybackService().isEnabled();
            ret &= getMediaService().isEnabled();
            ret &= getRecentService().isEnabled();
            ret &= getAccountService().isEnabled();
            ret &= getCallService().isEnabled();
            ret &= getStickerService().isEnabled();
            ret &= getBlockService().isEnabled();
            ret &= getProfileService().isEnabled();
            
            // A failure is only logged; clearing still goes ahead.
            if (!ret) {
                Logger.error(TAG, "Failed to stop services");
            }

            // Only these eight fields are cleared, so their getters build fresh objects later; the
            // account, sticker, status, sip, group, data and storage instances survive and are
            // reused after a restart.
            configService = null;
            mediaService = null;
            registrationService = null;
            callService = null;
            chatService = null;
            fileTransferService = null;
            presenceService = null;
            contactService = null;

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            // Both flags are cleared so that start2 and startSecondary run their full checks
            // again.
            started = false;
            started2 = false;
        }
        return ret;
    }

    /**
     * Overridable hook: start2 launches whatever class this returns.
     */
    public Class<? extends ZangiNativeService> getServiceClass() {
        return ZangiNativeService.class;
    }

    /**
     * Does not look at started, so it can run before start2 or without it.
     */
    public synchronized boolean startSecondary() {
        Logger.debug(TAG, "Engine start2 success");
        boolean ret = true;
        // A repeat call returns true without checking again.
        if (started2) {
            Logger.debug(TAG, "Engine start2 mStarted2");
        } else {
            Logger.debug(TAG, "start2");

            ret &= getChatService().isAvailable();
            ret &= getPlaybackService().isAvailable();
            ret &= getContactService().isAvailable();
            ret &= getRecentService().isAvailable();
            ret &= getCallService().isAvailable();
            ret &= getStickerService().isAvailable();
            ret &= getBlockService().isAvailable();
            ret &= getProfileService().isAvailable();
            
            // Set even when a check failed, so the failed checks are not retried until stop.
            started2 = true;
            Logger.debug(TAG, "Engine start2 success");
        }
        return ret;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * The native service relays each network change here; signalling reconnects on it.
     */
    public void onNetworkChanged() {
        // Goes through the getter, so it creates a new ConnectionManager if stop cleared the old
        // one.
        getAudioService().networkChange();
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        // Falls back to the application context when no activity has been set.
        return activity != null ? activity : ZangiApplication.getContext();
    }

    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * stop never clears this field, so the same SettingsServiceImpl lives across restarts.
     */
    public SettingsService getAccountService() {
        SettingsService service = accountService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = accountService;
                if (service == null) {
                    service = new SettingsServiceImpl();
                    accountService = service;
                }
            }
        }
        return service;
    }
    
    /**
     * stop clears this field, so the next call after a stop builds a new ConfigurationServiceImpl.
     */
    public ConfigurationService getConfigService() {
        ConfigurationService service = configService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = configService;
                if (service == null) {
                    service = new ConfigurationServiceImpl();
                    configService = service;
                }
            }
        }
        return service;
    }
    
    public MessageService getPresenceService() {
        MessageService service = presenceService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = presenceService;
                if (service == null) {
                    service = new MessagingService();
                    presenceService = service;
                }
            }
        }
        return service;
    }
    
    public RecentService getRecentService() {
        RecentService service = contactService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = contactService;
                if (service == null) {
                    service = new RecentsManager();
                    contactService = service;
                }
            }
        }
        return service;
    }
    
    public ContactService getContactService() {
        ContactService service = fileTransferService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = fileTransferService;
                if (service == null) {
                    service = new ContactsManager();
                    fileTransferService = service;
                }
            }
        }
        return service;
    }
    
    public StorageService getChatService() {
        StorageService service = chatService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = chatService;
                if (service == null) {
                    service = new StorageManager();
                    chatService = service;
                }
            }
        }
        return service;
    }
    
    public SessionService getMediaService() {
        SessionService service = mediaService;
        if (service == null) {
            synchronized (ServiceEngine.class) {
                service = mediaService;
                if (service == null) {
                    service = new NetworkMonitor();
                    mediaService = service;
                }
            }
        }
        return service;
    }

    /*
     * The names the app calls for the same services.
     */
    public AudioService getSignallingService() {
        // Returns the same object as getAudioService, not a separate service.
        return getAudioService();
    }

    public PlaybackService getSoundService() {
        return getPlaybackService();
    }

    public CallService getCallAudio() {
        return getCallService();
    }

    /**
     * getCallService, getCallAudio and this method all return one shared CallService.
     */
    public CallService getAudioRouteManager() {
        return getCallService();
    }

    public StorageService getStorageService() {
        return getChatService();
    }

    public MessageService getMessageService() {
        return getPresenceService();
    }

    /**
     * Both this and getMessageService return the presence service instance.
     */
    public MessageService getMessagingService() {
        return getPresenceService();
    }

    public ConfigurationService getConfigurationService() {
        return getConfigService();
    }
}
