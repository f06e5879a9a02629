/*
 * Copies the journal between the database and a CSV file, both ways on AsyncTasks that show
 * progress in onPreExecute and report to the JournalActivity in onPostExecute. Export writes, into
 * the public Downloads folder under getJournalFileName, a header row of the analytics tag and
 * three version digits, one row per saved reading, a "*** DAY_CARDS ***" marker row, then one row
 * per card with personal notes. Import reads that layout back from a File or an
 * AssetFileDescriptor and checks the header before adding anything. The static entry points ask
 * for confirmation before an import that deletes existing data.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SavedReadingCursor;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.dialog.ImportDialog;
import com.zalverel.tarotcore.dialog.YesNoDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class ExportImportManager {

	/**
	 * Imports one journal CSV. Each constructor sets only one source, and doInBackground uses the
	 * descriptor whenever it is non-null. The counters and resultCode are filled on the background
	 * thread and are read only in onPostExecute, which runs after doInBackground returns.
	 */
	private static class ImportJournalTask extends AsyncTask<Void,Void,Void> {

		JournalActivity activity;
		AssetFileDescriptor descriptor;
		boolean deleteExisting;
		File file;
		int readingCount = 0;
		int dayCardCount = 0;
		int cardNoteCount = 0;
		/**
		 * 0 means nothing finished: a missing file, a bad first line, or an exception outside the
		 * per-row handling. 1 means the header did not match the tag, and 10 means the rows were
		 * processed. onPostExecute branches on these three values.
		 */
		byte resultCode = 0;
		String journalHeader;
		String journalVersion;

		public ImportJournalTask(JournalActivity aActivity, AssetFileDescriptor aAfd, final boolean deleteExisting) {
			this.activity = aActivity;
			this.descriptor = aAfd;
			this.deleteExisting = deleteExisting;
		}

		/**
		 * A null or missing file is only logged here. doInBackground then reads nothing for a
		 * missing file and throws inside its try for a null one, so either way resultCode stays 0
		 * and the failure toast appears.
		 */
		public ImportJournalTask(JournalActivity aActivity, File aFile, final boolean deleteExisting) {
			this.activity = aActivity;
			this.file = aFile;
			if (this.file == null) {
				ViewUtils.log(this, "constructor", "aFile == null");
			} else if (!this.file.exists()) {
				ViewUtils.log(this, "constructor", "aFile.no_exists " + this.file.getAbsolutePath());
			}
			this.deleteExisting = deleteExisting;
		}

		@Override
		protected void onPreExecute() {
			this.activity.showProgress("Importing Your Journal...");
		}

		protected Void doInBackground(Void... aArg) {
			CSVReader source = null;
			try {
				if (this.descriptor == null) {
					if (this.file.exists()) {
						// Separator ',' and quote '"' match the CSVWriter defaults used by export.
						// Passing the NUL character as the escape replaces opencsv's default
						// backslash escape, so backslashes in exported text are read back
						// unchanged.
						source = new CSVReader(new FileReader(this.file), ',', '"', '\0');
					} else {
						source = null;
					}
				} else {
					final InputStreamReader sourceStream = new InputStreamReader(this.descriptor.createInputStream());
					source = new CSVReader(sourceStream, ',', '"', '\0');
				}
				if (source != null)	{
					byte section = 0;
					// An empty source returns null here, so the length check throws and the outer
					// catch leaves resultCode at 0.
					final String[] headerLine = source.readNext();
					// A valid header has exactly two fields, the tag and version that
					// ExportJournalTask writes first. Any other width is logged and nothing is
					// imported.
					if (headerLine.length != 2) {
						if (this.descriptor == null) {
							ViewUtils.log("ExportImportManager", "executeImportJournalFile", "aFile=" + this.file.getAbsolutePath() + ", problem with first line: " + headerLine);
						} else {
							ViewUtils.log("ExportImportManager", "executeImportJournalFile", "aAfd=length=" + this.descriptor.getDeclaredLength() + ", " + this.file + ", problem with first line: " + headerLine);
						}
					} else {
						this.journalHeader = headerLine[0];
						// As many characters as TarotAppController.analyticsTag has (at most ten) are
						// compared, so a header starting with them passes; a shorter one throws.
						final String journalHeaderStart = this.journalHeader.substring(0, Math.min(10, TarotAppController.analyticsTag.length()));
						boolean isValidHeader = TarotAppController.analyticsTag.startsWith(journalHeaderStart);
						// The installed version code is read here but not compared.
						String.valueOf(this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode).substring(4, 7);
						this.journalVersion = headerLine[1];

						if (isValidHeader) {
							// Readings and day cards are deleted before any row is parsed, so a
							// file whose rows all fail still ends with an emptied journal.
							// deleteExisting is also passed to Card.fromSavedNotes for each note
							// row.
							if (this.deleteExisting) {
								TarotRegistry.database.deleteAllReadings();
								TarotRegistry.database.deleteAllDayCards();
							}

							String[] nextLine;
							while ((nextLine = source.readNext()) != null) {
								// The marker row only switches the section and is not imported
								// itself. Section never returns to 0, so every later row,
								// including a repeated marker, is treated as a card note.
								if (section == 0 && "*** DAY_CARDS ***".equals(nextLine[0])) {
									section = 1;
								} else if (section != 0) {
										// Each row has its own try, so a bad row is logged and
										// skipped while the loop goes on. Only non-null results
										// are counted.
										try {
											final Card thisCard = Card.fromSavedNotes(nextLine, this.deleteExisting);
											if (thisCard != null) {
												this.cardNoteCount++;
											}
										} catch (Exception e) {
											ViewUtils.logError("ExportImportManager", "executeImportJournalFile", e);
										}
								} else {										
									try {
										// Rows before the marker are readings. A null parse is
										// logged and skipped. A parsed reading is added and
										// counted as a day card when its spread id is 2, the same
										// split ExportJournalTask uses.
										final SavedReading thisReading = SavedReading.fromCsv(nextLine);
										if (thisReading != null) {
											TarotRegistry.database.addReading(thisReading);
											if (thisReading.getSpread().id == 2L) {
												this.dayCardCount++;
											} else {
												this.readingCount++;
											}
										} else {
											ViewUtils.log("ExportImportManager", "importJournalFile", "could not parse line: " + nextLine);
										}
									} catch (Exception e) {
										ViewUtils.logError("ExportImportManager", "executeImportJournalFile", e);
									}
								}
							}
							// Set once the source is exhausted, even if every row failed or there
							// were none.
							this.resultCode = 10;
						} else {
							this.resultCode = 1;
						}
					}
				}
			} catch (Exception e) {
				ViewUtils.logError("ExportImportManager", "executeImportJournalFile", e);
			} finally {
				if (source != null) {
					try {
						source.close();
					} catch (Exception e) {
						ViewUtils.logError("ExportImportManager", "executeImportJournalFile", e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			this.activity.dismissProgress();
			
			// refresh runs before the summary appears. For example, counts of 3, 1 and 2 read "You
			// imported 3 readings, 1 day cards, and 2 card notes."
			if (this.resultCode == 10) {
				this.activity.refresh();
				final YesNoDialog resultDialog = new YesNoDialog(this.activity);
				final String resultNotice = String.format("You imported %1$d readings, %2$d day cards, and %3$d card notes.", this.readingCount, this.dayCardCount, this.cardNoteCount);
				resultDialog.setNotificationTextGravity(resultNotice, 3);
				resultDialog.setYesListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.hide();
					}
				});
				resultDialog.setCloseOnly();
				resultDialog.show();
			} else if (this.resultCode == 1) {
				final String notCompatibleError = "Cannot import journal " + this.journalHeader + " into " + this.activity.getResources().getString(AppResources.StringIds.app_name);
				final YesNoDialog resultDialog = new YesNoDialog(this.activity);
				resultDialog.setNotificationTextGravity(notCompatibleError, 3);
				resultDialog.setYesListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.hide();
					}
				});
				resultDialog.setCloseOnly();
				resultDialog.show();
			} else {
				// resultCode 0 covers every other outcome, so no detail beyond the log reaches the
				// user.
				this.activity.showToast("Failed to import file - Unknown Error", Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Writes the whole journal to one CSV in the public Downloads folder. exportedFileName doubles
	 * as the success flag and stays null unless every step finished.
	 */
	private static class ExportJournalTask extends AsyncTask<Void,Void,Void> {

		JournalActivity activity;
		String exportedFileName = null;
		int readingCount = 0;
		int dayCardCount = 0;
		int cardNoteCount = 0;

		public ExportJournalTask(JournalActivity aActivity) {
			this.activity = aActivity;
		}

		@Override
		protected void onPreExecute() {
			this.activity.showProgress("Exporting Your Journal...");
		}

		@Override
		protected Void doInBackground(Void... aArg) {

			final File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			final File targetFile = new File(targetDirectory, ExportImportManager.getJournalFileName());
			CSVWriter target = null;
			SavedReadingCursor readings = null;
			try {
				// First set up the file we're exporting to.
				if (targetFile.exists()) {
					// Deleting and recreating the file makes each export overwrite the last one of
					// the same name.
					targetFile.delete();
				}
				targetFile.createNewFile();
				target = new CSVWriter(new FileWriter(targetFile));
				
				PackageManager pm = this.activity.getPackageManager();
				final int versionCode = pm.getPackageInfo(this.activity.getPackageName(), 0).versionCode;
				// Keeps the digits at indexes 4 to 6, so a version code of 1234567 gives "567".
				// Fewer than seven digits throws, the catch logs it, and the failure toast appears
				// with the newly created file left empty.
				final String formattedVersion = String.valueOf(versionCode).substring(4, 7);
				// This two-field row is exactly what ImportJournalTask checks before reading
				// further.
				target.writeNext(new String[] {
					TarotAppController.analyticsTag,
					formattedVersion
				});

				// Now copy the readings.
				readings = TarotRegistry.database.getSavedSpreadCursor();
				SavedReading nextReading;
				while (readings.moveToNext()) {
					nextReading = readings.getReading();
					// Each reading's cards are loaded before it becomes fields. The flush after
					// every row pushes rows already written to the file even if a later one fails.
					nextReading.loadCards();
					target.writeNext(nextReading.toCsvFields());
					target.flush();
					if (nextReading.getSpread().id == 2L) {
						this.dayCardCount++;
					} else {
						this.readingCount++;
					}
				}
				// Written even when no card notes follow, because import switches from readings to
				// notes only on this row.
				target.writeNext(new String[] {"*** DAY_CARDS ***"});

				// Now add all card notes.
				for (Card nextCard : TarotRegistry.cardManager.getCards()) {
					// Only cards whose "personal" extra is non-null are written and counted.
					final String personalNotes = nextCard.getExtra("personal");
					if (personalNotes != null) {
						target.writeNext(nextCard.toKeyParts(personalNotes));
						target.flush();
						this.cardNoteCount++;
					}
				}
				target.close();
				// Set only after close succeeds, so any earlier exception leaves it null and
				// onPostExecute reports failure.
				this.exportedFileName = targetFile.getName();
			} catch (Exception e) {
				ViewUtils.logError("ExportImportManager", "exportJournal", e);
			} finally {
				if (readings != null) {
					readings.close();
				}
				if (target != null) {
					try {
						target.close();
					} catch (Exception e) {
						ViewUtils.logError("ExportImportManager", "exportJournal", e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			this.activity.dismissProgress();
			
			if (this.exportedFileName == null) {
				this.activity.showToast("Failed to export file - Unknown Error", Toast.LENGTH_LONG);
				return;
			}
			final Resources res = this.activity.getResources();
			// export_success is formatted with the file name followed by the reading, day card and
			// note counts, in that order.
			final String resultNotice = String.format(res.getString(AppResources.StringIds.export_success),
					this.exportedFileName, this.readingCount, this.dayCardCount, this.cardNoteCount);
			
			final YesNoDialog resultDialog = new YesNoDialog(this.activity);
			resultDialog.setNotificationTextGravity(resultNotice, 3);
			resultDialog.linkifyNotification("deckstudio.example/backup");
			
			// Yes hides the dialog and opens the share chooser for the same file. No cancels
			// without sharing.
			resultDialog.setYesListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resultDialog.hide();
					ExportImportManager.shareJournal(ExportJournalTask.this.activity);
				}
			});
			resultDialog.setNoListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resultDialog.cancel();
				}
			});
			resultDialog.show();
		}

	}

	/**
	 * Rebuilds the export's Downloads path from getJournalFileName, so it points at the file
	 * ExportJournalTask writes. It does not check that the file exists before putting it as the
	 * stream of an ACTION_SEND chooser.
	 */
	public static void shareJournal(Activity activity) {
		final Resources res = activity.getResources();
		final String subject = res.getString(AppResources.StringIds.app_name) + " " + res.getString(AppResources.StringIds.export_share_subject);
		final Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("application/octet-stream");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		final File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		final File targetFile = new File(targetDirectory, ExportImportManager.getJournalFileName());
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
		activity.startActivity(Intent.createChooser(share, "Share with..."));
	}

	/**
	 * AsyncTask.execute must be called on the UI thread, so this method must be too.
	 */
	public static void exportJournal(JournalActivity activity) {
		final ExportJournalTask exportTask = new ExportJournalTask(activity);
		exportTask.execute();
	}

	/**
	 * Only builds and shows an ImportDialog for the descriptor; no import starts here.
	 */
	public static void showImportDialog(JournalActivity activity, AssetFileDescriptor afd) {
		ImportDialog importDialog = new ImportDialog(activity, afd);
		importDialog.show();
	}

	/**
	 * With deleteExisting, the import waits for Yes on a confirmation dialog, and No cancels
	 * without importing. Without it, the task starts at once and rows are added to the existing
	 * journal.
	 */
	public static void importDescriptor(JournalActivity activity, AssetFileDescriptor afd, final boolean deleteExisting) {
		if (deleteExisting) {
			final Resources res = activity.getResources();
			final YesNoDialog confirmDelete = new YesNoDialog(activity);
			confirmDelete.setNotificationText(res.getString(AppResources.StringIds.import_delete_confirmation));
			confirmDelete.setYesListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete.hide();
					new ImportJournalTask(activity, afd, true).execute();
				}
			});
			confirmDelete.setNoListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete.cancel();
				}
			});
			confirmDelete.show();
		} else {
			new ImportJournalTask(activity, afd, false).execute();
		}
	}

	public static void showImportFileDialog(JournalActivity activity, File journalsFile) {
		ImportDialog importDialog = new ImportDialog(activity, journalsFile);
		importDialog.show();
	}

	/**
	 * Same flow as importDescriptor for a File, except that a missing file only gets a toast, with
	 * no dialog or task.
	 */
	public static void importFile(JournalActivity activity, File aFile, final boolean deleteExisting) {
		if (aFile.exists()) {
			if (deleteExisting) {
				final Resources res = activity.getResources();
				final YesNoDialog confirmDelete = new YesNoDialog(activity);
				confirmDelete.setNotificationText(res.getString(AppResources.StringIds.import_delete_confirmation));
				confirmDelete.setYesListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete.hide();
						new ImportJournalTask(activity, aFile, true).execute();
					}
				});
				confirmDelete.setNoListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete.cancel();
					}
				});
				confirmDelete.show();
			} else {
				new ImportJournalTask(activity, aFile, false).execute();
			}
		} else {
			activity.showToast("Something went wrong. Could not find your journal file to import.", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Export, share and importJournal all build the same Downloads path from "journal." plus the
	 * analytics tag, so changing this name moves where all three look.
	 */
	public static String getJournalFileName() {
		return "journal." + TarotAppController.analyticsTag;
	}

	/**
	 * Looks only in the public Downloads folder. A present file opens ImportDialog; otherwise a
	 * close-only notice links to the backup page. Exceptions are logged and nothing is shown.
	 */
	public static void importJournal(JournalActivity activity) {
		try {
			final File targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			final File targetFile = new File(targetDirectory, ExportImportManager.getJournalFileName());
			if (targetFile.exists()) {
				final ImportDialog chooseImport = new ImportDialog(activity, targetFile);
				chooseImport.show();
			} else {
				
				final YesNoDialog confirmDelete = new YesNoDialog(activity);
				confirmDelete.setNotificationTextGravity("Could not find journal file to import.\n\nSee deckstudio.example/backup for more information.", 3);
				confirmDelete.linkifyNotification("deckstudio.example/backup");
				confirmDelete.setYesListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDelete.hide();
					}
				});
				confirmDelete.setCloseOnly();
				confirmDelete.show();
			}
		} catch (Exception e) {
			ViewUtils.logError("ExportImportManager", "importJournal", e);
		}
	}

}
