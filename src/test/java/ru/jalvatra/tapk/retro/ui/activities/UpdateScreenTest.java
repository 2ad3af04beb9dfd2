/*
 * Robolectric tests that drive MainActivity against a separate server process launched from
 * stubs/UpdateServer.java. Each test installs packages into the shadow package manager, builds the
 * activity, and pumps the main looper until the network threads have filled the update list.
 * Checks then read views by id, pick popup-menu items through ShadowPopupMenu, fire the swipe
 * listener directly, and edit the "KEY" preferences to steer what the next request sends. The
 * process is shared across tests and restarted only when a test asks for other arguments.
 * stopServer ends it after the class.
 */
package ru.jalvatra.tapk.retro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import ru.jalvatra.tapk.retro.R;
import ru.jalvatra.tapk.retro.ui.fragments.PreferencesFragment;

/** The jobs of the updates screen, run from MainActivity against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    /**
     * Static fields let one process outlive single tests. serverArgs records the arguments the
     * process was started with.
     */
    static Process server;
    static String serverArgs;
    MainActivity activity;

    /** Starts stubs/UpdateServer.java with these arguments, unless it already runs with them. */
    static void server(String... args) throws Exception {
        // Reuse needs a live process and the same joined arguments. server() joins to "", so after
        // a test started it with "4", the next plain server() call restarts it.
        if (server != null && server.isAlive() && String.join(" ", args).equals(serverArgs)) return;
        stopServer();
        // The JDK running the tests launches the source file directly. List.of throws
        // NullPointerException if the stub.classpath property is unset.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("stub.classpath"), "stubs/UpdateServer.java"));
        command.addAll(List.of(args));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        serverArgs = String.join(" ", args);
        // Reading the first output line blocks until the process prints its start line, so no
        // request is sent before it listens. With stderr merged, a startup failure's first line is
        // printed instead.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            // Waiting for the exit frees port 443 before a new process or test server binds it.
            server.destroy();
            server.waitFor();
        }
    }

    @Before
    public void startServer() throws Exception {
        // A reused process keeps the clients it issued. Each test's new application starts with
        // empty "KEY" preferences, so its first request is issued a fresh id.
        server();
    }

    static void install(String packageName, String version, int code) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.versionCode = code;
        // A new ApplicationInfo has flags 0, so these packages count as non-system and go into the
        // request.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Installing an existing package name replaces it, which lets a test change an installed
        // version mid-test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void start() {
        // setup() runs create, start, resume and visible. onCreate has therefore selected the
        // updates item, and its first request is under way, when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; the network runs on real threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, run before the final assertion fails the
        // test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Sleeping gives the network threads time to finish; idling then runs the work they
            // posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void waitForRows(int count) throws InterruptedException {
        // During a refresh the old row count can already match, so the bar must be gone as well.
        waitFor(() -> list().getChildCount() == count && activity.findViewById(R.id.bar).getVisibility() == View.GONE);
    }

    /** Installs Notes 2.0 and Camera 4.9, for which the catalog offers 2.1, 5.0 and 5.1-beta. */
    void startWithNotesAndCamera() throws InterruptedException {
        install("org.example.notes", "2.0", 20);
        install("org.example.camera", "4.9", 49);
        start();
        waitForRows(3);
    }

    LinearLayout list() {
        return activity.findViewById(R.id.container_update2);
    }

    /** The row whose new version reads so. */
    View row(String version) {
        // Rows are matched by their new-version text, so the first row with that text is returned.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (text(row, R.id.versions).equals(version)) return row;
        }
        throw new AssertionError("no row " + version);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String error() {
        return ((TextView) activity.findViewById(R.id.err)).getText().toString();
    }

    BadgeDrawable badge() {
        return ((BottomNavigationView) activity.findViewById(R.id.bottomnav_main)).getBadge(R.id.menu_update);
    }

    static void choose(View anchor, int item) {
        anchor.performClick();
        // The latest popup is the one the click just opened. Its listener is called directly with
        // the item found by id.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    void pullToRefresh() {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // mListener is a private field of SwipeRefreshLayout. Calling its listener starts a
        // refresh without a drag gesture, and renaming that field in the library breaks this
        // helper.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    @Test
    public void openingTheAppListsUpdatesWithBadge() throws Exception {
        install("org.example.notes", "2.0 бета", 20);
        install("org.example.camera", "4.9", 49);
        install("org.example.maps", "1.4", 14);
        start();
        // Four rows: Notes 2.1, Camera 5.0 and 5.1-beta, and Maps, whose offered name matches the
        // installed 1.4 but whose code differs.
        waitForRows(4);

        View notes = row("2.1");
        assertEquals("Notes", text(notes, R.id.appname));
        assertEquals("org.example.notes", text(notes, R.id.appcodename));
        // The server echoes the installed version name, so it must be sent as UTF-8.
        assertEquals("2.0 бета", text(notes, R.id.versions_old));
        TextView old = notes.findViewById(R.id.versions_old);
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, row("5.0").findViewById(R.id.warning_button).getVisibility());
        assertEquals(View.GONE, row("5.0").findViewById(R.id.beta_button).getVisibility());
        assertEquals(View.VISIBLE, row("5.1-beta").findViewById(R.id.beta_button).getVisibility());
        // Equal version names show the version codes.
        assertEquals("1.4 (14)", text(row("1.4 (15)"), R.id.versions_old));
        // No row is hidden yet, so all four count toward the badge.
        assertEquals(4, badge().getNumber());
        assertTrue(badge().isVisible());
    }

    @Test
    public void refreshDropsAnAppNowUpdatedWithSnackbar() throws Exception {
        install("org.example.notes", "2.0", 20);
        install("org.example.maps", "1.4", 14);
        start();
        waitForRows(2);

        // Notes is now at the offered version and code; Maps at the offered version 1.4 but not its code.
        install("org.example.notes", "2.1", 21);
        // menu2 starts a refresh. The overlay and the bar are checked straight away, before any
        // reply arrives.
        choose(activity.findViewById(R.id.menu_update_), R.id.menu2);
        View overlay = activity.findViewById(R.id.background_color);
        // With theming at its default, the overlay gets this colour; the settings test checks the
        // night value.
        assertEquals(0xCCFFFFFF, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar).getVisibility());
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Notes updated", snackbar.getText().toString());
        // Maps stays because only its version name matches the offer, not its code.
        waitForRows(1);
        assertEquals("Maps", text(list().getChildAt(0), R.id.appname));
    }

    @Test
    public void hideDimsOneVersionAndIgnoreEveryVersionAcrossRefresh() throws Exception {
        startWithNotesAndCamera();

        // p1 on Camera 5.0 dims only that row and moves it to the end. The badge falls from 3 to
        // 2.
        choose(row("5.0").findViewById(R.id.download), R.id.p1);
        assertEquals(0.3f, row("5.0").getAlpha(), 0);
        assertEquals(1f, row("5.1-beta").getAlpha(), 0);
        assertEquals(row("5.0"), list().getChildAt(2));
        assertEquals(2, badge().getNumber());

        // p2 dims 5.1-beta too. Notes is then the only counted row, so the badge reads 1.
        choose(row("5.1-beta").findViewById(R.id.download), R.id.p2);
        assertEquals(0.3f, row("5.1-beta").getAlpha(), 0);
        assertEquals(1, badge().getNumber());
        // After a refresh both Camera rows come back dimmed, so both choices outlive the reload.
        pullToRefresh();
        waitForRows(3);
        assertEquals(0.3f, row("5.0").getAlpha(), 0);
        assertEquals(0.3f, row("5.1-beta").getAlpha(), 0);
        assertEquals(1f, row("2.1").getAlpha(), 0);
        assertEquals(1, badge().getNumber());
    }

    @Test
    public void restoreShowsEveryRowOfTheApp() throws Exception {
        install("org.example.camera", "4.9", 49);
        start();
        waitForRows(2);

        // p2 on one Camera row dims both of its rows. With no counted row left, the badge is
        // hidden.
        choose(row("5.0").findViewById(R.id.download), R.id.p2);
        assertEquals(0.3f, row("5.1-beta").getAlpha(), 0);
        assertTrue(!badge().isVisible());
        // p1 on an ignored row restores every row of that app, and the badge returns to 2.
        choose(row("5.1-beta").findViewById(R.id.download), R.id.p1);
        assertEquals(1f, row("5.0").getAlpha(), 0);
        assertEquals(1f, row("5.1-beta").getAlpha(), 0);
        assertEquals(2, badge().getNumber());
    }

    @Test
    public void clearListAsksThenShowsEveryRow() throws Exception {
        startWithNotesAndCamera();
        choose(row("2.1").findViewById(R.id.download), R.id.p1);
        choose(row("5.0").findViewById(R.id.download), R.id.p2);
        assertTrue(!badge().isVisible());

        choose(activity.findViewById(R.id.menu_update_), R.id.menu1);
        // The negative answer keeps the hidden rows. Idling runs the click's work before the
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.3f, row("2.1").getAlpha(), 0);
        choose(activity.findViewById(R.id.menu_update_), R.id.menu1);
        // The positive answer undims every row, and all three count again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String version : new String[] {"2.1", "5.0", "5.1-beta"}) {
            assertEquals(1f, row(version).getAlpha(), 0);
        }
        assertEquals(3, badge().getNumber());
    }

    @Test
    public void searchFiltersByNameOrPackageAfterAPause() throws Exception {
        startWithNotesAndCamera();
        EditText search = activity.findViewById(R.id.search_update);

        // Filtering waits for a pause: the list keeps 3 rows until 300 ms of looper time pass.
        search.setText("CAM");
        assertEquals(3, list().getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, list().getChildCount());
        // Package names match as well as app names, and matching ignores case, since "CAM" finds
        // Camera.
        search.setText("example.notes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Notes", text(list().getChildAt(0), R.id.appname));
        // Clearing the box restores every row without the pause.
        search.setText("");
        assertEquals(3, list().getChildCount());

        search.setText("no such app");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView searchRow = (TextView) list().getChildAt(0);
        // With no match, the only child is a TextView offering a web search. Tapping it opens a
        // search URL with the query encoded, spaces as +.
        assertEquals("Search the web for \"no such app\"", searchRow.getText().toString());
        searchRow.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://duckduckgo.com/?q=no+such+app", intent.getDataString());
    }

    @Test
    public void tappingARowOpensItsPage() throws Exception {
        install("org.example.notes", "2.0", 20);
        start();
        waitForRows(1);
        // The click goes to the row's container_app_updates view, which opens the entry's url with
        // ACTION_VIEW.
        row("2.1").findViewById(R.id.container_app_updates).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://updates.example/apps/notes", intent.getDataString());
    }

    @Test
    public void errorRepliesShowTheirMessages() throws Exception {
        // Notes at 2.1 with code 21 gets no offer, so the all-updated message shows.
        install("org.example.notes", "2.1", 21);
        start();
        waitFor(() -> error().equals(activity.getString(R.string.updater_all_updated)));

        // The issued id with a wrong code gets the mismatch message. commit writes synchronously,
        // so the next request reads the new code.
        prefs("KEY").edit().putString("APIKEYCODE", "wrong").commit();
        pullToRefresh();
        waitFor(() -> error().equals(activity.getString(R.string.updater_empty_cient_code_missmatch)));
        // An id that was never issued gives the missing-id message.
        prefs("KEY").edit().putString("APIKEY", "unknown").commit();
        pullToRefresh();
        waitFor(() -> error().equals(activity.getString(R.string.updater_empty_cient_id)));

        // Left with system apps only, the request lists no package.
        PackageManager packages = activity.getPackageManager();
        shadowOf(packages).deletePackage("org.example.notes");
        // The test app itself is the only non-system package left. Flagging it and reinstalling it
        // removes it from the request.
        PackageInfo self = packages.getPackageInfo(activity.getPackageName(), 0);
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(packages).installPackage(self);
        pullToRefresh();
        waitFor(() -> error().equals(activity.getString(R.string.updater_empty_request)));

        // The restart accepts a different ApplicationId header, so requests get 401 and the
        // authorisation message. The restart also forgets every issued client.
        server("0", "another-app");
        pullToRefresh();
        waitFor(() -> error().equals(activity.getString(R.string.updater_autorisation)));

        // A 204 reply has no error stream; the fetch still ends and hides the bar.
        stopServer();
        char[] password = "updates".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/updates.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer noContent = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        noContent.setHttpsConfigurator(new HttpsConfigurator(ssl));
        noContent.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Length -1 tells the HTTP server that no body follows.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            pullToRefresh();
            waitFor(() -> activity.findViewById(R.id.bar).getVisibility() == View.GONE);
        } finally {
            // Stopping frees the port. The next server() call then launches a fresh process,
            // because the old one is dead.
            noContent.stop(0);
        }
    }

    @Test
    public void pendingRepliesAreRetriedTwiceFourSecondsApartThenTiming() throws Exception {
        // Four pending replies: the first load and its two retries use three, and the fourth is
        // left for the refresh below.
        server("4");
        install("org.example.notes", "2.0", 20);
        start();
        waitFor(() -> activity.findViewById(R.id.search_update).getVisibility() == View.VISIBLE);
        // The retry comes 4 s after the first reply: at 3.9 s no message shows, and at 4.0 s the
        // more-time message does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals("", error());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.updater_more_time), error());
        // Each round advances another 4 s until the second retry's pending reply ends in the
        // timing message.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return error().equals(activity.getString(R.string.updater_timing));
        });

        // The fourth pending reply comes to a refresh. Leaving the screen before its retry drops
        // the retry, and coming back gets the list.
        pullToRefresh();
        // pending_timer reaching 1 shows that the refresh received the fourth pending reply and
        // scheduled a retry.
        waitFor(() -> UpdateActivity.get().pending_timer == 1);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomnav_main);
        navigation.setSelectedItemId(R.id.menu_settings);
        // Five seconds pass the retry's time while the updates screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The new updates screen sends its own request, which is now answered, so one row appears.
        navigation.setSelectedItemId(R.id.menu_update);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRows(1);
    }

    @Test
    public void issuedClientIdIsSentAgainAndShownInSettings() throws Exception {
        install("org.example.notes", "2.0", 20);
        start();
        waitForRows(1);
        // The first reply's id and code were stored under APIKEY and APIKEYCODE.
        String id = prefs("KEY").getString("APIKEY", "");
        assertTrue(!id.isEmpty() && !prefs("KEY").getString("APIKEYCODE", "").isEmpty());
        pullToRefresh();
        waitForRows(1);
        // The repeated request with the same credentials is accepted: the error view stays gone
        // and the id is unchanged.
        assertEquals(View.GONE, activity.findViewById(R.id.err).getVisibility());
        assertEquals(id, prefs("KEY").getString("APIKEY", ""));

        ((BottomNavigationView) activity.findViewById(R.id.bottomnav_main)).setSelectedItemId(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // fa is the settings screen the navigation has just created.
        Preference clientId = PreferencesFragment.fa.findPreference("client_id");
        assertEquals(id, clientId.getSummary());
        // A new id arrives while the settings screen is open: the fetch thread refreshes it, which
        // must not touch the views from that thread.
        prefs("KEY").edit().putString("APIKEY", "next").commit();
        // updateClientID runs on a plain thread, as a fetch would. The summary changes only once
        // the main looper is idled.
        FutureTask<Void> fetch = new FutureTask<>(() -> PreferencesFragment.fa.updateClientID(), null);
        new Thread(fetch).start();
        fetch.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("next", clientId.getSummary());
    }

    @Test
    public void settingsSetRefreshOverlayColourAndBadge() throws Exception {
        install("org.example.notes", "2.0", 20);
        start();
        waitForRows(1);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomnav_main);
        navigation.setSelectedItemId(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListPreference) PreferencesFragment.fa.findPreference("theming")).setValue("night");
        ((SwitchPreferenceCompat) PreferencesFragment.fa.findPreference("badge")).setChecked(false);

        // Coming back builds a new updates screen, which reads the switched-off badge setting.
        navigation.setSelectedItemId(R.id.menu_update);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRows(1);
        assertTrue(!badge().isVisible());
        pullToRefresh();
        View overlay = activity.findViewById(R.id.background_color);
        // The night theme gives a dark overlay, against the light one in the refresh test.
        assertEquals(0xCC000000, ((ColorDrawable) overlay.getBackground()).getColor());
    }
}
