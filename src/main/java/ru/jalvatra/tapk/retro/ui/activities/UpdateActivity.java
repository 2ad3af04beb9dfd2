/*
 * Shows the list of app updates offered by a remote service. GetJsonTask POSTs the installed-app
 * list built by Utils.LoadApplications as JSON, parses the reply into Info entries held in
 * serverList, and updateListnew renders them as ApkAdapter rows and sets a badge on the bottom
 * navigation. The "updater" preferences hold two kinds of state that all these paths share: an int
 * per app name that marks an app as ignored when it is 0, and a JSON snapshot per app name plus id
 * that carries an entry's visibility between fetches and lets startUpdate spot entries that are
 * now installed. startUpdate runs on every resume, pull-to-refresh and menu refresh, and each
 * finished fetch rebuilds the list and then calls setupToolbar to wire the popup menu and the
 * delayed search. Server errors become on-screen text through messageError, and a "pending" reply
 * is retried on a timer counted by pending_timer.
 */
package ru.jalvatra.tapk.retro.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalvatra.tapk.retro.R;
import ru.jalvatra.tapk.retro.model.Info;
import ru.jalvatra.tapk.retro.ui.fragments.PreferencesFragment;
import ru.jalvatra.tapk.retro.utils.PreferencesHelper;
import ru.jalvatra.tapk.retro.utils.Utils;

/**
 * Fragment that lists available updates. A static reference to the most recently created view
 * owner is kept in instance so that nested listeners can reach the hosting activity through get().
 */
public class UpdateActivity extends Fragment {
    /**
     * Set in onAttach and used for preference access and for inflating rows. It stays set after
     * detach, so it is only meaningful while the fragment is attached.
     */
    private Context mContext;
    LinearLayout updateList;
    /**
     * Assigned in onCreateView, so startUpdate, updateListnew and the row menus depend on the view
     * having been created first. Keys are either a bare app name (an int flag) or an app name
     * joined with its id (a JSON snapshot).
     */
    SharedPreferences sp;
    /**
     * Body of the last successful read. It is kept as a field so the catch block in doInBackground
     * can still try to log an error_code from it.
     */
    String strCurrentLine = "";
    private BottomNavigationView mBottomNavigationView;
    PreferencesHelper mHelper;
    /**
     * While this is 1, a reply other than 200 has its error body read and mapped to messages
     * before the normal body is read.
     */
    int otladka = 1;
    View menu;
    /**
     * Held so setupToolbar can remove the previous watcher before adding a new one. setupToolbar
     * runs after every fetch, so without the removal each fetch would add another watcher to the
     * same field.
     */
    TextWatcher searchWatcher;
    /**
     * Number of delayed retries already made after an UPDATES_PENDING_RETURN_LATER reply. Each
     * user-started refresh resets it to 0, and while it is nonzero setupToolbar leaves the
     * progress bar and overlay showing.
     */
    int pending_timer=0;
    /**
     * Endpoint for both the fetch in GetJsonTask and the extra POST at the end of startUpdate.
     */
    public static final String url = "https://updates.example/api_updates.php";
    /**
     * Overwritten on each onCreateView, so get() returns the latest view owner.
     */
    static UpdateActivity instance;
    /**
     * Replaced rather than cleared by the fetch, by startUpdate and by the pending retry. Every
     * list rebuild and search filter reads from it.
     */
    private List<Info> serverList = new ArrayList<>();

    /**
     * Returns null until onCreateView has run at least once.
     */
    static UpdateActivity get() {
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so that rows and helpers have a Context before getActivity is used.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Set first so that get() works for any listener created below.
        instance = this;
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached.
        sp = getActivity().getSharedPreferences("updater", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.activity_update, container, false);
        updateList = rootView.findViewById(R.id.container_update2);
        // mHelper is needed by the refresh handler and by startUpdate to build the request and
        // read the theme and badge settings.
        mHelper = PreferencesHelper.getInstance(mContext);

        SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets the retry count so that a new pending reply gets its full two delayed
                // retries.
                pending_timer=0;
                startUpdate();
                // Sets the dimming overlay while loading. "auto" follows the system night-mode
                // bit, while "day" and "night" choose directly. Any other value leaves the overlay
                // as it was. For example, "auto" with night mode on gives #CC000000, which is
                // black at alpha 0xCC.
                String th = mHelper.getTheming();
                if (th.equals("auto")) {
                    switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                        case Configuration.UI_MODE_NIGHT_YES:
                            rootView.findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CC000000"));
                            break;
                        default:
                            rootView.findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CCffffff"));
                            break;
                    }
                } else {
                    if (th.equals("day")) {
                        rootView.findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CCffffff"));
                    } else {
                        if (th.equals("night")) {
                            rootView.findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CC000000"));
                        }
                    }
                }

                // Swaps any old error text for the blank placeholder and shows the progress bar.
                // setupToolbar hides the bar again when the fetch ends, provided pending_timer is
                // still 0.
                rootView.findViewById(R.id.err).setVisibility(View.GONE);
                rootView.findViewById(R.id.err_blank).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.bar).setVisibility(View.VISIBLE);

                // The swipe spinner stops at once, and the fragment's own bar shows progress
                // instead.
                pullToRefresh.setRefreshing(false);
            }
        });

        return rootView;
    }

    // True when the stored entry matches an installed package with the same version and version code
    private boolean isInstalled(JSONObject request, JSONObject stored) {
        try {
            JSONArray jArray = request.getJSONArray("packages");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = new JSONObject(jArray.get(i).toString());
                String packagename = json_data.getString("package_name");
                // Package names are matched with contains, so an installed name that is a substring
                // of the stored one also matches. The stored topic_id is compared with the
                // installed version_code. An empty stored object throws on getString and yields
                // false.
                if (stored.getString("package_name").contains(packagename)) {
                    if (json_data.getString("version").equals(stored.getString("version"))) {
                        if (json_data.getString("version_code").equals(stored.getString("topic_id"))) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on a new background thread. It starts a fetch, removes entries that the stored
     * snapshots show as now installed, and redraws the list when any were removed. On a first
     * resume serverList is still empty, so only the fetch does any work.
     */
    void startUpdate() {
        new Thread(() -> {
            // Builds the request JSON of installed apps. The same object is used for the fetch,
            // for the installed check and for the second POST.
            JSONObject request = Utils.LoadApplications(null, getActivity(), mHelper);
            GetJsonTask task = new GetJsonTask(url, request);
            // The loop below starts right away, so it reads serverList as left by earlier fetches
            // unless this task has already replaced it.
            task.execute();

            int updated = 0;
            List<Info> list = new ArrayList<>();
            for (Info info : serverList) {
                try {
                    // The default "{}" makes isInstalled return false, so an entry that was never
                    // persisted is always kept.
                    String jo = sp.getString(info.appName + info.appIdName, "{}");
                    JSONObject obt = new JSONObject(jo);
                    if (!isInstalled(request, obt)) {
                        list.add(info);
                    } else {
                        // Marks that at least one entry was dropped. The snackbar is posted to the
                        // UI thread and skipped when the view is gone.
                        updated = 1;

                        getActivity().runOnUiThread(() -> {
                            if (getView() == null) return;
                            Snackbar snackbar1 = Snackbar.make(getView(), info.appName + " " + getString(R.string.updater_some_updated), Snackbar.LENGTH_LONG);
                            // Moves the snackbar 180 pixels up from its default position.
                            snackbar1.getView().setTranslationY(-180);
                            snackbar1.show();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // When nothing was installed, the method stops here and the task's completion
            // refreshes the list. The second POST below is therefore sent only when some entry was
            // removed.
            if (updated == 0) {
                return;
            }

            // Keeps only the entries that are not installed. For example, if the list holds A, B
            // and C and only B matches its snapshot, the list becomes A and C.
            serverList = new ArrayList<>();
            for (Info info : list) {
                serverList.add(info);
            }
            // updateListnew touches views, so it is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                updateListnew();
            });


            // Sends the same request a second time. The reply is only logged and is not parsed.
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("ApplicationId", "YOUR_APPLICATION_ID");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(request.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                InputStream in = urlConnection.getInputStream();
                int i = in.available();
                byte b[] = new byte[i];
                in.read(b);
                urlConnection.disconnect();
                String xmlstring = new String(b);
                Log.e("TEST999", " " + xmlstring);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("TEST000", "ERROR");
            }
        }).start();

    }

    /**
     * Runs on the main thread after each fetch, through onPostExecute. It does nothing once the
     * view is gone.
     */
    void setupToolbar() {
        if (getView() != null) {
            EditText editText = getView().findViewById(R.id.search_update);
            editText.setVisibility(View.VISIBLE);
            editText.clearFocus();
            menu = getView().findViewById(R.id.menu_update_);
            menu.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.search_).setVisibility(View.VISIBLE);
        // Hides the bar and makes the overlay fully transparent only when no pending retry is
        // under way. During retries both stay visible until the retries run out.
        if(pending_timer==0){    
            getView().findViewById(R.id.bar).setVisibility(View.GONE);
            getView().findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }
        // Replaces any previous click listener on the menu button with one bound to the current
        // state.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.inflate(R.menu.update_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Shows everything again after confirmation. Each entry becomes
                            // visible, and app-name flags that are exactly 0 become 1. Names that
                            // were never flagged return -1 and are left untouched.
                            case R.id.menu1:
                                DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        for (Info info : serverList) {
                                            info.visible = true;
                                            if (sp.getInt(info.appName, -1) == 0) {
                                                sp.edit().putInt(info.appName, 1).commit();
                                            }
                                        }
                                        updateListnew();
                                    }
                                };
                                // Goes through the static instance to get an activity for the
                                // dialog builder.
                                message_dialog_yes_no(UpdateActivity.get().getActivity(), R.string.confirm_clear_list, yes);
                                break;
                            // Does the same as pull-to-refresh, but reaches views through
                            // getView() instead of the captured root view.
                            case R.id.menu2:
                                pending_timer=0;
                                startUpdate();

                                String th = mHelper.getTheming();
                                if (th.equals("auto")) {
                                    switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                                        case Configuration.UI_MODE_NIGHT_YES:
                                            getView().findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CC000000"));
                                            break;
                                        default:
                                            getView().findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CCffffff"));
                                            break;
                                    }
                                } else {
                                    if (th.equals("day")) {
                                        getView().findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CCffffff"));
                                    } else {
                                        if (th.equals("night")) {
                                            getView().findViewById(R.id.background_color).setBackgroundColor(Color.parseColor("#CC000000"));
                                        }
                                    }
                                }

                                getView().findViewById(R.id.err).setVisibility(View.GONE);
                                getView().findViewById(R.id.err_blank).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.bar).setVisibility(View.VISIBLE);
                                break;
                        }
                        // Returning false leaves the click unconsumed, and the popup still closes.
                        return false;
                    }
                });
                popup.show();
            }
        });


        // Removes the watcher from the previous call before adding a new one, so only one search
        // listener stays active.
        editText.removeTextChangedListener(searchWatcher);
        editText.addTextChangedListener(searchWatcher = new TextWatcher() {
            // Created while setupToolbar runs on the main thread, so the delayed filter also runs
            // there and can touch views.
            private final Handler handler = new Handler();
            private Runnable searchRunnable;


            @Override
            public void onTextChanged(CharSequence str, int start, int lengthBefore, int lengthAfter) {
                // Each change cancels any filter that is still waiting, so only the last pause in
                // typing triggers a search.
                handler.removeCallbacks(searchRunnable);
            }

            @Override
            public void beforeTextChanged(CharSequence str, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(searchRunnable);
                // An empty query shows every entry at once, with no delay. Rows follow serverList
                // order rather than the grouping that updateListnew applies.
                if (s.length() == 0) {
                    updateList.removeAllViews();
                    for (Info info : serverList) {
                        ApkAdapter adapter = new ApkAdapter(mContext, getActivity());
                        View inflate = adapter.getView(info, adapter);
                        updateList.addView(inflate);
                    }
                } else {
                    // Filter is applied after a short pause in typing
                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Matches when the lowercased query is a substring of the lowercased
                            // name or codename. For example, "no" matches an app named "Notes".
                            String queryLowerCase = s.toString().toLowerCase();
                            ArrayList<Info> filteredList = new ArrayList<>();
                            for (Info info : serverList) {
                                if (info.appName.toLowerCase().contains(queryLowerCase)
                                        || info.codename.toLowerCase().contains(queryLowerCase)) {
                                    filteredList.add(info);
                                }
                            }
                    updateList.removeAllViews();
                    // With no matches, a single tappable row is shown that opens the search link
                    // with the query appended. For example, "my app" is encoded as "my+app".
                    if (filteredList.isEmpty()) {
                        TextView inflate = new TextView(mContext);
                        inflate.setText(getString(R.string.updater_search_button, s.toString()));
                        inflate.setGravity(Gravity.CENTER);
                        inflate.setPadding(16, 26, 16, 26);
                        inflate.setTextColor(Color.WHITE);
                        inflate.setTextSize(15);
                        inflate.setBackgroundResource(R.color.colorCoolBlue);

                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String encodedQuery;
                                try {
                                    encodedQuery = URLEncoder.encode(s.toString(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    // UTF-8 is a charset that every Java platform must support, so
                                    // this branch is not reached in practice.
                                    throw new RuntimeException(e);
                                }
                                String url = getString(R.string.about_search_link) + encodedQuery;
                                Utils.openLink(getContext(), view, url, false);
                            }
                        });
                        updateList.addView(inflate);    
                    } else {
                        for (Info info : filteredList) {
                            ApkAdapter adapter = new ApkAdapter(mContext, getActivity());
                            View inflate = adapter.getView(info, adapter);
                            updateList.addView(inflate);
                        }
                    }
                        }
                    };
                    // The 300 ms delay means that typing "ab" and then "abc" within that time runs
                    // only the "abc" filter.
                    handler.postDelayed(searchRunnable, 300);
                }
            }
        });
        }
    }


    /**
     * Redraws the whole list from serverList and updates the badge. It must run on the main
     * thread.
     */
    void updateListnew() {
        updateList.removeAllViews();

        try {
            // Looks up the bottom navigation in the host activity once and reuses it. A
            // NullPointerException while detached is caught and leaves the field null.
            if (mBottomNavigationView == null) {
                mBottomNavigationView = getActivity().findViewById(R.id.bottomnav_main);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ArrayList<Info> newList1 = new ArrayList<>();
        ArrayList<Info> newList2 = new ArrayList<>();
        int updatedApps = 0;
        // Splits serverList into two groups. Entries whose app flag is not 0 and that are visible
        // come first and are counted. All others go to the second group. For example, A (visible,
        // no flag), B (visible, flag 0) and C (hidden) give [A], [B, C] and a count of 1.
        for (Info info : serverList) {
            if (sp.getInt(info.appName, 1) != 0) {
                if (info.visible) {
                    newList1.add(info);
                    updatedApps += 1;
                } else {
                    newList2.add(info);
                }
            } else {
                newList2.add(info);
            }
        }

        // When the navigation view was not found, the NullPointerException is caught and the badge
        // step is skipped.
        BadgeDrawable badgeDrawable = null;
        try {
            badgeDrawable = mBottomNavigationView.getOrCreateBadge(R.id.menu_update);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (badgeDrawable != null) {
            // The number is shown only when badges are enabled in settings and at least one entry
            // is shown. Otherwise the badge is cleared and hidden.
            if (mHelper.isBADGEEnabled() && updatedApps > 0) {
                badgeDrawable.setNumber(updatedApps);
                badgeDrawable.setVisible(true);
            } else {
                badgeDrawable.clearNumber();
                badgeDrawable.setVisible(false);
            }
        }


        for (Info info : newList1) {
            try {
                // Persisting each entry here is what lets isInstalled and the visible restore in
                // GetJsonTask find it on the next fetch.
                sp.edit().putString(info.appName + info.appIdName, info.toInfo().toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApkAdapter adapter = new ApkAdapter(mContext, getActivity());
            View inflate = adapter.getView(info, adapter);
            updateList.addView(inflate);
        }
        for (Info info : newList2) {
            try {
                // The snapshot is written before visible is cleared below. Its stored visibility
                // is therefore the value from before this pass, so an entry hidden only by its app
                // flag keeps visible true in storage.
                sp.edit().putString(info.appName + info.appIdName, info.toInfo().toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Rows in the second group are drawn dimmed, with the menu for showing them again.
            info.visible = false;
            ApkAdapter adapter = new ApkAdapter(mContext, getActivity());
            View inflate = adapter.getView(info, adapter);
            updateList.addView(inflate);
        }
    }

    /**
     * Reads the "mismatch" flag of a reply entry. A missing or non-boolean value counts as true.
     */
    private boolean warningChek(JSONObject entry) {
        boolean warning = false;
        try {
            warning =entry.getBoolean("mismatch");
        } catch (JSONException e) {
            return true;
        }
        return warning;
    }

    /**
     * Reads the "beta" flag of a reply entry. A missing or non-boolean value counts as true.
     */
    private boolean betaCheck(JSONObject entry) {
        boolean warning = false;
        try {
            warning =entry.getBoolean("beta");
        } catch (JSONException e) {
            return true;
        }
        return warning;
    }

    /**
     * Can be called from the background thread. It looks up the text there and posts only the view
     * change to the main looper.
     */
    void messageError(String str) {
        Log.e("TEST1239", str);
        // Most codes are matched exactly, but EMPTY_REQUEST and NO_ARCH_SUPPORT are matched by
        // substring, so text around those codes still maps. "Not Found" arrives as the HTTP reason
        // phrase. Any unknown code gives an empty string, which shows an empty error line.
        String ss = str.equals("RESOLVE") ? getString(R.string.updater_error_conn) :
                str.equals("ARRAY") ? getString(R.string.updater_error_key) :
                        str.equals("CONNECT") ? getString(R.string.updater_failed_connect) :
                                str.equals("complite") ? getString(R.string.updater_all_updated) :
                                        str.contains("EMPTY_REQUEST") ? getString(R.string.updater_empty_request) :
                                                str.equals("AUTORISATION") ? getString(R.string.updater_autorisation) :
                                                        str.equals("TIMING") ? getString(R.string.updater_timing) : 
                                                        str.equals("MORETIME") ? getString(R.string.updater_more_time) :
                                                                str.equals("JSONERROR") ? getString(R.string.updater_json) :
                                                                        str.equals("Not Found") ? getString(R.string.updater_404) :
                                                                                str.contains("NO_ARCH_SUPPORT") ? getString(R.string.updater_no_arch) :
                                                                                str.equals("UPDATES_PENDING_RETURN_LATER") ? "Думаем" :
                                                                                        str.equals("CLIENT_ID_NOT_FOUND") ? getString(R.string.updater_empty_cient_id) :
                                                                                                str.equals("CLIENT_CODE_MISSMATCH") ? getString(R.string.updater_empty_cient_code_missmatch) : "";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Does nothing if the view was destroyed before the post ran.
                if (getView() == null) return;
                getView().findViewById(R.id.err_blank).setVisibility(View.GONE);
                getView().findViewById(R.id.err).setVisibility(View.VISIBLE);
                TextView textview = getView().findViewById(R.id.err);
                textview.setText(ss);
            }
        });
        }

    /**
     * Fetches updates off the main thread. doInBackground always returns null, so onPostExecute
     * runs the same list rebuild after both success and failure.
     */
    public class GetJsonTask extends AsyncTask<Void, Void, View> {
        private String URL;
        private JSONObject jsonObjSend;

        public GetJsonTask(String URL, JSONObject jsonObjSend) {
            this.URL = URL;
            this.jsonObjSend = jsonObjSend;
        }

        @Override
        protected void onPostExecute(View result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the main thread, so this post only delays the rebuild
            // until the current message is done.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateListnew();
                    // setupToolbar follows the rebuild so that search and menus work on the fresh
                    // serverList.
                    setupToolbar();
                }
            });
        }

        @Override
        protected View doInBackground(Void... unused) {
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(URL).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("ApplicationId", "YOUR_APPLICATION_ID");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Only the connect phase is limited to 15 seconds.
                urlConnection.setConnectTimeout(15000);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(jsonObjSend.toString().getBytes("UTF-8"));
                // The output stream stays open until the body has been read at the end.
                wr.flush();

                String errorString = "";
                // getResponseCode sends the request and blocks until the status line arrives.
                if ((otladka == 1 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)){
                    BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getErrorStream())));
                    int error = urlConnection.getResponseCode();
                    String message = urlConnection.getResponseMessage();
                    String errorLine;
                    // Each line of the error body is handled as a complete JSON reply, so one
                    // message is produced per line.
                    while ((errorLine = br.readLine()) != null) {
                        System.out.println("ОТЛАДКА 2");

                        if (error == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            messageError("AUTORISATION");
                        } else if (error == HttpURLConnection.HTTP_BAD_REQUEST) {
                            try {
                                JSONObject reply = new JSONObject(errorLine);
                                errorString = reply.getString("error_code");
                                System.out.println(errorString);
                                if (errorString.equals("UPDATES_PENDING_RETURN_LATER")){
                                    // Allows two delayed retries. The first pending reply raises
                                    // the count from 0 to 1 and retries, and the second raises it
                                    // to 2 and retries. A third pending reply shows the TIMING
                                    // text and hides the bar.
                                    if (pending_timer >= 2) {
                                        messageError("TIMING");
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            if (getView() != null) getView().findViewById(R.id.bar).setVisibility(View.GONE);
                                        });
                                    }else{
                                        // Server is still preparing updates: retry after a delay
                                        pending_timer += 1;
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                // The screen was left: no retry, its next start fetches anew.
                                                if (getView() == null) return;
                                                messageError("MORETIME");
                                                System.out.println("YES");
                                                getView().findViewById(R.id.bar).setVisibility(View.VISIBLE);
                                                // Empties the list so the retried fetch fills it
                                                // from scratch.
                                                serverList = new ArrayList<>();
                                                JSONObject request = Utils.LoadApplications(null, getActivity(), mHelper);
                                                GetJsonTask task = new GetJsonTask(URL, request);
                                                task.execute();
                                                }
                                        }, 4000);
                                    }
                                }else{
                                    System.out.println("2");
                                    messageError(errorString);
                                }
                            } catch (JSONException e) {
                                messageError("JSONERROR");
                            }
                        } else {
                            // For any other status, the error_code from the body is used, or the
                            // HTTP reason phrase when the line is not JSON.
                            try {
                                JSONObject reply = new JSONObject(errorLine);
                                errorString = reply.getString("error_code");
                                messageError(errorString);
                            } catch (JSONException e) {
                                messageError(message);
                            }
                        }
                    }
                }

                // For status codes of 400 and above, getInputStream throws an IOException, so
                // control moves to the catch block after the error messages above have been
                // posted.
                strCurrentLine = readMultipleLinesResponse(urlConnection);
                JSONObject response = new JSONObject(strCurrentLine);

                // getString throws when a key is missing, which sends the whole reply to the catch
                // block.
                String clientid = response.getString("client_id");
                String clientcode = response.getString("client_code");
                String stat = response.getString("updates_count");
                JSONArray jArray = null;

                if ((clientid != null)) {
                    // Stores the client id and code from the reply in the "KEY" preferences under
                    // APIKEY and APIKEYCODE. Any exception from the settings screen refresh is
                    // ignored.
                    getActivity().getSharedPreferences("KEY", Context.MODE_PRIVATE).edit().putString("APIKEY", clientid).commit();
                    try {
                        PreferencesFragment.fa.updateClientID();
                    } catch (Exception e) {

                    }
                }
                if ((clientcode != null)) {
                    getActivity().getSharedPreferences("KEY", Context.MODE_PRIVATE).edit().putString("APIKEYCODE", clientcode).commit();
                }

                try {
                    // A reply without "updates" leaves jArray null, and the loop below then throws
                    // into the outer catch.
                    jArray = response.getJSONArray("updates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Refers to the same "updater" file as the field and shadows it inside this
                // method.
                SharedPreferences sp = getActivity().getSharedPreferences("updater", Context.MODE_PRIVATE);
                // parseInt throws on a non-numeric count, which goes to the catch block. A count
                // of 0 shows the all-updated text and keeps serverList as it was. Any other count
                // starts a fresh list.
                if (Integer.parseInt(stat) == 0) {
                    messageError("complite");
                } else {
                    serverList = new ArrayList<>();
                }
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject json = jArray.getJSONObject(i);
                        Info appinfo = new Info(json);

                        // Restores visibility from the snapshot stored under the same name and id.
                        // For example, an entry hidden under name "App" and id "123" stays hidden,
                        // while a reply with id "124" finds no snapshot and keeps the visibility
                        // that Info sets.
                        JSONObject jo = new JSONObject(sp.getString(appinfo.appName + appinfo.appIdName, "{}"));
                        if (jo.length() != 0) {
                            appinfo.visible = jo.getBoolean("visible");
                        }
                        appinfo.mismatch=warningChek(json);
                        appinfo.beta=betaCheck(json);


                        serverList.add(appinfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                wr.close();
                urlConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf turns a missing message into "null", so the contains checks below
                // run on every exception. Failures matching none of the three texts show no
                // message.
                String ss = String.valueOf(e.getMessage());
                if (ss.contains("Unable to resolve host")) {
                    messageError("RESOLVE");
                } else if (ss.contains("Unterminated array")) {
                    messageError("ARRAY");
                } else if (ss.contains("failed to connect")) {
                    messageError("CONNECT");
                }
                // Logs the error_code from the last body read, if that body is JSON.
                try {
                    JSONObject response = new JSONObject(strCurrentLine);
                    Log.d("ErrorCode", response.getString("error_code"));
                } catch (JSONException e1) {

                }
            }
            return null;
        }
    }

    /**
     * Reads the whole body as UTF-8 and drops line breaks. In JSON, line breaks only act as
     * whitespace between tokens, so the parsed value is unchanged.
     */
    public String readMultipleLinesResponse(HttpsURLConnection connection) throws Exception {
        String res = "";
        String inputLine = "";
        if (connection == null) {
            // A null connection is reported as an Exception with the message "!".
            throw new Exception("!");
        }
        InputStream istream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
        while ((inputLine = reader.readLine()) != null)
            res += inputLine;
        reader.close();
        return res;
    }

    /**
     * Shows a cancellable confirmation dialog. Only the positive button runs the given listener.
     */
    public void message_dialog_yes_no(Activity activity, int message, DialogInterface.OnClickListener yes) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, yes)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }


    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the package's application flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }


    /**
     * A new instance is created for every row and used only to build that row's view. The view
     * fields are overwritten on each getView call.
     */
    public class ApkAdapter extends FrameLayout {
        ImageView logo;
        TextView versions_old;
        TextView name;
        TextView versions;
        TextView codename;
        LinearLayout full;
        View download;
        private Activity activity;

        public ApkAdapter(Context context, FragmentActivity activity) {
            super(context);
            this.activity = activity; 
            if (context == null) context = getContext().getApplicationContext();
        }

        public View getView(Info info, View view) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The row is inflated with no parent and returned for the caller to add to the list.
            View rowView = inflater.inflate(R.layout.apklist_item, null);

            full = rowView.findViewById(R.id.container_app_updates);
            name = rowView.findViewById(R.id.appname);
            codename = rowView.findViewById(R.id.appcodename);
            versions = rowView.findViewById(R.id.versions);
            versions_old = rowView.findViewById(R.id.versions_old);
            logo = rowView.findViewById(R.id.logo);
            download = rowView.findViewById(R.id.download);
            
            // The warning and beta markers are hidden unless the entry's flags are true.
            if(info.mismatch){
                rowView.findViewById(R.id.warning_button).setVisibility(View.VISIBLE);
            }
            if(info.beta){
            rowView.findViewById(R.id.beta_button).setVisibility(View.VISIBLE);
            }
            // Hidden rows are drawn at 30% opacity. Their menu can show the app again by setting
            // its name flag to 1 and making every entry with that name visible.
            if (!info.visible) {
                rowView.setAlpha(0.3f);
                rowView.findViewById(R.id.download).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(activity, view);
                        popup.inflate(R.menu.item_update_menu2);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.p1:
                                        sp.edit().putInt(info.appName, 1).commit();
                                        for (Info i : serverList) {
                                            if (i.appName.equals(info.appName)) {
                                                i.visible = true;
                                            }
                                        }
                                        updateListnew();
                                        break;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
            } else {
                // Visible rows offer two menu choices. p1 hides only this entry, and the next
                // updateListnew persists that in its snapshot. p2 ignores the app by name with
                // flag 0, which keeps all of its entries in the dimmed group across fetches.
                rowView.findViewById(R.id.download).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(activity, view);
                        popup.inflate(R.menu.item_update_menu);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.p1:
                                        info.visible = false;
                                        updateListnew();
                                        break;
                                    case R.id.p2:
                                        sp.edit().putInt(info.appName, 0).commit();
                                        updateListnew();
                                        break;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
            }


            // Tapping anywhere in the row body opens the entry's TbxUrl.
            full.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openLink(getContext(), rowView, info.TbxUrl, true);
                }
            });
            name.setText(info.appName);

            // When the version strings are equal, the ids are added to tell the builds apart. For
            // example, "2.1" with old id 57 and new id 58 shows "2.1 (58)" and, struck through,
            // "2.1 (57)".
            if (info.oldVersion.equals(info.AppVersion)) {
                versions.setText(Html.fromHtml(info.AppVersion + " (" + info.appIdName + ")"));
                versions_old.setText(Html.fromHtml("<s>" + info.oldVersion + " (" + info.oldappIdName + ")" + "</s>"));
                versions_old.setPaintFlags(versions_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                versions.setText(Html.fromHtml(info.AppVersion));
                versions_old.setText(Html.fromHtml("<s>" + info.oldVersion + "</s>"));
                versions_old.setPaintFlags(versions_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            codename.setText(info.codename);
            // Glide ties the load to this view, shows a placeholder while loading and shows apk_1
            // if the load fails.
            Glide.with(this)
                    .load(info.image)
                    .placeholder(R.drawable.placeholder_app_icon)
                    .error(R.drawable.apk_1)
                    .into(logo);


            return rowView;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen starts a new fetch and the installed-entry check.
        startUpdate();
    }
}
