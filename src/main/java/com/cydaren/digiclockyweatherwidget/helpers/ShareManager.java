/*
 * Shares text, a bitmap, or an image, audio, video or text file URI from an activity through
 * Android send intents. The content goes either to one named app package or to a system chooser
 * that lists the matching apps, with given packages kept or dropped. A single shared instance
 * holds all state, so one of the init methods must run first to store the content type, payload,
 * activity, loading dialog and message texts. Then shareViaSocialNetworks or shareWithExclusion
 * starts a ShareTask, which builds the intent, starts it for a result and records a ShareStatus.
 * informActivity passes that status to the activity's IShareTaskStatus callback, at once for
 * failures or later when onResume is called.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one set of share settings at a time: each init call overwrites the fields the tasks read,
 * so an init that runs before a task's doInBackground changes what that task shares.
 */
public class ShareManager {

    /**
     * Implemented by the activity to receive the outcome; status is true only after a task
     * returned a positive status, and the message is the success, error, cancel or permission text
     * in effect at that moment.
     */
    public interface IShareTaskStatus{
        void onShareTaskFinished(boolean status, String messageString);
    }

    /**
     * Selects the MIME type set on every intent and which stored payload field doInBackground
     * reads; TEXT carries no file at all.
     */
    private enum TYPE{
        IMAGE,
        IMAGE_URI,
        VIDEO,
        AUDIO,
        TEXT,
        TEXT_FILE
    }

    /**
     * Outcome held between the end of a task and its delivery through informActivity, which clears
     * it after one successful delivery.
     */
    class ShareStatus{
        private boolean shareTaskStatus;
        private String shareTaskMessage;


        public ShareStatus(boolean shareTaskStatus, String shareTaskMessage) {
            this.shareTaskMessage = shareTaskMessage;
            this.shareTaskStatus = shareTaskStatus;
        }
    }


    /**
     * Returned from doInBackground when no activity can handle the intent; being non-positive,
     * onPostExecute treats it as a failure just like 0.
     */
    private final int ACTIVITY_NOT_FOUND_EXCEPTION = -5;

    /**
     * Builds and starts the share intent on a background thread. Its String arguments are either
     * one package name for a direct share or a list of packages for the chooser, and the Integer
     * result is positive on success.
     */
    class ShareTask extends AsyncTask<String, Void, Integer>{

        /**
         * True makes the chooser drop the passed packages; false makes it offer only those
         * packages.
         */
        boolean excludeFromList = false;

        public ShareTask(boolean excludeFromList) {
            this.excludeFromList = excludeFromList;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is skipped when the activity is finishing, since there is no live window
            // left to show it on.
            if(activity != null && !activity.isFinishing()) {
                if(loading != null && !loading.isShowing()){
                    loading.show();
                }
            }
            // Cleared so that onResume does not deliver an older status while this task is still
            // running.
            sharingTaskCompleted = false;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Starts as success (1); failures set it to 0 or ACTIVITY_NOT_FOUND_EXCEPTION.
            Integer errorStatus = 1;
            // Exactly one argument means a direct share to that package; any other count,
            // including zero, goes through the system chooser.
            if(strings.length == 1){
                try {
                    String packageName = strings[0];
                    Uri uriToShare = null;
                    // Only the payload that matches currentType is used, so a URI left over from
                    // an earlier init of another type is ignored. For IMAGE, the bitmap is first
                    // written to the cache as a PNG to obtain a content URI.
                    if (bitmapToShare != null && currentType == TYPE.IMAGE) {
                        uriToShare = getUriFromSavedBitmap(activity, bitmapToShare);
                    } else if (imageFileURI != null && currentType == TYPE.IMAGE_URI){
                        uriToShare = imageFileURI;
                    } else if (audioFileURI != null && currentType == TYPE.AUDIO){
                        uriToShare = audioFileURI;
                    } else if (videoFileURI != null && currentType == TYPE.VIDEO){
                        uriToShare = videoFileURI;
                    } else if (textFileURI != null && currentType == TYPE.TEXT_FILE){
                        uriToShare = textFileURI;
                    }

                    // Text needs no stream, so this branch goes ahead even though uriToShare is
                    // null.
                    if(currentType == TYPE.TEXT) {
                        activity.startActivityForResult(buildSingleNetworkShareIntent(activity,
                                        packageName,
                                        link,
                                        message,
                                        title),
                                SHARE_INTENT_REQUEST_CODE);
                    } else if(uriToShare != null){
                        activity.startActivityForResult(buildSingleNetworkShareIntent(activity,
                                packageName,
                                uriToShare,
                                link,
                                message,
                                title),
                                SHARE_INTENT_REQUEST_CODE);
                    } else {
                        // A file type with no usable URI, for example a bitmap that could not be
                        // saved, fails here with status 0.
                        errorMessage = "Ne moze da napravi bitmapu iz nekog razloga, proveri ovo";
                        errorStatus = 0;
                    }
                } catch(ActivityNotFoundException e){
                    // The not-installed text replaces the current errorMessage only when the
                    // exception carries a non-empty message; otherwise the previous text stays.
                    errorStatus = ACTIVITY_NOT_FOUND_EXCEPTION;
                    if(e != null && e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")){
                        // A package name containing this substring gets the suffix-based message
                        // built from the constant; every other package gets the fixed text.
                        if(strings[0].contains("viber")){
                            errorMessage = "Viber" + SHARE_ERROR_APP_NOT_INSTALLED_SUFIX;
                        } else {
                            errorMessage = "App is not installed";
                        }
                    }
                } catch(Exception e){
                    errorStatus = 0;
                    if(e != null && e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")){
                       if(e != null && e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")){
                           // An exception whose message starts with this parser text gets a fixed
                           // hint that names the manifest provider entries and
                           // res/xml/file_paths.xml, which FileProvider reads. Html.fromHtml
                           // reduces the markup to plain text.
                           if (e.getMessage().startsWith("Attempt to invoke virtual method 'android.content.res.XmlResourceParser")) {

                               errorMessage = Html.fromHtml("<big>Proveri da li si dodao odgovarajuce <b>providere u manifest</b> <br>i <b>fajl res/xml/file_paths.xml </b></big>").toString();
                           }else {
                               errorMessage = e.getMessage();
                           }
                       }
                    }
                }
            } else {
                // Chooser path: strings holds the packages to keep or drop. The same payload
                // selection applies as above, but a null URI is not an error here, so TEXT and
                // file types without a URI both build a chooser.
                try {
                    Uri uriToShare = null;
                    if (bitmapToShare != null && currentType == TYPE.IMAGE) {
                        uriToShare = getUriFromSavedBitmap(activity, bitmapToShare);
                    } else if (imageFileURI != null && currentType == TYPE.IMAGE_URI){
                        uriToShare = imageFileURI;
                    } else if (audioFileURI != null && currentType == TYPE.AUDIO){
                        uriToShare = audioFileURI;
                    } else if (videoFileURI != null && currentType == TYPE.VIDEO){
                        uriToShare = videoFileURI;
                    } else if (textFileURI != null && currentType == TYPE.TEXT_FILE){
                        uriToShare = textFileURI;
                    }
                    // getSystemShareIntent throws when no activity accepts the MIME type; the
                    // catch below turns that into status 0.
                    activity.startActivityForResult(getSystemShareIntent(activity,
                            uriToShare,
                            link,
                            message,
                            title,
                            shareDialogTitle,
                            excludeFromList,
                            strings),
                            SHARE_INTENT_REQUEST_CODE);
                } catch(Exception e){
                    // The previous errorMessage is kept when the exception has no message of its
                    // own.
                    if(e != null && e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")){
                        errorMessage = e.getMessage();
                    }
                    e.printStackTrace();
                    errorStatus = 0;
                }
            }
            return errorStatus;
        }

        @Override
        protected void onPostExecute(Integer errorStatus) {
            // The dialog is dismissed on both success and failure.
            if(loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            // Marks a result as ready, so the next informActivity or onResume delivers it.
            sharingTaskCompleted = true;
            // Only a positive status counts as success; 0 and -5 both fail. Success is not
            // reported here but waits for onResume, when the user returns from the started app,
            // while a failure is delivered at once.
            if(errorStatus > 0){
                currentShareStatus = new ShareStatus(true, successfullySharedMessage);
            } else{
                currentShareStatus = new ShareStatus(false, errorMessage);
                informActivity();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            sharingTaskCompleted = true;
            currentShareStatus = new ShareStatus(false, cancelMessage);
        }
    }


    /**
     * Set by every init method; it decides the MIME type and which payload field a task reads.
     */
    private TYPE currentType;

    /**
     * Default suffix appended after an app name; setCustomMessages can replace the copy held in
     * errorMessageSufix, while the catch in doInBackground uses this constant directly.
     */
    private final String SHARE_ERROR_APP_NOT_INSTALLED_SUFIX = " app is not installed, please install it first and try again";

    private final String SHARE_ERROR_COMMON = "Error during share process, please try again with another share app";

    private final String SHARE_LOADING = "Loading...Please wait";

    private final String SHARE_DIALOG_TITLE = "Share via:";

    private final String SHARE_CANCELLED = "Share cancelled";

    private final String SHARE_SUCCESSFULLY = "Successfully shared!";

    /**
     * Reported when WRITE_EXTERNAL_STORAGE is not granted for an audio or video share.
     */
    private final String SHARE_EXTERNAL_PERMISION_ERROR = "Hey developer, external storage permission is needed!!!";

    /**
     * Request code passed to startActivityForResult for every share intent, so the activity can
     * recognise the result in onActivityResult.
     */
    public static final int SHARE_INTENT_REQUEST_CODE = 21323;

    private ProgressDialog loading;

    /**
     * Package names that callers can pass to shareViaSocialNetworks; shareViaSingleSocialNetwork
     * maps several of them to display names for its not-installed message.
     */
    public final String FACEBOOK = "com.facebook.katana";

    public final String INSTAGRAM = "com.instagram.android";

    public final String TWITTER = "com.twitter.android";

    public final String GOOGLE_PLUS = "com.google.android.apps.plus";

    public final String GMAIL = "com.google.android.gm";

    public final String WHATSUP = "com.whatsapp";

    public final String VIBER = "com.viber.voip";

    public final String FB_MESSANGER = "com.facebook.orca";

    /**
     * Not final: shareViaSingleSocialNetwork overwrites it with the first installed alternative,
     * so later lookups and comparisons use that package.
     */
    public String MMS = "com.android.mms";

    public String SMS = "com.android.sms";

    /**
     * Checked in this order when the MMS package is not installed; the first one found is used.
     */
    private final String[] MMS_ALTERNATIVES =
            {
                    "com.sonyericsson.conversations",
                    "com.motorola.blur.conversations",
                    "com.htc.sense.mms",
                    "com.lenovo.ideafriend"
            };

    public final String GOOGLE_HANGOUTS = "com.google.android.talk";

    public final String SKYPE = "com.skype.raider";

    public final String SYSTEM_SHARE = "system_share";

    /**
     * Created when the class loads; the private constructor makes it the only instance, so all
     * callers share the same fields.
     */
    private static ShareManager shareInstance = new ShareManager();

    /**
     * Payload and target fields, filled by init and the type-specific init methods and read later
     * by ShareTask on its background thread.
     */
    private String title;
    private String message;
    private String link;
    private Activity activity;
    private Bitmap bitmapToShare;
    private Uri imageFileURI;
    private Uri audioFileURI;
    private Uri videoFileURI;
    private Uri textFileURI;
    /**
     * Most recent task, kept so cancelShare can cancel it.
     */
    private ShareTask shareTask;
    private IShareTaskStatus shareStatusListener;
    /**
     * Status waiting to be delivered; informActivity sets it back to null after a delivery.
     */
    private ShareStatus currentShareStatus;
    /**
     * Suffix for the not-installed message in shareViaSingleSocialNetwork; init resets it and
     * setCustomMessages may replace it.
     */
    private String errorMessageSufix;
    private String shareDialogTitle;
    /**
     * Text of the current failure. init resets it to SHARE_ERROR_COMMON, and a task or
     * shareViaSingleSocialNetwork may overwrite it before it is reported.
     */
    private String errorMessage;
    private String shareError;
    private String successfullySharedMessage;
    private String cancelMessage;
    /**
     * Handshake flag: true means currentShareStatus holds a result not yet delivered, and
     * informActivity acts only when it is set.
     */
    private boolean sharingTaskCompleted;
    /**
     * Set by the audio and video init methods when permission is missing and cleared by init;
     * while it is set, both share entry points report the permission error instead of starting a
     * task.
     */
    private boolean externalStoragePermissionNeeded;


    private ShareManager(){

    }

    /**
     * Returns the shared instance; an init method must be called on it before any share.
     */
    public static ShareManager getInstance(){
        return shareInstance;
    }

    /**
     * Text-only share: no file URI is used, and the link, message and title go into the intent
     * extras.
     */
    public void initShareManagerForSharingText(Activity activity,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.TEXT;
        init(activity, link, message, title);
    }

    /**
     * Stores the URI under TEXT_FILE and runs init; the target app must be able to read the URI,
     * and the read grant is added when the intent is built.
     */
    public void initShareManagerForSharingTextFileFromInternalStorage(Activity activity,
                                                                      Uri textFileURI,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.TEXT_FILE;
        this.textFileURI = textFileURI;
        init(activity, link, message, title);
    }

    /**
     * Does the same as the internal-storage variant: TEXT_FILE with the given URI.
     */
    public void initShareManagerForSharingTextFileFromExternalStorage(Activity activity,
                                                                      Uri textFileURI,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.TEXT_FILE;
        this.textFileURI = textFileURI;
        init(activity, link, message, title);
    }

    /**
     * Shares an audio URI only if WRITE_EXTERNAL_STORAGE is granted. Otherwise init is skipped, so
     * the activity, texts and dialog keep the values of an earlier init, and the permission error
     * is reported at once.
     */
    public void initShareManagerForSharingAudioFromInternalStorage(Activity activity,
                                                                   Uri audioFileURI,
                                                  String link,
                                                  String message,
                                                  String title){
        currentType = TYPE.AUDIO;
        this.audioFileURI = audioFileURI;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            init(activity, link, message, title);
        } else {
            // The activity must implement IShareTaskStatus here, because it is cast without a
            // check.
            this.shareStatusListener = (IShareTaskStatus) activity;
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            // Set before informActivity so the status is delivered now rather than on the next
            // onResume.
            sharingTaskCompleted = true;
            // The next shareViaSocialNetworks or shareWithExclusion call reports the permission
            // error; init clears the flag for a share that may go ahead.
            externalStoragePermissionNeeded = true;
            informActivity();
        }
    }

    /**
     * Same permission gate as the internal-storage audio variant.
     */
    public void initShareManagerForSharingAudioFromExternalStorage(Activity activity,
                                                                   Uri audioFileURI,
                                                  String link,
                                                  String message,
                                                  String title){
        currentType = TYPE.AUDIO;
        this.audioFileURI = audioFileURI;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            init(activity, link, message, title);
        } else {
            this.shareStatusListener = (IShareTaskStatus) activity;
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            sharingTaskCompleted = true;
            externalStoragePermissionNeeded = true;
            informActivity();
        }
    }


    /**
     * Shares a video URI under the same permission gate as audio.
     */
    public void initShareManagerForSharingVideoFromInternalStorage(Activity activity,
                                                                   Uri videoFileURI,
                                                  String link,
                                                  String message,
                                                  String title){
        currentType = TYPE.VIDEO;
        this.videoFileURI = videoFileURI;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            init(activity, link, message, title);
        } else {
            this.shareStatusListener = (IShareTaskStatus) activity;
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            sharingTaskCompleted = true;
            externalStoragePermissionNeeded = true;
            informActivity();
        }
    }

    /**
     * Same permission gate and error report as the internal-storage video variant.
     */
    public void initShareManagerForSharingVideoFromExternalStorage(Activity activity,
                                                                   Uri videoFileURI,
                                                  String link,
                                                  String message,
                                                  String title){
        currentType = TYPE.VIDEO;
        this.videoFileURI = videoFileURI;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            init(activity, link, message, title);
        } else {
            this.shareStatusListener = (IShareTaskStatus) activity;
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            sharingTaskCompleted = true;
            externalStoragePermissionNeeded = true;
            informActivity();
        }
    }

    /**
     * The bitmap is only kept in memory here; it is compressed to a cache file when the task runs.
     */
    public void initShareManagerForSharingImage(Activity activity,
                                               Bitmap bitmapToShare,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.IMAGE;
        this.bitmapToShare = bitmapToShare;
        init(activity, link, message, title);
    }

    /**
     * Stores the URI under IMAGE_URI and uses it as is, with no copy.
     */
    public void initShareManagerForSharingImageFromExternalStorage(Activity activity,
                                                                   Uri imageFileURI,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.IMAGE_URI;
        this.imageFileURI = imageFileURI;
        init(activity, link, message, title);
    }

    /**
     * Does the same as the external-storage variant: IMAGE_URI with the given URI.
     */
    public void initShareManagerForSharingImageFromInternalStorage(Activity activity,
                                                                   Uri imageFileURI,
                                               String link,
                                               String message,
                                               String title){
        currentType = TYPE.IMAGE_URI;
        this.imageFileURI = imageFileURI;
        init(activity, link, message, title);
    }

    /**
     * Common to all init paths: it stores the activity and texts, resets every message to its
     * default and clears the permission flag. The listener is replaced only when the activity
     * implements IShareTaskStatus; otherwise an earlier listener stays.
     */
    private void init(Activity activity,
                      String link,
                      String message,
                      String title){
        this.activity = activity;
        this.link = link;
        this.message = message;
        this.title = title;
        this.errorMessageSufix = SHARE_ERROR_APP_NOT_INSTALLED_SUFIX;
        this.shareDialogTitle = SHARE_DIALOG_TITLE;
        this.errorMessage = SHARE_ERROR_COMMON;
        this.cancelMessage = SHARE_CANCELLED;
        this.successfullySharedMessage = SHARE_SUCCESSFULLY;
        this.externalStoragePermissionNeeded = false;
        // A new dialog each time, tied to this activity; setCustomMessages must run after this to
        // change its text.
        loading = new ProgressDialog(this.activity);
        loading.setMessage(SHARE_LOADING);
        loading.setCanceledOnTouchOutside(false);
        if(activity instanceof IShareTaskStatus){
            this.shareStatusListener = (IShareTaskStatus)activity;
        }
    }

    /**
     * Runs the five-argument form first and then applies any non-empty custom texts; the order
     * matters because init resets the very texts setCustomMessages replaces.
     */
    public void initShareManagerForSharingTextFileFromInternalStorage(Activity activity,
                                                                      Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingTextFileFromInternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Same order as the internal-storage overload: init first, then the custom texts.
     */
    public void initShareManagerForSharingTextFileFromExternalStorage(Activity activity,
                                                                      Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingTextFileFromExternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * If permission is missing, the base call skips init, so setCustomMessages updates the earlier
     * dialog and texts, and the permission error has already been delivered with its default text.
     */
    public void initShareManagerForSharingAudioFromExternalStorage(Activity activity,
                                                                   Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingAudioFromExternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Same ordering and permission behaviour as the external-storage audio overload.
     */
    public void initShareManagerForSharingAudioFromInternalStorage(Activity activity,
                                                                   Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingAudioFromInternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Same ordering and permission behaviour as the audio overloads.
     */
    public void initShareManagerForSharingVideoFromInternalStorage(Activity activity,
                                                                   Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingVideoFromInternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Same ordering and permission behaviour as the internal-storage video overload.
     */
    public void initShareManagerForSharingVideoFromExternalStorage(Activity activity,
                                                                   Uri uri,
                                                  String link,
                                                  String message,
                                                  String title,
                                                    String loadingMessage,
                                                    String shareDialogTitle,
                                                    String successfullySharedMessage,
                                                    String errorMessage,
                                                    String errorMessageSufix,
                                                    String cancelMessage){
        initShareManagerForSharingVideoFromExternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Bitmap share with custom texts, applied after init resets the defaults.
     */
    public void initShareManagerForSharingImage(Activity activity,
                                               Bitmap bitmapToShare,
                                               String link,
                                               String message,
                                               String title,
                                                String loadingMessage,
                                                String shareDialogTitle,
                                                String successfullySharedMessage,
                                                String errorMessage,
                                                String errorMessageSufix,
                                                String cancelMessage){
        initShareManagerForSharingImage(activity, bitmapToShare, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * IMAGE_URI share with custom texts, applied after init.
     */
    public void initShareManagerForSharingImageFromExternalStorage(Activity activity,
                                                                   Uri uri,
                                               String link,
                                               String message,
                                               String title,
                                                   String loadingMessage,
                                                   String shareDialogTitle,
                                                   String successfullySharedMessage,
                                                   String errorMessage,
                                                   String errorMessageSufix,
                                                   String cancelMessage){
        initShareManagerForSharingImageFromExternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Same as the external-storage overload; the two differ only in name.
     */
    public void initShareManagerForSharingImageFromInternalStorage(Activity activity,
                                                                   Uri uri,
                                               String link,
                                               String message,
                                               String title,
                                                   String loadingMessage,
                                                   String shareDialogTitle,
                                                   String successfullySharedMessage,
                                                   String errorMessage,
                                                   String errorMessageSufix,
                                                   String cancelMessage){
        initShareManagerForSharingImageFromInternalStorage(activity, uri, link, message, title);
        setCustomMessages(loadingMessage,
                shareDialogTitle,
                successfullySharedMessage,
                errorMessage,
                errorMessageSufix,
                cancelMessage);
    }

    /**
     * Overrides a default only with a non-null, non-empty value; null or an empty string keeps the
     * text init set. For example, a null cancelMessage leaves SHARE_CANCELLED in place.
     */
    private void setCustomMessages(String loadingMessage,
                                   String shareDialogTitle,
                                   String successfullySharedMessage,
                                   String errorMessage,
                                   String errorMessageSufix,
                                   String cancelMessage){
        if(errorMessageSufix != null && !errorMessageSufix.equalsIgnoreCase("")){
            this.errorMessageSufix = errorMessageSufix;
        }
        if(shareDialogTitle != null && !shareDialogTitle.equalsIgnoreCase("")){
            this.shareDialogTitle = shareDialogTitle;
        }
        if(loadingMessage != null && !loadingMessage.equalsIgnoreCase("")){
            // loading is null only if no init has run on this instance yet.
            if(loading != null) {
                loading.setMessage(loadingMessage);
            }
        }
        if(errorMessage != null && !errorMessage.equalsIgnoreCase("")){
            this.errorMessage = errorMessage;
        }

        if(cancelMessage != null && !cancelMessage.equalsIgnoreCase("")){
            this.cancelMessage = cancelMessage;
        }

        if(successfullySharedMessage != null && !successfullySharedMessage.equalsIgnoreCase("")){
            this.successfullySharedMessage = successfullySharedMessage;
        }
    }


    /**
     * To be called from the activity's onResume: a finished or cancelled task's status is
     * delivered here once the user comes back from the share target.
     */
    public void onResume(){
        informActivity();
    }

    /**
     * Delivers at most once per completion, because the flag is cleared first. If no listener is
     * set, the flag is still cleared but the status is kept.
     */
    private void informActivity(){
        if(sharingTaskCompleted) {
            sharingTaskCompleted = false;
            if (shareStatusListener != null && currentShareStatus != null) {
                shareStatusListener.onShareTaskFinished(currentShareStatus.shareTaskStatus, currentShareStatus.shareTaskMessage);
                currentShareStatus = null;
            }
        }
    }

    /**
     * One package name goes to shareViaSingleSocialNetwork, which checks that it is installed.
     * Zero names open a chooser with every matching app, and several names open a chooser limited
     * to those packages.
     */
    public void shareViaSocialNetworks(String... strings){
        if(externalStoragePermissionNeeded){
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            sharingTaskCompleted = true;
            externalStoragePermissionNeeded = true;
            informActivity();
        } else {
            if (strings != null && strings.length == 1) {
                shareViaSingleSocialNetwork(strings[0]);
            } else {
                shareTask = new ShareTask(false);
                // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of
                // waiting behind them on the serial default executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
                } else {
                    shareTask.execute(strings);
                }
            }
        }
    }

    /**
     * Opens a chooser with every app that handles the MIME type except the given packages; even a
     * single name goes to the chooser, not to the direct path.
     */
    public void shareWithExclusion(String... strings){
        if(externalStoragePermissionNeeded){
            currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
            sharingTaskCompleted = true;
            externalStoragePermissionNeeded = true;
            informActivity();
        } else {
            shareTask = new ShareTask(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
            } else {
                shareTask.execute(strings);
            }
        }
    }

    /**
     * Looks up the package and, if it is installed, starts a task for it. If not, it builds a
     * not-installed message from errorMessageSufix and reports it at once.
     */
    private void shareViaSingleSocialNetwork(String packageName){
        ApplicationInfo appInfo = getInstalledAppInfo(activity, packageName);
        // Some vendors ship their own messaging app instead of the stock MMS one
        if(packageName.equalsIgnoreCase(MMS) && appInfo == null){
            for (String alternative : MMS_ALTERNATIVES) {
                appInfo = getInstalledAppInfo(activity, alternative);
                if(appInfo != null){
                    packageName = appInfo.packageName;
                    // Stored so later calls resolve straight to this package and the MMS checks in
                    // buildSingleNetworkShareIntent match it.
                    MMS = appInfo.packageName;
                    break;
                }
            }
        }

        if(appInfo != null){
            shareTask = new ShareTask(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageName);
            } else {
                shareTask.execute(packageName);
            }
        } else {
            if (appInfo != null && !appInfo.name.equalsIgnoreCase("")) {
                errorMessage = appInfo.name + " " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(FACEBOOK)) {
                errorMessage = "Facebook " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(TWITTER)) {
                errorMessage = "Twitter " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(INSTAGRAM)) {
                errorMessage = "Instagram " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(VIBER)) {
                errorMessage = "Viber " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(GOOGLE_PLUS)) {
                errorMessage = "Google+ " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(GMAIL)) {
                errorMessage = "Gmail " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(WHATSUP)) {
                errorMessage = "Whatsapp " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(FB_MESSANGER)) {
                errorMessage = "FB Messenger " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(SKYPE)) {
                errorMessage = "Skype " + errorMessageSufix;
            } else if (packageName.equalsIgnoreCase(MMS)) {
                errorMessage = "MMS " + errorMessageSufix;
            } else {
                errorMessage = "This " + errorMessageSufix;
            }
            // This is reported straight away without the sharingTaskCompleted handshake, to the
            // listener that init sets only when the activity implements IShareTaskStatus.
            if (shareStatusListener != null) {
                shareStatusListener.onShareTaskFinished(false, errorMessage);
            }
        }
    }

    /**
     * Cancels with interruption; if the task has not finished yet, onCancelled runs instead of
     * onPostExecute.
     */
    public void cancelShare(){
        if(shareTask != null && !shareTask.isCancelled()){
            shareTask.cancel(true);
        }
    }

    /**
     * Text-only form: passes a null file URI, so no stream is attached.
     */
    private Intent buildSingleNetworkShareIntent(Activity activity,
                                                 String packageName,
                                                 String linkToBeShared,
                                                 String textToBeShared,
                                                 String emailSubject) throws Exception {
        return buildSingleNetworkShareIntent(activity, packageName, null, linkToBeShared, textToBeShared, emailSubject);
    }

    /**
     * Targets one package. It sets the MIME type from currentType, attaches and grants the file
     * stream, adds the text and subject, and pins the intent with setPackage. The package must be
     * installed, since its ApplicationInfo is used without a null check.
     */
    private Intent buildSingleNetworkShareIntent(Activity activity,
                                                 String packageName,
                                                 Uri fileUri,
                                                 String linkToBeShared,
                                                 String textToBeShared,
                                                 String emailSubject) throws Exception {
        ApplicationInfo appInfo = getInstalledAppInfo(activity, packageName);
        Intent socialNetworkShareIntent = new Intent(Intent.ACTION_SEND);
        switch (currentType){
            case IMAGE:
                socialNetworkShareIntent.setType("image/*");
                break;
            case IMAGE_URI:
                socialNetworkShareIntent.setType("image/*");
                break;
            case AUDIO:
                socialNetworkShareIntent.setType("audio/*");
                break;
            case VIDEO:
                socialNetworkShareIntent.setType("video/*");
                break;
            case TEXT:
                socialNetworkShareIntent.setType("text/*");
                break;
            case TEXT_FILE:
                socialNetworkShareIntent.setType("text/plain");
                break;
        }
        // For every package except the one listed here, the stream is attached and the target gets
        // an explicit read grant on the URI.
        if(fileUri != null  && !packageName.equalsIgnoreCase(
                "com.sonyericsson.conversations")) {
            activity.grantUriPermission(appInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // For the MMS package when no URI field is set, which means a bitmap share, the stream
            // points to the provider path of the cached PNG named by SHARABLE_IMAGE_NAME instead
            // of fileUri.
            socialNetworkShareIntent.putExtra(Intent.EXTRA_STREAM, packageName.equalsIgnoreCase(MMS) && (audioFileURI == null && videoFileURI == null && textFileURI == null && imageFileURI == null) ? Uri.parse("content://" + activity.getPackageName() + ".provider/" + SHARABLE_IMAGE_NAME) : fileUri);
        }
        // Text and subject are left out for the FACEBOOK package; every other package gets them.
        if(!appInfo.packageName.equalsIgnoreCase(FACEBOOK)){
            // With both link and text, the extra is the text, a newline, then the link; for
            // example "Hi" and "x.y" give "Hi\nx.y". With a link only, it is just the link;
            // otherwise it is the text as given.
            if(linkToBeShared != null && !linkToBeShared.equalsIgnoreCase("") && textToBeShared != null && !textToBeShared.equalsIgnoreCase("")) {
                socialNetworkShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToBeShared + "\n" + linkToBeShared);
            } else if(linkToBeShared != null && !linkToBeShared.equalsIgnoreCase("")) {
                socialNetworkShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, linkToBeShared);
            } else {
                socialNetworkShareIntent.putExtra(Intent.EXTRA_TEXT, textToBeShared);
            }
            if(emailSubject != null && !emailSubject.equalsIgnoreCase("")) {
                socialNetworkShareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            }
        }
        // The read grant also travels with the intent, so the receiver can open a content URI
        // through the intent itself.
        socialNetworkShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        socialNetworkShareIntent.setPackage(appInfo.packageName);
        return socialNetworkShareIntent;
    }

    /**
     * Builds a chooser from every activity that accepts ACTION_SEND with the current MIME type,
     * each as its own explicit intent filtered by nonAllowedPackages according to excludeFromList.
     * The last intent becomes the chooser's main target and the rest go into
     * EXTRA_INITIAL_INTENTS. Throws when the query finds no activity.
     */
    private Intent getSystemShareIntent(Activity activity,
                                        Uri fileUri,
                                        String linkToBeShared,
                                        String textToBeShared,
                                        String emailSubject,
                                        String intentTitle,
                                        boolean excludeFromList,
                                        String... nonAllowedPackages) throws Exception {

        List<Intent> targetShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        switch (currentType){
            case IMAGE:
                shareIntent.setType("image/*");
                break;
            case IMAGE_URI:
                shareIntent.setType("image/*");
                break;
            case AUDIO:
                shareIntent.setType("audio/*");
                break;
            case VIDEO:
                shareIntent.setType("video/*");
                break;
            case TEXT:
                shareIntent.setType("text/*");
                break;
            case TEXT_FILE:
                shareIntent.setType("text/plain");
                break;
        }

        // Only the type is set on this probe intent, so the query matches activities by action and
        // MIME type.
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent,
                0);
        if(!resInfos.isEmpty()){
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                // The given packages are either excluded from or the only ones offered in the chooser
                if(nonAllowedPackages != null && nonAllowedPackages.length > 0){
                    boolean foundMatch = false;
                    // In keep mode, each listed name equal to this activity's package adds one
                    // intent, so a package listed twice gets two entries.
                    for (String allowedPackage : nonAllowedPackages) {
                        if(excludeFromList){
                            if (resInfo.activityInfo.packageName.equalsIgnoreCase(allowedPackage)){
                                foundMatch = true;
                                break;
                            }
                        } else {
                            if (resInfo.activityInfo.packageName.equalsIgnoreCase(allowedPackage)){
                                Intent intent = buildSingleNetworkShareIntent(activity,
                                        allowedPackage,
                                        fileUri,
                                        linkToBeShared,
                                        textToBeShared,
                                        emailSubject);
                                // setClassName picks this exact activity, because one package can
                                // offer several share activities.
                                intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                                targetShareIntents.add(intent);
                            }
                        }
                    }
                    // In drop mode, an activity is added only when its package matched none of the
                    // listed names.
                    if(excludeFromList & !foundMatch){
                        Intent intent = buildSingleNetworkShareIntent(activity,
                                resInfo.activityInfo.packageName,
                                fileUri,
                                linkToBeShared,
                                textToBeShared,
                                emailSubject);
                        intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                        targetShareIntents.add(intent);
                    }
                } else {
                    Intent intent = buildSingleNetworkShareIntent(activity,
                            resInfo.activityInfo.packageName,
                            fileUri,
                            linkToBeShared,
                            textToBeShared,
                            emailSubject);
                    intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                    targetShareIntents.add(intent);
                }
            }
            // Removing the last entry stops it from appearing twice. If filtering left the list
            // empty, remove(-1) throws, and doInBackground reports that as a failure.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size() - 1), intentTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
            return chooserIntent;
        } else {
            throw new Exception("Prazna lista activity-ja za slanje podataka");
        }
    }

    /**
     * True when the package manager knows the package name, false when the lookup throws
     * NameNotFoundException.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the package is not installed, so callers test for
     * null.
     */
    private ApplicationInfo getInstalledAppInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch(PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    /**
     * Writes the bitmap as a PNG into the cache directory, replacing any earlier copy, and returns
     * a content URI from the FileProvider whose authority is the package name plus ".provider".
     * Returns null if writing fails. That provider must be configured to cover the cache
     * directory.
     */
    private Uri getUriFromSavedBitmap(Context context, Bitmap bitmap){
        try {
            File cachePath = new File(context.getCacheDir(), SHARABLE_IMAGE_NAME);
            FileOutputStream fileOutputStream = new FileOutputStream(cachePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", cachePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A fixed name, so each bitmap share overwrites the previous file;
     * buildSingleNetworkShareIntent builds the same provider path for MMS.
     */
    public final String SHARABLE_IMAGE_NAME = "sharable_image.png";

    /**
     * Cache file name that getUriFromSavedFile copies an asset into.
     */
    public final String SHARABLE_SOUND = "sharable_sound.wav";

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while(true){
            read = in.read(buffer);
            if(-1 == read){
                break;
            }
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies an asset into the cache as SHARABLE_SOUND, whatever the asset's own name, and returns
     * a FileProvider URI whose authority is the bare package name; returns null when the copy
     * fails.
     */
    private Uri getUriFromSavedFile(Context context, String fileName){
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {

            File cachePath = new File(context.getCacheDir(), SHARABLE_SOUND);
            FileOutputStream fileOutputStream = new FileOutputStream(cachePath);
            copy(in, fileOutputStream);
            in.close();
            fileOutputStream.close();
            return FileProvider.getUriForFile(context, context.getPackageName(), cachePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies an asset into the public Music directory under its own file name and returns a file
     * URI to it; writing there needs storage access.
     */
    private Uri getUriFromExternalStoredFile(Context context, String fileName){
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            File savedFile = new File(destination + "/" + fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(savedFile);
            copy(in, fileOutputStream);
            // The null check lets a missing asset still close the output stream that was opened
            // above.
            if(in != null){
                in.close();
            }
            fileOutputStream.close();
            return Uri.fromFile(savedFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
