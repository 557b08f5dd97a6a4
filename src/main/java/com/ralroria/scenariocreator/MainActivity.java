/*
 * Hosts the Unity player and provides public helpers for scenario files. These import a shared zip
 * scenario, open or share exported files through a FileProvider, pick images or text files, and
 * return license response data. The picker methods store a Unity target object and method, then
 * onActivityResult copies the chosen content to a cache temp file and sends its path there through
 * UnitySendMessage. Intents delivered while the activity runs go to ProcessIntent, which copies
 * the zip, unpacks it under files/scenarios/temp and notifies ScenarioCreator. onCreate sets the
 * private root used by the launch and share methods, and starts the license request whose result
 * the two load methods later return.
 */
package com.ralroria.scenariocreator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.banner_2;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Set in onCreate to getFilesDir(). The launch and share methods build their paths from it, so
	 * they need onCreate to have run first.
	 */
	private File mPrivateRootDir;
	private File mScenariosDir;
	// Files in the private scenarios directory
	File[] mScenarioFiles;

	String[] mImageFilenames;

	Intent mResultIntent;

	/**
	 * Extracts every entry of the zip at path into the directory zipname. That name must end with
	 * a separator, because entry names are appended to it directly. Returns false on the first
	 * IOException and leaves any files already written in place.
	 */
	private boolean unpackZip(String path, String zipname) {
		InputStream is;
		ZipInputStream zis = null;
		try {
			String filename;
			is = new FileInputStream(path);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// The separator is appended so the prefix test cannot accept a sibling: for root /a/b,
			// the path /a/bc does not match /a/b/.
			String targetRoot = new File(zipname).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				// skip entries that would end up outside the target directory
				if (!new File(zipname + filename).getCanonicalPath().startsWith(targetRoot)) {
					// Example: an entry named ../x resolves outside the root, so it is skipped and
					// nothing is written.
					zis.closeEntry();
					continue;
				}

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(zipname + filename);
					fmd.mkdirs();
					continue;
				}

				// make parent dirs if they don't exist yet
				new File(zipname + filename).getParentFile().mkdirs();

				// An existing file at the same path is overwritten.
				FileOutputStream fout = new FileOutputStream(zipname + filename);

				try {
					// read returns -1 at the end of the current entry, not the end of the archive.
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					fout.close();
				}
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (zis != null)
					zis.close();
			} catch (IOException ignored) {
			}
			return false;
		}

		return true;
	}

	/**
	 * Handles a scenario file sent to the running activity. It copies the file to a cache temp
	 * file and unpacks it under files/scenarios/temp/<display name without extension>/. When it
	 * unpacks, that directory is then passed to Unity's ScenarioCreator. Any exception is only
	 * logged.
	 */
	void ProcessIntent(final Intent intent) {

		try {
			
			if (intent != null) {
				Log.d("DTW", "-----hasExtra - PLAGUE_INC_SCENARIO:"
						+ intent.hasExtra("PLAGUE_INC_SCENARIO"));

				// A null data URI, or a provider that returns a null cursor, throws here or below;
				// the outer catch only logs it.
				final Uri returnUri = intent.getData();

				Log.d("DTW", "-----returnUri:" + returnUri);
				Log.d("DTW", "-----returnUri.getPath():" + returnUri.getPath());

				Cursor returnCursor = getContentResolver().query(returnUri,
						null, null, null, null);
				Log.d("DTW",
						"-----returnCursor.getCount():"
								+ returnCursor.getCount());

				int index = returnCursor
						.getColumnIndex(OpenableColumns.DISPLAY_NAME);

				// Only the first row's display name is used. Example: "My Scenario.plagueinc"
				// becomes "My Scenario", and a name with no dot is kept whole.
				returnCursor.moveToFirst();
				String filename = returnCursor.getString(index);
				returnCursor.close();
				int pos = filename.lastIndexOf(".");
				if (pos > -1)
					filename = filename.substring(0, pos);

				Log.d("DTW", "----filename:" + filename);

				ParcelFileDescriptor parcelFileDescriptor;
				try {

					parcelFileDescriptor = getContentResolver()
							.openFileDescriptor(returnUri, "r");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("MainActivity", "File not found.");
					return;
				}

				FileDescriptor fileDescriptor = parcelFileDescriptor
						.getFileDescriptor();
				FileInputStream inputStream = new FileInputStream(fileDescriptor);
				// copy closes both streams, so the temp file is complete before it is unpacked.
				File tempFile = File.createTempFile("temp_", ".plagueinc",getApplicationContext().getCacheDir());
				FileOutputStream temp = new FileOutputStream(tempFile);
				copy(inputStream, temp);

				String unpackDirectory = getApplicationContext().getFilesDir()
						+ "/scenarios/temp/" + filename + "/";
				File unpackDirectoryFile = new File(unpackDirectory);
				File unpackRoot = new File(getApplicationContext().getFilesDir(), "scenarios/temp");
				// Rejects display names that leave scenarios/temp. Example: a name of "../x"
				// resolves to files/scenarios/x and is refused.
				if (!unpackDirectoryFile.getCanonicalPath().startsWith(
						unpackRoot.getCanonicalPath() + File.separator)) {
					Log.e("MainActivity", "Invalid scenario name.");
					return;
				}
				// Removing an earlier import of the same name keeps stale files from mixing with
				// the new ones.
				if (unpackDirectoryFile.exists())
					deleteRecursively(unpackDirectoryFile);

				// Unity is notified only when unpackZip returned true.
				if (!unpackZip(tempFile.getPath(), unpackDirectory)) {
					Log.e("MainActivity", "Could not unpack the scenario.");
					return;
				}

				// File drops the trailing separator, so Unity receives the directory path without
				// it.
				UnityPlayer.UnitySendMessage("ScenarioCreator",
						"OnScenarioImported", unpackDirectoryFile.getPath());

			}
		} catch (Exception e) {
			Log.e("DTW", "error:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Deletes file, and first everything under it when it is a directory.
	 */
	private static void deleteRecursively(File file) {
		// listFiles returns null for a plain file, which ends the recursion there.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}

	/**
	 * Copies until read returns no bytes, then closes both streams, so callers must not use either
	 * stream afterwards. The 1 MiB buffer is allocated again on each call.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1048576];
	    int read;
	    while((read = in.read(buffer)) > 0){
	      out.write(buffer, 0, read);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Opens the game's store page in the Play Store app. When no activity handles market URIs, it
	 * opens the https store page instead.
	 */
	public void downloadPlagueInc() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.miniclip.plagueinc"));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.miniclip.plagueinc"));
			startActivity(intent);
		}

	}

	/**
	 * Starts the app exportPackage with the exported .plagueinc file attached as a content URI it
	 * can read. Returns false if that package has no launch intent or if any step throws.
	 */
	public boolean launchScenario(String exportPackage, String exportFilename) {
		PackageManager manager = getPackageManager();
		try {
			Intent launchPlagueInc = manager
					.getLaunchIntentForPackage(exportPackage);
			if (launchPlagueInc == null)
				return false;

			File scenarioFile = new File(mPrivateRootDir + "/scenarios/"
					+ exportFilename + ".plagueinc");

			// getUriForFile throws unless the authority matches a declared provider and the file
			// lies under a path that provider shares; the catch then returns false.
			Uri uri = FileProvider.getUriForFile(MainActivity.this,
					"com.ralroria.scenariocreator.fileprovider",
					scenarioFile);
			launchPlagueInc.setDataAndType(uri, getContentResolver().getType(uri));
			launchPlagueInc.putExtra("PLAGUE_INC_SCENARIO", exportFilename);
			launchPlagueInc.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces all earlier flags, so the read grant is the only flag on the
			// launch intent.
			launchPlagueInc.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(launchPlagueInc);
		} catch (Exception e) {
			Log.e("SCM", "Exception:" + e);
			return false;
		}

		return true;
	}

	/**
	 * Offers files/scenarios/<exportFilename>.plagueinc to the system chooser. Returns false if
	 * building the URI or starting the chooser throws; a missing file is only logged.
	 */
	public boolean shareScenario(String dir, String exportFilename) {
		try {
			File scenarioFile = new File(mPrivateRootDir + "/scenarios/"
					+ exportFilename + ".plagueinc");
			Log.d("SCM", "filePath path:" + dir + "/scenarios/"
					+ exportFilename + ".plagueinc");
			Log.d("SCM", "filePath mPrivateRootDir:" + mPrivateRootDir
					+ "/scenarios/" + exportFilename + ".plagueinc");
			Log.d("SCM", "---exists:" + scenarioFile.exists());

			Uri uri = FileProvider.getUriForFile(MainActivity.this,
					"com.ralroria.scenariocreator.fileprovider",
					scenarioFile);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

			sendIntent.setType("application/zip");
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// onActivityResult does not match request code 0, so the chooser's result is not acted
			// on.
			startActivityForResult(Intent.createChooser(sendIntent,
					"Share your Plague Inc. scenario using..."), 0);
		} catch (Exception e) {
			Log.e("SCM", "Exception:" + e);
			return false;
		}

		return true;
	}

	/**
	 * Works like shareScenario, but for files/scenarios/<exportFilename>.txt with type
	 * application/txt.
	 */
	public boolean shareTranslationFile(String dir, String exportFilename) {
		try {
			File scenarioFile = new File(mPrivateRootDir + "/scenarios/"
					+ exportFilename + ".txt");
			Uri uri = FileProvider.getUriForFile(MainActivity.this,
					"com.ralroria.scenariocreator.fileprovider",
					scenarioFile);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.setType("application/txt");
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivityForResult(
					Intent.createChooser(sendIntent,
							"Share your translation file using..."), 0);
		} catch (Exception e) {
			Log.e("SCM", "Exception:" + e);
			return false;
		}

		return true;
	}

	/**
	 * Holds the latest signed data and signature. Both fields start empty, and Unity receives
	 * those values until a reply arrives.
	 */
	private class LicInfoRespListener implements LicInfoResult {

		public String sigData = "";
		public String signature = "";

		/**
		 * Failures are only logged, and the stored fields keep their previous values.
		 */
		public void signatureFailedToReceive(int errorcode) {
			Log.w("L", "signatureFailedToReceive - code " + errorcode);
		}

		public void signatureReceived(String sigData, String signature) {
			Log.w("L", "signatureReceived sigData = " + sigData
					+ ", signature = " + signature);
			this.sigData = sigData;
			this.signature = signature;
		}

	}

	/**
	 * Set in onCreate; the two load methods dereference it, so they need onCreate to have run.
	 */
	LicInfoRespListener licListener;

	/**
	 * onActivityResult uses these request codes to tell the two picker results apart.
	 */
	final int PICK_IMAGE_REQUEST = 5;
	final int PICK_TRANSLATION_FILE_REQUEST = 6;
	/**
	 * Unity receiver for selectImage's result. Each call overwrites it, so only the latest
	 * request's target gets a reply.
	 */
	String onSelectImageGameObject;
	String onSelectImageMethod;

	String onSelectTranslationFileGameObject;
	String onSelectTranslationFileMethod;

	/**
	 * Sends whatever has been stored so far. The license reply is asynchronous, so a call before
	 * it arrives sends the initial empty value.
	 */
	public void loadReceiptSigData() {
		UnityPlayer.UnitySendMessage("ScenarioCreator",
				"OnReceiptSigDataLoaded", licListener.sigData);
	}

	public void loadReceiptSignature() {
		UnityPlayer.UnitySendMessage("ScenarioCreator",
				"OnReceiptSignatureLoaded", licListener.signature);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("DTW", "-----onActivityResult - requestCode:" + requestCode);

		// Cancelled picks and results without a URI fall through with no reply to Unity.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {

			final Uri uri = data.getData();
		

			try {

				Log.d("DTW", "-----uri:" + uri);
				Log.d("DTW", "-----uri path:" + uri.getPath());
				Log.d("DTW", "-----uri query:" + uri.getQuery());
				Log.d("DTW", "-----uri auth:" + uri.getAuthority());

				// The bitmap is decoded only to read its width and height; Unity gets the copied
				// file by path.
				Bitmap bitmap = MediaStore.Images.Media
						.getBitmap(getContentResolver(), uri);

				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// This cursor is used only to log its row count.
				Cursor returnCursor = getContentResolver().query(uri, null,
						null, null, null);
				Log.d("DTW",
						"-----returnCursor.getCount():"
								+ returnCursor.getCount());
				returnCursor.moveToFirst();
				returnCursor.close();

				ParcelFileDescriptor parcelFileDescriptor;
				try {

					parcelFileDescriptor = getContentResolver()
							.openFileDescriptor(uri, "r");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("MainActivity", "File not found.");
					return;
				}

				FileDescriptor fileDescriptor = parcelFileDescriptor
						.getFileDescriptor();
				FileInputStream inputStream = new FileInputStream(fileDescriptor);
				File tempFile = File.createTempFile("temp_", ".png",getApplicationContext().getCacheDir());
				FileOutputStream temp = new FileOutputStream(tempFile);
				copy(inputStream, temp);

				String unpackDirectory = getApplicationContext().getFilesDir()
						+ "/images/temp/";
				File unpackDirectoryFile = new File(unpackDirectory);
				if (unpackDirectoryFile.exists())
					unpackDirectoryFile.delete();

				// The reply has the form width||height||path. Example: a 640x480 image gives
				// "640||480||" followed by the temp file's path.
				UnityPlayer.UnitySendMessage(onSelectImageGameObject,
						onSelectImageMethod, "" + w + "||" + h + "||"
								+ tempFile.getPath());

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		else if (requestCode == PICK_TRANSLATION_FILE_REQUEST
				&& resultCode == RESULT_OK && data != null
				&& data.getData() != null) {

			Log.d("DTW",
					"-----onSelectTranslationFileGameObject:"
							+ onSelectTranslationFileGameObject);
			Log.d("DTW", "-----onSelectTranslationFileMethod:"
					+ onSelectTranslationFileMethod);

			final Uri uri = data.getData();

			try {

				Log.d("DTW", "-----uri:" + uri);
				Log.d("DTW", "-----uri path:" + uri.getPath());
				Log.d("DTW", "-----uri query:" + uri.getQuery());
				Log.d("DTW", "-----uri auth:" + uri.getAuthority());

				// Reading by line and writing newLine changes line endings to the platform
				// separator and ends the last line with one. Text is decoded and written with the
				// default charset.
				InputStream is = getContentResolver().openInputStream(uri);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				Log.d("DTW", "-----br:" + br);

				File tempFile = File.createTempFile("temp_", ".txt",getApplicationContext().getCacheDir());

				BufferedWriter out = new BufferedWriter(new FileWriter(tempFile.getPath()));
				String line = null;
				try {
					while ((line = br.readLine()) != null)
					{
					    out.write(line);
					    out.newLine();
					}
					out.flush();
				} finally {
					out.close();
					br.close();
				}

				// Unity receives the copy's path, not the picked URI.
				UnityPlayer.UnitySendMessage(onSelectTranslationFileGameObject,
						onSelectTranslationFileMethod, tempFile.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	@Override
	protected void onCreate(Bundle bundle) {
		banner_2.showBanner(this);
        super.onCreate(bundle);

		mResultIntent = new Intent("com.ralroria.plagueinc.scenariocreatormobile.ACTION_RETURN_FILE");
		mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		mPrivateRootDir = getFilesDir();
		mScenariosDir = new File(mPrivateRootDir, "scenarios");
		// listFiles gives null when the scenarios directory does not exist yet.
		mScenarioFiles = mScenariosDir.listFiles();
		// The license request starts when the activity is created, and its reply lands in
		// licListener later.
		LicInfo lic = new LicInfo(this);

		licListener = new LicInfoRespListener();
		lic.requestSignature(licListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("DTW", "onNewIntent");
		super.onNewIntent(intent);
		// Only intents delivered to an already running activity are imported; onCreate does not
		// pass the launching intent to ProcessIntent.
		ProcessIntent(intent);
	}

	/**
	 * Records where Unity wants the result, then opens a chooser for any image type; the result
	 * comes back through onActivityResult.
	 */
	public void selectImage(String title, String gameObject, String method) {
		onSelectImageGameObject = gameObject;
		onSelectImageMethod = method;

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, title),
				PICK_IMAGE_REQUEST);
	}

	/**
	 * Records the Unity receiver, then opens a chooser for plain text; onActivityResult copies the
	 * chosen file and replies to that receiver.
	 */
	public void selectTranslationFile(String title, String gameObject, String method) {
		onSelectTranslationFileGameObject = gameObject;
		onSelectTranslationFileMethod = method;
		Intent intent = new Intent();
		intent.setType("text/plain");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, title), PICK_TRANSLATION_FILE_REQUEST);
	}

}
