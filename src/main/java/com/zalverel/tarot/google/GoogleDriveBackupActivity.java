/*
 * Backs up the app's journal (saved readings and card notes) to a Google Drive file titled by
 * getBackupFileName, or reads that file back onto the device, depending on the "BACKUP" intent
 * extra. onResume connects a GoogleApiClient, onConnected queries Drive by title, and
 * queryResultsCallback routes the first match to a read-only summary, a fresh backup or an import.
 * A backup chains newDriveContents, createBackupContentsCallback, createBackupFileCallback and
 * WriteBackupTask, which writes a CSV of a three-field header, one line per reading, a delimiter
 * line and one line per card note. readBackupSummaryCallback and importBackupCallback parse that
 * same layout. The flags backupMode, backupExists, overwriteDevice and importFinished steer which
 * callback runs next, and the buttons re-run the query after changing them.
 */
package com.zalverel.tarot.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.ReadingStats;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SavedReadingCursor;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.OverlayActivity;
import com.zalverel.tarotcore.dialog.YesNoDialog;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Collection;

/**
 * The activity registers itself as both the connection callback and the connection-failure
 * listener when onResume builds the client, so every Drive round trip starts from onConnected or
 * onConnectionFailed.
 */
public class GoogleDriveBackupActivity extends OverlayActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    ProgressBar backupProgressBar;
    TextView progressText;
    BackupStatsView backupStatsView;
    LinearLayout buttonsLayout;
    Button combineButton;
    Button overwriteButton;
    Button cancelButton;
    Button okButton;



    /**
     * A client for interacting with Google APIs.
     */
    private GoogleApiClient driveClient;

    /**
     * Holds the stats last passed to showJournalSummary; getExistingBackupMessage and
     * getImportSummaryMessage read its timeSum and counts, so they only work after
     * showJournalSummary has set it.
     */
    ReadingStats journalBackup = null;
    /**
     * Starts true so the first query result leads to a summary of the found file;
     * combineWithDeviceData, overwriteDeviceData, overwriteBackup and startBackup clear it, so the
     * next query imports instead and showJournalSummary picks the "Complete" layouts.
     */
    public boolean backupExists = true;
    /**
     * True unless the launching intent carries "BACKUP" as false; it selects backup or import in
     * onCreate, in the overwrite button, in queryResultsCallback and in showJournalSummary.
     */
    public boolean backupMode = true;
    /**
     * Read by importBackupCallback: true deletes device readings and day cards before the import
     * and is passed to Card.fromSavedNotes; false keeps device data and skips readings already
     * present.
     */
    public boolean overwriteDevice = false;
    /**
     * Set as soon as an import starts reading; onConnected checks it because each onResume
     * reconnects the client, and without it the query would run again and could import the same
     * file twice.
     */
    private boolean importFinished = false;

    /**
     * This title is both the query filter and the title given to created files, so changing it
     * stops earlier backups from being found.
     */
    public static String getBackupFileName()
    {
        return "journal." + TarotAppController.databaseName;
    }

    /**
     * An additional callback for when the API connection is suspended
     * @param cause The suspend cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs; the progress text and buttons are left as they are.
        ViewUtils.log(this, "onConnectionSuspended", "GoogleApiClient connection suspended");
    }



    /**
     * The main callback for making sure we connected
     */
    @Override
    public void onConnected(Bundle bundle) {

        // A finished import is not looked up again.
        if (importFinished)
            return;

        // The query returns every Drive file whose title equals the backup name;
        // queryResultsCallback looks only at the first match.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, getBackupFileName()))
                .build();

        // Invoke the query asynchronously with a callback method

        Drive.DriveApi.query(driveClient, query).setResultCallback(queryResultsCallback);
    }

    /**
     * Picks one of four layouts from backupMode and backupExists. For example, backup mode with a
     * found file shows "Found Existing Backup" with overwrite and cancel, while backup mode after
     * startBackup (backupExists false) shows "Backup Complete" with only the OK button, which
     * finishes the activity.
     */
    public void showJournalSummary(ReadingStats journalBackup)
    {
        // Stored before the message builders run, because getExistingBackupMessage and
        // getImportSummaryMessage read this field rather than the parameter.
        this.journalBackup = journalBackup;

        hideProgress();

        if (backupMode)
        {
            if (backupExists)
            {
                backupStatsView.setVisibility(View.VISIBLE);
                backupStatsView.setTitle("Found Existing Backup");
                backupStatsView.setMessageText(getExistingBackupMessage());
                backupStatsView.setJournalBackup(journalBackup);
                // Combining is offered only when importing; in backup mode the choice is just
                // overwrite or cancel.
                combineButton.setVisibility(View.INVISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                backupStatsView.setVisibility(View.VISIBLE);
                backupStatsView.setTitle("Backup Complete");
                backupStatsView.setMessageText("We backed up the following journal entries:");
                backupStatsView.setJournalBackup(journalBackup);
                buttonsLayout.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            backupStatsView.setVisibility(View.VISIBLE);

            if (backupExists)
            {
                backupStatsView.setTitle("Found Backup to Import");
                backupStatsView.setMessageText(getImportSummaryMessage());
                // Import mode offers combine (keep device data) and overwrite (replace it), both
                // of which re-run the query with backupExists cleared.
                combineButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                backupStatsView.setTitle("Import Complete");
                backupStatsView.setMessageText("We imported the following journal entries from your backup file:");
                buttonsLayout.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }

            backupStatsView.setJournalBackup(journalBackup);
        }
    }

    /**
     * An additional callback for when the API connection fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ViewUtils.log(this, "onConnectionFailed", "GoogleApiClient connection failed: " + connectionResult.toString());

        // Without a resolution an error dialog is shown and the progress text stays on its last
        // message; nothing retries the connection.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization dialog is displayed to the user.
        try {
            // Request code 1 matches the check in onActivityResult, which reconnects once the user
            // finishes the resolution with RESULT_OK.
            connectionResult.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            ViewUtils.log(this, "onConnectionFailed", e);
        }
    }


    /**
     * Reads the file only to count its contents; readBackupSummaryCallback parses it and shows the
     * summary without changing the device.
     */
    public void readBackupSummary(Metadata file) {
        showBackupProgress("Examining Current Backup.\nPlease Wait.");

        // The contents opened here are released by the callback's discard call in its finally
        // block.
        file.getDriveId().asDriveFile().open(driveClient, 268435456, null)
                .setResultCallback(readBackupSummaryCallback);
    }

    /**
     * Hides the stats view and the buttons while a step runs; okButton is not touched here.
     */
    public void showBackupProgress(String text)
    {

        backupProgressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(text);
        backupStatsView.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the stats view and buttons as they are, so the caller decides what becomes visible.
     */
    public void hideProgress()
    {
        backupProgressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows no progress of its own; the message set earlier by combineWithDeviceData or
     * overwriteDeviceData stays visible until the import finishes.
     */
    public void importBackupFile(Metadata file) {

        file.getDriveId().asDriveFile().open(driveClient, 268435456, null)
                .setResultCallback(importBackupCallback);
    }

    /**
     * Replaces the spinner with the message in progressText; the stats view and buttons are not
     * changed, so callers such as showNoBackup hide them first.
     */
    public void showError(String message)
    {
        backupProgressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(message);
    }

    public void showNoBackup()
    {
        backupStatsView.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.INVISIBLE);
        showError("No backup file exists.");
    }

    public void showToast(String message)
    {

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public String getExistingBackupMessage()
    {
        // timeSum is the millisecond timestamp read from the third header field, which
        // WriteBackupTask set when the backup was written.
        return "Your existing backup from " +
                TarotRegistry.dateTimeFormat.format(journalBackup.timeSum) +
                " contains the following entries. Press 'overwrite' to replace this backup with your current journal.";
    }

    /**
     * Yes closes the dialog and then starts overwriteBackup; No only closes it.
     */
    public void showOverwriteBackupDialog()
    {
        Resources res = getResources();

        final YesNoDialog yesNoDialog = new YesNoDialog(this, res.getString(R.string.yes), res.getString(R.string.no));

        yesNoDialog.setNotificationText("Are you sure you want to overwrite your existing backup?");

        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoDialog.cancel();
                overwriteBackup();
            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.cancel();
            }
        });

        yesNoDialog.show();

    }

    /**
     * Builds the import prompt and appends a warning for each count where the device holds more
     * than the backup. For example, 5 readings on the device and 3 in the backup, with other
     * counts equal, gives the date sentence, the readings warning and the closing question; with
     * no warnings only the date sentence is returned.
     */
    public String getImportSummaryMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("We found your backup from ");
        message.append(TarotRegistry.dateTimeFormat.format(journalBackup.timeSum));
        message.append(".");

        boolean haveWarning = false;
        // The device-side counts come from a fresh ReadingStats after countPersonalNotes, compared
        // field by field with the parsed backup.
        ReadingStats local = new ReadingStats();
        local.countPersonalNotes();

        if (local.singleCount > journalBackup.singleCount)
        {
            haveWarning = true;
            message.append(" You have less saved readings in your backup then currently on your device.");
        }

        if (local.multiCount > journalBackup.multiCount)
        {

            // haveWarning decides whether the closing question is appended, so it must become true
            // on the first warning of any kind.
            if (haveWarning)
                message.append(" ");
            else
                haveWarning = true;

            message.append(" You have less saved day cards in your backup then currently on your device.");

        }

        if (local.personalNoteCount > journalBackup.personalNoteCount)
        {

            if (haveWarning)
                message.append(" ");
            else
                haveWarning = true;

            message.append(" You have less saved card notes in your backup then currently on your device.");

        }

        if (haveWarning)
            message.append(" Are you sure you wish to import this backup?");

        return message.toString();
    }

    /**
     * Yes closes the dialog and starts combineWithDeviceData; No only closes it.
     */
    public void showCombineDialog()
    {
        Resources res = getResources();

        final YesNoDialog yesNoDialog = new YesNoDialog(this, res.getString(R.string.yes), res.getString(R.string.no));

        yesNoDialog.setNotificationText("Are you sure you want to combine your backup with your existing data?");

        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoDialog.cancel();
                combineWithDeviceData();
            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.cancel();
            }
        });

        yesNoDialog.show();

    }

    /**
     * Yes closes the dialog and starts overwriteDeviceData; No only closes it.
     */
    public void showOverwriteImportDialog()
    {
        Resources res = getResources();

        final YesNoDialog yesNoDialog = new YesNoDialog(this, res.getString(R.string.yes), res.getString(R.string.no));

        yesNoDialog.setNotificationText("Are you sure you want to overwrite your existing data with your backup?");

        yesNoDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoDialog.cancel();
                overwriteDeviceData();
            }
        });

        yesNoDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.cancel();
            }
        });

        yesNoDialog.show();

    }

    /**
     * Keeps device data: overwriteDevice false makes importBackupCallback skip readings already
     * present, and clearing backupExists makes queryResultsCallback import the first match instead
     * of summarising it again.
     */
    public void combineWithDeviceData()
    {
        showBackupProgress("Combining Device Data with Import...");
        overwriteDevice = false;
        backupExists = false;

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, getBackupFileName()))
                .build();

        // Invoke the query asynchronously with a callback method

        Drive.DriveApi.query(driveClient, query).setResultCallback(queryResultsCallback);

    }

    /**
     * Replaces device data: overwriteDevice true makes importBackupCallback delete device readings
     * and day cards first, and clearing backupExists routes the re-run query to importBackupFile.
     */
    public void overwriteDeviceData()
    {
        showBackupProgress("Overwriting Device Data with Import...");
        overwriteDevice = true;
        backupExists = false;

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, getBackupFileName()))
                .build();

        // Invoke the query asynchronously with a callback method

        Drive.DriveApi.query(driveClient, query).setResultCallback(queryResultsCallback);

    }

    /**
     * Clearing backupExists makes the summary after the new write show "Backup Complete". Only the
     * first matching file is deleted before the new backup is written.
     */
    public void overwriteBackup()
    {
        showBackupProgress("Overwriting Backup...");
        overwriteDevice = true;
        backupExists = false;

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, getBackupFileName()))
                .build();

        // Remove the existing backup, then start a new one
        Drive.DriveApi.query(driveClient, query).setResultCallback(deleteExistingBackupCallback);

    }

    /**
     * Clearing backupExists here also covers the case where the query found no usable file. The
     * empty contents are handed to createBackupContentsCallback, which creates the file.
     */
    public void startBackup()
    {
        showBackupProgress("Initiating Backup...");
        backupExists = false;

        Drive.DriveApi.newDriveContents(driveClient).setResultCallback(createBackupContentsCallback);
    }


    /**
     * This is a results listener for when the result of a resolution (after the connection fails)
     * to this activity is resolved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 1, from startResolutionForResult, is handled; a cancelled resolution leaves
        // the activity on its progress text.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request for authorization.
            driveClient.connect();
        }

    }

    /**
     * Sets up the views for either a backup or an import, depending on the "BACKUP" extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras backupMode keeps its default of true, so the activity backs up.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
            backupMode = bundle.getBoolean("BACKUP", true);

        if (backupMode)
            TarotRegistry.eventTracker.trackEvent(this, "google backup");
        else
            TarotRegistry.eventTracker.trackEvent(this, "google import");


        setContentView(R.layout.activity_google_backup);

        BackgroundView backgroundView = (BackgroundView)findViewById(R.id.background);
        TarotAppController.settingsManager.styleBackground(backgroundView);


        initViews(false);

        titleBar.setController(this);
        titleBar.setInteractive(true);

        backupStatsView = (BackupStatsView)findViewById(R.id.backup_stats_view);
        buttonsLayout = (LinearLayout)findViewById(R.id.buttons_layout);

        combineButton = (Button)findViewById(R.id.combine_button);
        TarotAppController.settingsManager.styleButton(combineButton);
        combineButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCombineDialog();
            }
        }));

        overwriteButton = (Button)findViewById(R.id.overwrite_button);
        TarotAppController.settingsManager.styleButton(overwriteButton);
        overwriteButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The same button serves both modes; the dialog decides whether the Drive file or
                // the device data is replaced.
                if (backupMode)
                    showOverwriteBackupDialog();
                else
                    showOverwriteImportDialog();
            }
        }));

        cancelButton = (Button)findViewById(R.id.cancel_button);
        TarotAppController.settingsManager.styleButton(cancelButton);
        cancelButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishing also ends the connection, since onPause disconnects the client.
                finish();
            }
        }));

        okButton = (Button)findViewById(R.id.ok_button);
        TarotAppController.settingsManager.styleButton(okButton);
        okButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        }));

        backupProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressText = (TextView)findViewById(R.id.progress_text);
        TarotAppController.settingsManager.styleText(progressText, false);

        if (backupMode)
            titleBar.setLabels("Google Drive", "Journal Backup");
        else
            titleBar.setLabels("Google Drive", "Journal Import");

        // This must follow the view lookups above, since showBackupProgress also changes
        // backupStatsView and buttonsLayout.
        showBackupProgress("Checking Current Backup");


    }


    /**
     * This is a callback, to disconnect during a pause of the app. Resuming
     * the activity reconnects the client.
     */

    @Override
    protected void onPause() {
        // Disconnecting here pairs with the connect in onResume; that reconnect calls onConnected
        // again, which restarts the lookup unless importFinished is set.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }


    /**
     * Creates the google client if needed and connects it.
     */

    @Override
    protected void onResume() {
        super.onResume();
        // The client is built once per activity instance and reused across pauses, with the file
        // and app-folder scopes and this activity as both listeners.
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Connects on every resume; the result arrives in onConnected or onConnectionFailed.
        driveClient.connect();
    }


    /**
     * An async task that writes the journal and card notes into the backup file.
     */

    public class WriteBackupTask extends GoogleApiTask {
        /**
         * Counts what is written; its timeSum is also the header timestamp, so the summary shown
         * afterwards matches the file.
         */
        ReadingStats importStats = new ReadingStats();

        public WriteBackupTask(Context context)
        {
            super(context);
        }

        /**
         * Writes into the first DriveFile given; any further parameters are not used.
         */
        protected Boolean writeJournal(DriveFile... params) {
            DriveFile fileToEdit = (DriveFile) params[0];


            Boolean writeSuccess = false;

            try
            {
                // Set before the header is written so the header timestamp and the returned stats
                // hold the same value.
                importStats.timeSum = System.currentTimeMillis();


                // Open the file for writing.
                DriveApi.DriveContentsResult result = fileToEdit.open(driveClient, 536870912, null).await();

                // A failed open returns false, and showWriteResult then shows an error toast.
                if (!result.getStatus().isSuccess()) {
                    return false;
                }

                DriveContents driveContents = result.getDriveContents();


                OutputStream outputStream = driveContents.getOutputStream();
                // No charset is given, so the platform default is used; both readers also use
                // InputStreamReader without a charset.
                OutputStreamWriter osw = new OutputStreamWriter(outputStream);
                CSVWriter cw = new CSVWriter(osw);

                // Takes characters 4 to 6 of the decimal versionCode, so a versionCode of
                // 123456789 gives "567". A code with fewer than seven digits makes substring
                // throw, which the catch below turns into a false result.
                String version = String.valueOf(GoogleDriveBackupActivity.this.getPackageManager()
                        .getPackageInfo(GoogleDriveBackupActivity.this.getPackageName(), 0).versionCode).substring(4,7);
                // The header always has three fields: the analytics tag, the version slice and the
                // timestamp; both readers check for three fields and parse the third as a long.
                String firstLine[] = { TarotAppController.analyticsTag, version, String.valueOf(importStats.timeSum) };
                cw.writeNext(firstLine);

                SavedReadingCursor cursor = TarotRegistry.database.getSavedSpreadCursor();

                try
                {
                    // Each saved reading becomes one CSV line and is counted only after its line
                    // is written; the finally block closes the cursor even when a write throws.
                    while (cursor.moveToNext())
                    {
                        SavedReading reading = cursor.getReading();
                        reading.loadCards();

                        cw.writeNext(reading.toCsvFields());
                        cw.flush();

                        importStats.addReading(reading);
                    }
                }
                finally
                {
                    cursor.close();
                }


                // Both readers switch from reading lines to note lines at the first line whose
                // first field equals this exact text.
                String delimiter[] = { "*** CARD_NOTES ***" };
                cw.writeNext(delimiter);

                Collection<Card> notedCards = TarotRegistry.cardManager.getCards();

                for (Card card : notedCards)
                {
                    String note = card.getExtra("personal");

                    // Only cards with a non-null "personal" extra are written, so
                    // personalNoteCount matches the number of note lines.
                    if (note != null)
                    {
                        String noteLine[] = card.toKeyParts(note);

                        cw.writeNext(noteLine);
                        cw.flush();

                        importStats.personalNoteCount++;
                    }
                }


                cw.flush();

                // Commit makes the written stream the file's contents; until then the file created
                // in the root folder stays empty.
                com.google.android.gms.common.api.Status ioStatus = driveContents.commit(driveClient, null).await();

                if (!ioStatus.getStatus().isSuccess()) {
                    return false;
                }

                return true;

            }
            catch (Exception e)
            {
                // Any exception, including a package lookup failure or the substring bound, is
                // logged and leads to a false result.
                ViewUtils.log(this, "EditContentsAsyncTask", "IOException while appending to the output stream", e);
                writeSuccess = false;
            }

            return writeSuccess;
        }


        @Override
        protected Object runInBackground(Object[] params) {
            return writeJournal((DriveFile[])params);
        }

        /**
         * Called with the result of writeJournal. Shows the summary of what was
         * written, or an error if the write failed.
         *
         * @param result whether the backup was written
         */

        protected void showWriteResult(Boolean result) {
            // On failure only a toast appears; the progress text stays on "Creating Backup
            // File...".
            if (!result) {
                showToast("Error while editing contents");
                return;
            }

            // startBackup cleared backupExists, so in backup mode this shows the "Backup Complete"
            // layout.
            showJournalSummary(importStats);

        }

        @Override
        protected void onPostExecute(Object result)
        {
            showWriteResult((Boolean)result);
        }
    }


    /**
     * Called when the new contents for the backup file are ready.
     *
     * Creates the backup file with these contents; the result is handled by
     * createBackupFileCallback, which writes the data to the file.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> createBackupContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            // A failure replaces the spinner with an error message and ends the chain.
            if (!result.getStatus().isSuccess()) {
                ViewUtils.log(this, "driveContentsPerformBackupCallback", result.getStatus().getStatusMessage());
                showError("Error while trying to create new file contents");
                return;
            }

            showBackupProgress("Creating Backup File...");


            // Create the initial metadata - MIME type and title.
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(getBackupFileName())
                    .setMimeType("text/plain")
                    .build();


            // The file is created with empty contents; it has size 0 until WriteBackupTask
            // commits, and queryResultsCallback treats a size-0 match as no backup.
            Drive.DriveApi.getRootFolder(driveClient)
                    .createFile(driveClient, metadataChangeSet, result.getDriveContents())
                    .setResultCallback(createBackupFileCallback);


        }
    };

    /**
     * Takes the new backup file and writes the journal to it.
     *
     */

    private final ResultCallback<DriveFolder.DriveFileResult> createBackupFileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                ViewUtils.log(this, "filePerformBackupCallback", result.getStatus().getStatusMessage());
                showError("Error while trying to create the backup.");
                return;
            }

            DriveFile newFile = result.getDriveFile();

            // A new task is created for each file, because the task holds its own ReadingStats for
            // that write.
            WriteBackupTask task = new WriteBackupTask(GoogleDriveBackupActivity.this);
            task.execute(new DriveFile[]{newFile});
        }
    };


    /**
     * Creates a new file from the given contents; the result is handled by
     * createFileCallback.
     *
     */

    private final ResultCallback<DriveApi.DriveContentsResult> createFileContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                showToast("Error while trying to create new file contents");
                return;
            }


            // Create the initial metadata - MIME type and title.
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(getBackupFileName())
                    .setMimeType("text/plain")
                    .build();


            Drive.DriveApi.getRootFolder(driveClient)
                    .createFile(driveClient, metadataChangeSet, result.getDriveContents())
                    .setResultCallback(createFileCallback);


        }
    };

    /**
     * Takes the file just created and removes it again; the result is handled
     * by deleteBackupCallback.
     *
     */

    private final ResultCallback<DriveFolder.DriveFileResult> createFileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
                ViewUtils.log(this, "filePerformBackupCallback", result.getStatus().getStatusMessage());
                showToast("Error while trying to create the file");
                return;
            }


            DriveFile newFile = result.getDriveFile();

            newFile.delete(driveClient).setResultCallback(deleteBackupCallback);
        }
    };

    /**
     * On success shows "Backup Removed" through showError, which hides the spinner, and then asks
     * Drive to sync; on failure it only logs.
     */
    private final ResultCallback<Status> deleteBackupCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (!status.isSuccess()) {
                ViewUtils.log(this, "deleteBackupCallback", status.getStatusMessage());
                return;
            }


            showError("Backup Removed");
            Drive.DriveApi.requestSync(driveClient);

        }
    };

    /**
     * Called with the backups found under the backup's title; removes the first, then starts a new
     * backup, or starts one at once when there is none.
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> deleteExistingBackupCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            // A failed query shows an error message and nothing is deleted or written.
            if (!result.getStatus().isSuccess()) {
                showError("Problem while retrieving results");
                return;
            }

            MetadataBuffer mdb = result.getMetadataBuffer();

            // Only the first match is deleted, and the new backup starts from
            // deleteBackupThenStartCallback once the delete succeeds; with no match the backup
            // starts at once.
            if (mdb.getCount() > 0)
                mdb.get(0).getDriveId().asDriveFile().delete(driveClient).setResultCallback(deleteBackupThenStartCallback);
            else
                startBackup();
        }
    };

    /**
     * Called after a backup file was removed; starts writing a new backup.
     *
     */

    private final ResultCallback<Status> deleteBackupThenStartCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            // On failure it only logs, so the progress text stays on "Overwriting Backup..." and
            // no new backup is written.
            if (!status.isSuccess()) {
                ViewUtils.log(this, "deleteBackupCallback", status.getStatusMessage());
                return;
            }

            showBackupProgress("Backup Removed");

            // startBackup replaces this message with "Initiating Backup..." straight away.
            startBackup();
        }
    };


    /**
     * Routes the first match by mode. In import mode a non-empty match is summarised while
     * backupExists is true (the first query from onConnected) and imported once combine or
     * overwrite has cleared it. A missing or size-0 match shows "No backup file exists.".
     */
    private final ResultCallback<DriveApi.MetadataBufferResult> queryResultsCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {

        @Override
        public void onResult(DriveApi.MetadataBufferResult result) {
            if (!result.getStatus().isSuccess()) {
                // A failed query only shows a toast; the progress text keeps its last message.
                showToast("Problem while retrieving results");
                return;
            }

            MetadataBuffer mdb = result.getMetadataBuffer();

            if (backupMode)
            {
                // In backup mode, a first match that passes the getFileSize() > 0 check is summarised first
                // so the user can choose to overwrite. With no match, or a match failing the
                // check, a new backup is written straight away.
                if (mdb.getCount() > 0)
                {
                    if (mdb.get(0).getFileSize() > 0)
                        readBackupSummary(mdb.get(0));
                    else
                        startBackup();
                }
                else
                    startBackup();
            }
            else
            {

                if (mdb.getCount() > 0)
                {
                    if (mdb.get(0).getFileSize() > 0)
                    {
                        if (backupExists)
                            readBackupSummary(mdb.get(0));
                        else
                            importBackupFile(mdb.get(0));
                    }
                    else
                        showNoBackup();
                }
                else
                    showNoBackup();

            }




        }
    };



    /**
     * Counts the backup's readings and note lines for the summary without writing anything to the
     * device.
     */
    ResultCallback<DriveApi.DriveContentsResult> readBackupSummaryCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                // A failed open returns without a message, leaving the progress text as it was.
                return;
            }

            ReadingStats journalBackup = new ReadingStats();

            CSVReader cr = null;

            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(result.getDriveContents().getInputStream()));
                // The arguments are separator, quote character and escape character; '\0' as the
                // escape means backslashes in the text are read literally.
                cr = new CSVReader(br, ',', '"', '\0');

                // An empty file makes readNext return null, so the length check throws and the
                // outer catch logs it without showing a summary. A header of the wrong length is
                // only logged, and one with fewer than three fields throws at the index access
                // below.
                String headerLine[] = cr.readNext();

                if (headerLine.length != 3)
                    ViewUtils.log(GoogleDriveBackupActivity.this,
                            "contentOpenedCallback", "could not read - problem with first line of backup file");

                String logoutPrefix = headerLine[0];
                String importLogoutPrefixDefaultProblem = TarotAppController.analyticsTag;
                boolean isLogoutPrefixProblem  = importLogoutPrefixDefaultProblem.equals(logoutPrefix);
                String exportVersionDefaultProblem = String.valueOf(getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode).substring(4,7);
                String exportVersion = headerLine[1];

                String timestampString = headerLine[2];

                // A non-numeric third field makes Long.valueOf throw, which ends the read through
                // the outer catch.
                journalBackup.timeSum = Long.valueOf(timestampString);

                // 0 while reading lines, 1 after the delimiter. For example, a header, two reading
                // lines, the delimiter and three note lines give two readings added and a
                // personalNoteCount of 3.
                Integer parseModeIncrement = 0;

                String line[] = cr.readNext();

                while (line != null) {

                    if ((parseModeIncrement == 0) && "*** CARD_NOTES ***".equals(line[0])) {
                        parseModeIncrement++;
                        line = cr.readNext();
                        continue;
                    }

                    // Note lines are only counted here, not parsed.
                    if (parseModeIncrement != 0) {
                        journalBackup.personalNoteCount++;
                        line = cr.readNext();
                        continue;
                    }

                    // Each line has its own try, so a bad reading line is logged and skipped
                    // without ending the loop.
                    try {
                        SavedReading reading = SavedReading.fromCsv(line);

                        if (reading != null)
                            journalBackup.addReading(reading);
                        else
                            ViewUtils.log("ExportImportManager", "importJournalFile", "could not parse line: " + line);
                    } catch (Exception e) {
                        ViewUtils.log("ExportImportManager", "executeImportJournalFile", e);
                    }

                    line = cr.readNext();
                }

                // Runs only after the whole file has been read; with backupExists still true this
                // shows a "Found..." layout with buttons.
                showJournalSummary(journalBackup);
            }
            catch (Exception e) {
                ViewUtils.log(GoogleDriveBackupActivity.this, "contentsOpenedCallback", e);
            } finally {
                // If the stream never opened, cr is still null and the close throws, which this
                // catch ignores.
                try {
                    cr.close();
                } catch (Exception e) {
                    // Ignore failed close calls.
                }

                // Discarding releases the contents without committing anything back to Drive.
                result.getDriveContents().discard(driveClient);
            }
        }
    };


    /**
     * Parses the same layout as readBackupSummaryCallback but writes readings, day cards and notes
     * into the device database.
     */
    ResultCallback<DriveApi.DriveContentsResult> importBackupCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }

            ReadingStats journalBackup = new ReadingStats();
            // Set before parsing, so a later reconnect does not import again even if this parse
            // fails.
            importFinished = true;


            CSVReader cr = null;

            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(result.getDriveContents().getInputStream()));
                cr = new CSVReader(br, ',', '"', '\0');

                String headerLine[] = cr.readNext();

                if (headerLine.length != 3)
                    ViewUtils.log(GoogleDriveBackupActivity.this,
                            "contentOpenedCallback", "could not read - problem with first line of backup file");

                String logoutPrefix = headerLine[0];
                String importLogoutPrefixDefaultProblem = TarotAppController.analyticsTag;
                boolean isLogoutPrefixProblem  = importLogoutPrefixDefaultProblem.equals(logoutPrefix);
                String exportVersionDefaultProblem = String.valueOf(getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode).substring(4,7);
                String exportVersion = headerLine[1];

                String timestampString = headerLine[2];

                journalBackup.timeSum = Long.valueOf(timestampString);

                Integer parseModeIncrement = 0;

                // Device data is deleted only after the header parsed, so a file with a bad header
                // leaves the device untouched. Lines that fail afterwards leave whatever was
                // imported so far.
                if (overwriteDevice)
                {
                    showBackupProgress("Deleting Device Data...");
                    TarotRegistry.database.deleteAllReadings();
                    TarotRegistry.database.deleteAllDayCards();
                }

                String line[] = cr.readNext();

                while (line != null) {

                    if ((parseModeIncrement == 0) && "*** CARD_NOTES ***".equals(line[0])) {
                        parseModeIncrement++;
                        line = cr.readNext();
                        continue;
                    }

                    if (parseModeIncrement != 0) {
                        try {
                            // overwriteDevice is passed on to decide how a note meets an existing
                            // one; only a non-null result is counted.
                            Card card = Card.fromSavedNotes(line, overwriteDevice);

                            if (card != null)
                                journalBackup.personalNoteCount++;
                        } catch (Exception e) {
                            ViewUtils.log("GoogleDriveBackupActivity", "importFileCallback", e);
                        }

                        line = cr.readNext();
                        continue;
                    }

                    try {
                        SavedReading reading = SavedReading.fromCsv(line);

                        if (reading != null) {
                            boolean newEntry = true;

                            // When combining, skip readings that already exist on the device.
                            if (!overwriteDevice) {
                                // When combining, a reading counts as a duplicate only when a
                                // device reading has the same timestamp and the same spread id.
                                // For example, a backup reading at timestamp T with spread 3 is
                                // skipped if the device has spread 3 at T, but added if the device
                                // has spread 5 at T.
                                SavedReading existingReading = TarotRegistry.database.getSavedSpreadByTimestamp(reading.timestamp);

                                if (existingReading != null) {
                                    if (existingReading.getSpread().id == reading.getSpread().id) {
                                        newEntry = false;
                                    }
                                }
                            }


                            if (newEntry) {
                                TarotRegistry.database.addReading(reading);

                                // For double spreads the card at position 0 also becomes the card
                                // of the day for the reading's year and day of year, computed in
                                // the device's default time zone.
                                if (reading.isDoubleSpread()) {
                                    Card card = reading.getSpread().getCardAt(0);

                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(reading.timestamp);
                                    int year = calendar.get(Calendar.YEAR);
                                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                                    TarotRegistry.database.setCardOfDay(card, year, dayOfYear);
                                }

                                // Only readings actually added are counted, so the "Import
                                // Complete" summary shows what was added rather than what the file
                                // held.
                                journalBackup.addReading(reading);


                            }
                        } else {
                            ViewUtils.log("GoogleDriveBackupActivity", "importFileCallback", "could not parse line: " + line);
                        }
                    } catch (Exception e) {
                        ViewUtils.log("GoogleDriveBackupActivity", "importFileCallback", e);
                    }

                    line = cr.readNext();
                }

                // backupExists was cleared before this import, so this shows the "Import Complete"
                // layout with the OK button.
                showJournalSummary(journalBackup);
            }
            catch (Exception e) {
                ViewUtils.log(GoogleDriveBackupActivity.this, "contentsOpenedCallback", e);
            } finally {
                // If the stream never opened, cr is still null and the close throws, which this
                // catch ignores.
                try {
                    cr.close();
                } catch (Exception e) {
                    // Ignore failed close calls.
                }

                result.getDriveContents().discard(driveClient);
            }
        }
    };

}
