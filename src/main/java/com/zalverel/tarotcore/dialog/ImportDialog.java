/*
 * Asks the user how to import a backup that was found, offering two buttons. Both buttons hand the
 * source to ExportImportManager and then close: delete passes true as the last argument and add
 * passes false. Two constructors build the same layout, one for a File whose name is formatted
 * into the message and one for an AssetFileDescriptor. Each press logs an Import event, labelled
 * Remove or Add, before the import call.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.ExportImportManager;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

import java.io.File;

public class ImportDialog extends Dialog {


    /**
     * File variant: file must be non-null, since getName is read while the dialog is being built.
     */
    public ImportDialog(final JournalActivity activity, final File file) {
        super(activity, AppResources.StyleIds.CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.dialog_import);
        setCancelable(true);

        TarotAppController.settingsManager.setupDialog ( this, activity, false );

        View contentView = findViewById(AppResources.IdRes.dialog_layout);
        TarotAppController.settingsManager.styleDialogLayout ( contentView );

        TextView messageView = ( TextView ) findViewById ( AppResources.IdRes.message_text );
        // import_found_file is a format string, and the file name fills its placeholder.
        messageView.setText(String.format(activity.getResources().getString(AppResources.StringIds.import_found_file), file.getName()));
        TarotAppController.settingsManager.styleBodyText ( messageView, true );

        Button deleteButton = ( Button ) findViewById ( AppResources.IdRes.delete_button );
        TarotAppController.settingsManager.styleButton ( deleteButton, true );
        
        Button addButton = ( Button ) findViewById ( AppResources.IdRes.add_button );
        TarotAppController.settingsManager.styleButton ( addButton, true );


        // The import is called directly in the touch handler, with no postDelayed, and the dialog
        // is dismissed right after that call returns.
        deleteButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                TarotRegistry.eventTracker.trackEvent( "Import", "Remove", "Dialog" );
                // The true flag is the only thing that separates the delete choice from add;
                // ExportImportManager decides what it does.
                ExportImportManager.importFile ( activity, file, true );
                dismiss();
            }
        }));

        addButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                TarotRegistry.eventTracker.trackEvent( "Import", "Add", "Dialog" );
                // Same call as delete, but with false as the last argument.
                ExportImportManager.importFile(activity, file, false );
                dismiss();
            }
        }));
	}



    /**
     * Descriptor variant: same layout, styling and buttons as the File constructor, but routed
     * through importDescriptor.
     */
    public ImportDialog(final JournalActivity activity, final AssetFileDescriptor descriptor) {
        super(activity, AppResources.StyleIds.CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.dialog_import);
        setCancelable(true);

        TarotAppController.settingsManager.setupDialog ( this, activity, false );

        View contentView = findViewById(AppResources.IdRes.dialog_layout);
        TarotAppController.settingsManager.styleDialogLayout ( contentView );

        TextView messageView = ( TextView ) findViewById ( AppResources.IdRes.message_text );
        // A descriptor carries no file name here, so nothing is inserted into the message's
        // placeholder.
        messageView.setText(String.format(activity.getResources().getString(AppResources.StringIds.import_found_file), ""));
        TarotAppController.settingsManager.styleBodyText ( messageView, true );

        Button deleteButton = ( Button ) findViewById ( AppResources.IdRes.delete_button );
        TarotAppController.settingsManager.styleButton ( deleteButton, true );

        Button addButton = ( Button ) findViewById ( AppResources.IdRes.add_button );
        TarotAppController.settingsManager.styleButton ( addButton, true );


        deleteButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                TarotRegistry.eventTracker.trackEvent( "Import", "Remove", "Dialog" );
                // Same choice as in the File variant, sent to importDescriptor instead of
                // importFile.
                ExportImportManager.importDescriptor(activity, descriptor, true );
                dismiss();
            }
        }));

        addButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                TarotRegistry.eventTracker.trackEvent( "Import", "Add", "Dialog" );
                ExportImportManager.importDescriptor(activity, descriptor, false);
                dismiss();
            }
        }));
    }
}
