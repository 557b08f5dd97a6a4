/*
 * Drives MainActivity under Robolectric and checks its results through the log, where messages to
 * Unity scripts land under the "Unity" tag and are read with unity(). Incoming files come from the
 * Host provider, which host() fills through static fields before each import or pick. Outgoing
 * shares and launches are read back from the shadow activity. chooser() pops one
 * started-for-result intent per call, so helpers must be called in the order the activity started
 * them. setUp builds a fresh activity and then clears the log.
 */
package com.ralroria.scenariocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Plays another app's content provider: serves one file under a chosen display name. */
    public static class Host extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each host() call replaces both
         * fields, so only one file is served at a time.
         */
        static File file;
        static String name;

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Returns one row for any URI or projection, so a reader of the display name and size
         * always gets name and the current file length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {name, file.length()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // open's checked FileNotFoundException is rethrown unchecked, since openFile here
                // declares none.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Authority that URIs handed out by the activity are expected to carry.
     */
    static final String AUTHORITY = "com.ralroria.scenariocreator.fileprovider";
    /**
     * Its authority "host" matches the one host() registers; Host ignores the path.
     */
    static final Uri HOSTED = Uri.parse("content://host/file");

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Serves bytes as name through the Host provider, as a sending or picking app would. */
    static void host(String name, byte[] bytes) throws Exception {
        Host.file = File.createTempFile("host", null, RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(Host.file.toPath(), bytes);
        Host.name = name;
        // Registers Host under "host" so that HOSTED resolves to it.
        Robolectric.setupContentProvider(Host.class, "host");
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically across Robolectric's fresh applications.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup runs create, start and resume, so startup work such as the banner and the licence
        // check is done before the log is cleared.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // After this, logged() and unity() see only what the test itself triggers.
        ShadowLog.clear();
    }

    static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static boolean logged(String tag, String text) {
        // Substring match, so text may be part of a longer message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startShowsTheBannerAndChecksTheLicence() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // A second activity is built because setUp cleared the first one's startup log lines.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(logged("banner", "showBanner"));
        // The same code 4624 that LicInfoTest gets from requestSignature.
        assertTrue(logged("L", "signatureFailedToReceive - code 4624"));
        assertEquals("Scenario Creator", activity.getString(R.string.app_name));
    }

    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Arguments come as name/text pairs; an odd count throws at i + 1.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        // Read only after try-with-resources has closed the stream, which writes the zip's central
        // directory.
        return zip.toByteArray();
    }

    @Test
    public void importsAScenarioSentToTheRunningApp() throws Exception {
        host("scen.zip", zip("map/a.txt", "A", "../b.txt", "B"));
        // newIntent delivers the view to the running activity instead of starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, HOSTED));
        // The folder is named after the display name "scen.zip" without its extension.
        File dir = new File(activity.getFilesDir(), "scenarios/temp/scen");
        assertEquals("A", new String(Files.readAllBytes(new File(dir, "map/a.txt").toPath())));
        // The entry that would land outside the target is skipped.
        assertFalse(new File(dir.getParentFile(), "b.txt").exists());
        assertEquals(List.of("ScenarioCreator.OnScenarioImported(" + dir.getPath() + ")"), unity());
    }

    @Test
    public void importRejectsBadNamesAndIntentsWithoutData() throws Exception {
        // Resolved against scenarios/temp, "../x" would name scenarios/x, which must not be
        // created.
        host("../x.zip", zip("a.txt", "A"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, HOSTED));
        assertTrue(logged("MainActivity", "Invalid scenario name."));
        assertFalse(new File(activity.getFilesDir(), "scenarios/x").exists());

        // A view with no data is expected to log an error under "DTW" and send nothing to Unity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(logged("DTW", "error:"));
        assertEquals(List.of(), unity());
    }

    /** Installs an app of that package whose one activity takes filter. */
    ComponentName install(String pkg, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The activity must exist before its filter is added, so that queries for the filter's
        // action resolve to it.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void launchScenarioStartsTheGameWithAReadableUri() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName game = install("com.example.game", filter);

        assertTrue(activity.launchScenario("com.example.game", "scen"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        assertEquals(AUTHORITY, started.getData().getAuthority());
        // Only the prefix is fixed; the extension after "scen." is left to the activity.
        assertTrue(started.getData().getPath().startsWith("/scenarios/scen."));
        assertEquals("application/octet-stream", started.getType());
        assertEquals("scen", started.getStringExtra("PLAGUE_INC_SCENARIO"));
        // assertEquals on the flags means read permission is the only flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());

        assertFalse(activity.launchScenario("com.example.absent", "scen"));
    }

    /** The chooser that the activity started for result under request, and the intent it offers. */
    ShadowActivity.IntentForResult chooser(int request) {
        // Pops the next intent started for result, so each call consumes one.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(request, chooser.requestCode);
        return chooser;
    }

    static Intent offered(ShadowActivity.IntentForResult chooser) {
        // The share or pick intent that the chooser wraps in EXTRA_INTENT.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The ACTION_SEND inside the chooser that a share started. */
    Intent shared() {
        // Shares use request code 0.
        Intent send = offered(chooser(0));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareScenarioSendsTheScenarioFile() {
        assertTrue(activity.shareScenario("ignored", "scen"));
        Intent send = shared();
        // Scenario files go out as zip, translation files as "application/txt".
        assertEquals("application/zip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().startsWith("/scenarios/scen."));
        // A file outside the provider's scenarios folder cannot be served.
        assertFalse(activity.shareScenario("ignored", "../scen"));
    }

    @Test
    public void shareTranslationFileSendsTheTextFile() throws Exception {
        File text = new File(activity.getFilesDir(), "scenarios/tr.txt");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "hello".getBytes());
        assertTrue(activity.shareTranslationFile("ignored", "tr"));
        Intent send = shared();
        assertEquals("application/txt", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the stream back through the content resolver shows the URI maps to the file
        // written above.
        assertEquals("hello", new String(activity.getContentResolver().openInputStream(stream).readAllBytes()));
        assertFalse(activity.shareTranslationFile("ignored", "../tr"));
    }

    @Test
    public void storePageOpensTheMarketOrFallsBackToTheWeb() {
        // Robolectric records the market intent without checking whether anything handles it.
        activity.downloadPlagueInc();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // From here on, startActivity throws when no activity resolves the intent. The market link
        // then has no handler, and only the https browser installed below can take the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        install("com.example.browser", web);
        activity.downloadPlagueInc();
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https", page.getScheme());
        assertEquals("play.google.com", page.getHost());
    }

    /** Checks the picker that was opened and answers it with resultCode and data. */
    void pick(String type, int request, int resultCode, Intent data) {
        ShadowActivity.IntentForResult picker = chooser(request);
        assertEquals(type, offered(picker).getType());
        // Routes the result to the activity under the request code that chooser checked.
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
    }

    @Test
    public void selectImageSendsItsSizeAndACopy() throws Exception {
        host("p.png", new byte[] {1, 2, 3});
        // The three bytes are not a real image, so the 64 by 32 bounds come from this hint for
        // HOSTED.
        ShadowBitmapFactory.provideWidthAndHeightHints(HOSTED, 64, 32);
        activity.selectImage("Pick", "Obj", "OnImage");
        pick("image/*", 5, Activity.RESULT_OK, new Intent().setData(HOSTED));
        String answer = unity().get(0);
        assertTrue(answer.startsWith("Obj.OnImage(64||32||"));
        // The copy's path is what lies between the "64||32||" prefix and the closing parenthesis.
        File copy = new File(answer.substring("Obj.OnImage(64||32||".length(), answer.length() - 1));
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        // The copy holds all three served bytes.
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
    }

    @Test
    public void cancelledOrEmptyPicksSendNothing() throws Exception {
        host("p.png", new byte[] {1});
        activity.selectImage("Pick", "Obj", "OnImage");
        // A cancelled pick is ignored even though it carries data.
        pick("image/*", 5, Activity.RESULT_CANCELED, new Intent().setData(HOSTED));
        activity.selectImage("Pick", "Obj", "OnImage");
        // An OK result without data is ignored too, so neither pick sends a message.
        pick("image/*", 5, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(), unity());
    }

    @Test
    public void selectTranslationFileSendsACopyLineByLine() throws Exception {
        host("t.txt", "a\r\nb".getBytes());
        activity.selectTranslationFile("Pick", "Obj", "OnText");
        pick("text/plain", 6, Activity.RESULT_OK, new Intent().setData(HOSTED));
        String answer = unity().get(0);
        File copy = new File(answer.substring("Obj.OnText(".length(), answer.length() - 1));
        String n = System.lineSeparator();
        // Each line is rewritten with the platform separator, including after the last one: where
        // the separator is "\n", "a\r\nb" becomes "a\nb\n".
        assertEquals("a" + n + "b" + n, new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void receiptValuesAreEmptyUntilTheLicenceAnswers() {
        // With no licence answer yet, both values are sent empty, in call order.
        activity.loadReceiptSigData();
        activity.loadReceiptSignature();
        assertEquals(List.of("ScenarioCreator.OnReceiptSigDataLoaded()", "ScenarioCreator.OnReceiptSignatureLoaded()"), unity());
    }
}
