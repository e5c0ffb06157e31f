/*
 * Drives the whole client flow. onCreate opens the pairing screen or the computer list depending
 * on whether a token is saved. Pairing stores the host and token in the "pocket" preferences, and
 * call sends that token as a bearer header on every later request. A computer's task or project
 * list is drawn from ListCache first and then refreshed. Tapping a row leads through
 * newProjectChat or reviewHandoff to onHandoffSend, which posts the instruction and returns to the
 * task list. The listener classes forward dialog and button events into the package-visible on...
 * methods, and the settings sheet edits the voice values that dictate reads.
 */
package com.elnetia.codexmobile;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one screen of the app: pairing, the host's computers, a computer's tasks and projects, new
 * chats and handoffs, and the settings sheet. Views are built in code. Calls to the host run on one
 * worker thread and their replies are posted back to the main thread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Text colours resolved in onCreate before the first screen is built; every text helper reads
     * them, so they must be set before any view is created.
     */
    int INK, MUTED;
    private SharedPreferences prefs;
    private ProductMetrics metrics;
    private ListCache cache;
    private CloudVoicePanel voice;
    /**
     * One thread, so requests to the host run one at a time in the order call queued them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; call posts each Reply through it, so replies may touch views
     * directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The draft that waits for the microphone permission.
     */
    private TextInputEditText voiceDraft;

    /**
     * Runs on the main thread with the parsed answer on success, otherwise with an error message;
     * anything it throws is caught by call and shown as a toast.
     */
    interface Reply { void done(JSONObject answer, String error) throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INK = getColor(R.color.pocket_ink);
        MUTED = getColor(R.color.pocket_muted);
        prefs = getSharedPreferences("pocket", MODE_PRIVATE);
        String version = "";
        // If the package lookup fails, the version stays empty and metrics still start.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
        metrics = new ProductMetrics(this, version);
        metrics.flush();
        metrics.event("app_open");
        cache = new ListCache(new PreferenceStore(this));
        voice = new CloudVoicePanel(this);
        // A saved token is the only test of being paired; the host is not contacted here, so a
        // token the host no longer accepts surfaces later as call's 401 message.
        if (prefs.contains("token")) showComputers(); else showPair();
        // The consent dialog can't be cancelled, so the user has to press one of the two buttons
        // and metrics.choose records that choice.
        if (!metrics.chosen()) {
            new AlertDialog.Builder(this).setTitle("帮助改进")
                    .setMessage("是否分享匿名使用统计？只记录用了哪些功能，不含对话、代码和语音。可随时在设置中关闭或删除。")
                    .setCancelable(false)
                    .setPositiveButton("分享", (d, w) -> metrics.choose(true))
                    .setNegativeButton("不分享", (d, w) -> metrics.choose(false)).show();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued requests that have not started yet, so their replies never
        // arrive.
        voice.close();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, rounded: 48 dp at density 2.75 gives 132 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    TextView bold(String value, int size) {
        TextView view = text(value, size, INK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Primary buttons keep the Material default colours; secondary ones get the surface-variant
     * tint and ink text. showComputer uses this to mark the active tab.
     */
    Button button(String label, boolean primary) {
        MaterialButton view = new MaterialButton(this);
        view.setText(label);
        view.setAllCaps(false);
        if (!primary) {
            view.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.pocket_surface_variant)));
            view.setTextColor(INK);
        }
        return view;
    }

    /**
     * Spacer 1 px wide and the given dp high; it only makes sense in a vertical layout.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    /**
     * Shared by full screens and bottom sheets: a padded vertical column with title, muted
     * subtitle and a 16 dp gap, to which the caller appends its views.
     */
    LinearLayout sheetContent(String title, String subtitle) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(24));
        body.addView(bold(title, 22));
        body.addView(text(subtitle, 13, MUTED));
        gap(body, 16);
        return body;
    }

    /**
     * Replaces the activity's whole content, so each screen drops the previous one; replies still
     * pending for the old screen write into views that are no longer shown.
     */
    private LinearLayout screen(String title, String subtitle) {
        LinearLayout body = sheetContent(title, subtitle);
        setContentView(scroll(body));
        return body;
    }

    private ScrollView scroll(View body) {
        ScrollView view = new ScrollView(this);
        view.addView(body);
        return view;
    }

    private EditText field(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setSingleLine(true);
        return view;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Takes alternating keys and values. An odd count fails at pairs[i + 1], and a non-String key
     * fails at the cast. A JSONException, such as for a null key, is rethrown unchecked, and a
     * null value leaves its key out.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return value;
    }

    private static String ago(long time) {
        // Clamped at zero, so a future timestamp reads as just now. A missing timestamp, read as 0
        // by optLong, becomes days since the epoch.
        long minutes = Math.max(0, System.currentTimeMillis() - time) / 60000;
        // Bands are: under 1 minute; under 60 minutes in minutes; under 1440 in whole hours;
        // otherwise whole days. Example: 150 minutes gives 2 hours and 3000 minutes gives 2 days.
        return minutes < 1 ? "刚刚" : minutes < 60 ? minutes + " 分钟前" : minutes < 1440 ? minutes / 60 + " 小时前" : minutes / 1440 + " 天前";
    }

    private String host() { return prefs.getString("host", ""); }

    /**
     * Every cache read and write is keyed with this, built from the host and token saved at the
     * moment of the call.
     */
    private String scope() { return ListCache.scope(host(), prefs.getString("token", "")); }

    /**
     * Sends one request to the host on the worker. The reply gets the answer, or the host's
     * {"error"} text, or the connection's message.
     */
    private void call(String host, String method, String path, JSONObject body, Reply reply) {
        // Read on the calling thread before queuing, so the request carries the token saved when
        // it was made; with none saved, as during pairing, no Authorization header is sent.
        String token = prefs.getString("token", null);
        worker.execute(() -> {
            JSONObject answer = null;
            String error = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(host + path).openConnection();
                try {
                    // 10 s to connect and 30 s per read; a timeout falls into the catch below and
                    // is reported as a connection failure.
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(30000);
                    c.setRequestMethod(method);
                    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                    if (body != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                    }
                    int status = c.getResponseCode();
                    // Status 400 and above reads the error stream, which may be null; a null
                    // stream counts as an empty body.
                    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                    // The body is read with a bound of 4 << 20 = 4194304 bytes and decoded as
                    // UTF-8.
                    String raw = in == null ? "" : new String(QwenAsrClient.readBounded(in, 4 << 20), StandardCharsets.UTF_8);
                    // An empty body becomes an empty object, so a success without a body still
                    // gives a non-null answer. A body that isn't a JSON object throws and is
                    // reported through the catch as a connection failure.
                    JSONObject value = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                    // A 401 always gets the re-pair message, whatever the body says. Other errors
                    // use the host's "error" field, or fall back to the status; a 500 without that
                    // field reports the code 500.
                    if (status < 400) answer = value;
                    else error = status == 401 ? "配对已失效，请在设置中退出后重新配对" : value.optString("error", "主机返回错误 " + status);
                } finally {
                    // Runs on success and failure alike once the connection object exists.
                    c.disconnect();
                }
            } catch (Exception e) {
                error = "无法连接主机：" + e.getMessage();
            }
            // Copied into final locals so the posted lambda can capture them.
            JSONObject result = answer;
            String failure = error;
            main.post(() -> {
                // An exception from the Reply, such as getString on a missing field, becomes a
                // toast instead of crashing the main thread.
                try { reply.done(result, failure); } catch (Exception e) { toast("主机的回复无法读取：" + e.getMessage()); }
            });
        });
    }

    private void showPair() {
        LinearLayout body = screen("配对电脑", "在电脑上打开主机，填入它显示的地址和配对码。");
        // Prefilled with the saved host, or empty when none is saved.
        EditText address = field("主机地址，例如 http://电脑名:8787", prefs.getString("host", ""));
        EditText code = field("配对码", "");
        TextView status = text("", 14, MUTED);
        Button pair = button("配对", true);
        body.addView(address);
        body.addView(code);
        gap(body, 8);
        body.addView(status);
        gap(body, 16);
        // -1 is MATCH_PARENT: a full-width button 48 dp tall.
        body.addView(pair, new LinearLayout.LayoutParams(-1, dp(48)));
        pair.setOnClickListener(new PairClickListener(this, address, code, status, pair));
    }

    void onPairClick(EditText address, EditText code, TextView status, Button pair, View view) {
        String host = address.getText().toString().trim();
        String value = code.getText().toString().trim();
        // The address is checked first, so with both fields empty only the address message shows.
        if (host.isEmpty() || value.isEmpty()) {
            status.setText(host.isEmpty() ? "请填写主机地址" : "请填写配对码");
            return;
        }
        String base = (host.contains("://") ? host : "http://" + host).replaceAll("/+$", "");
        // Disabled while the request is pending so repeated taps don't send more pair requests;
        // the reply re-enables it whatever the outcome.
        pair.setEnabled(false);
        status.setText("正在配对…");
        call(base, "POST", "/pair", json("code", value), (answer, error) -> {
            pair.setEnabled(true);
            if (error != null) {
                status.setText(error);
                return;
            }
            // Host and token are saved together in one edit. If the reply has no token, getString
            // throws first, call shows the unreadable-reply toast, and nothing is saved.
            prefs.edit().putString("host", base).putString("token", answer.getString("token")).apply();
            metrics.event("pair_success");
            showComputers();
        });
    }

    private void showComputers() {
        LinearLayout body = screen("我的电脑", host());
        TextView status = text("正在读取电脑列表…", 14, MUTED);
        body.addView(status);
        // Each row's listeners capture that row's own computer object, so taps act on the right
        // one.
        call(host(), "GET", "/computers", null, (answer, error) -> {
            if (error != null) {
                status.setText(error);
                return;
            }
            // A reply without a "computers" array throws here; call turns that into a toast, and
            // the loading text stays.
            JSONArray list = answer.getJSONArray("computers");
            status.setText(list.length() == 0 ? "主机上还没有电脑" : "选择一台电脑");
            for (int i = 0; i < list.length(); i++) {
                JSONObject computer = list.getJSONObject(i);
                LinearLayout row = new LinearLayout(this);
                Button open = button(computer.optString("name"), true);
                open.setOnClickListener(v -> showComputer(computer, "tasks"));
                Button remove = button("移除", false);
                remove.setOnClickListener(v -> removeComputer(computer));
                // Width 0 with weight 1 lets the open button take the free width, while remove
                // keeps its wrap-content width (-2).
                row.addView(open, new LinearLayout.LayoutParams(0, dp(48), 1));
                row.addView(remove, new LinearLayout.LayoutParams(-2, dp(48)));
                body.addView(row);
            }
        });
    }

    private void removeComputer(JSONObject computer) {
        // The id is passed through Uri.encode when put into the path, so characters such as
        // slashes or spaces stay inside one path segment.
        String id = computer.optString("id");
        new AlertDialog.Builder(this).setTitle("移除 " + computer.optString("name") + "？")
                .setMessage("主机会忘记这台电脑，手机上缓存的列表也会删除。")
                .setPositiveButton("移除", (d, w) -> call(host(), "DELETE", "/computers/" + Uri.encode(id), null, (answer, error) -> {
                    // On failure nothing changes on the phone; on success the cached lists for
                    // this computer are dropped under the current scope and the list is fetched
                    // again.
                    if (error != null) {
                        toast(error);
                        return;
                    }
                    cache.removeComputer(scope(), id);
                    showComputers();
                }))
                .setNegativeButton("取消", null).show();
    }

    private void showComputer(JSONObject computer, String kind) {
        // Any kind other than "tasks" is shown as projects.
        boolean tasks = "tasks".equals(kind);
        LinearLayout body = screen(computer.optString("name"), tasks ? "任务" : "项目");
        LinearLayout bar = new LinearLayout(this);
        Button back = button("电脑", false), taskTab = button("任务", tasks), projectTab = button("项目", !tasks), refresh = button("刷新", false);
        back.setOnClickListener(v -> showComputers());
        taskTab.setOnClickListener(v -> showComputer(computer, "tasks"));
        projectTab.setOnClickListener(v -> showComputer(computer, "projects"));
        // The four buttons share the bar equally by weight.
        for (Button item : new Button[]{back, taskTab, projectTab, refresh}) bar.addView(item, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(bar);
        TextView status = text("", 13, MUTED);
        body.addView(status);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        metrics.event(tasks ? "tasks_view" : "projects_view");
        // A cached snapshot is drawn before the network reply so the screen has content at once;
        // the status then shows its age, and refresh appends its progress to that text.
        ListCache.Snapshot snapshot = cache.get(scope(), computer.optString("id"), kind);
        if (snapshot != null) {
            draw(computer, kind, snapshot.items(), list);
            status.setText("缓存于" + ago(snapshot.savedAt));
        }
        refresh.setOnClickListener(v -> refresh(computer, kind, status, list));
        // Every opening starts a refresh; the refresh button reuses the same status and list
        // views.
        refresh(computer, kind, status, list);
    }

    private void refresh(JSONObject computer, String kind, TextView status, LinearLayout list) {
        String id = computer.optString("id");
        ListCache.Request request = cache.begin(scope(), id, kind);
        // A null request from begin means ListCache won't start a refresh now; nothing is shown or
        // sent.
        if (request == null) return;
        // Appended rather than replaced, so the cache age stays visible while loading.
        status.setText(status.getText() + " · 正在刷新…");
        call(host(), "GET", "/computers/" + Uri.encode(id) + "/" + kind, null, (answer, error) -> {
            // A reply without an "items" array is handled like an error.
            JSONArray items = error == null ? answer.optJSONArray("items") : null;
            if (items == null) {
                // The status changes only if failed accepts the request. The suffix tells the user
                // that the rows still shown come from the cache, judged by whether the list has
                // any rows.
                if (cache.failed(request)) status.setText("刷新失败：" + (error == null ? "主机返回的列表无效" : error) + (list.getChildCount() > 0 ? "。显示的是缓存" : ""));
                return;
            }
            // If complete rejects the request, the reply is dropped and the screen keeps what it
            // shows.
            if (!cache.complete(request, items, System.currentTimeMillis())) return;
            status.setText("已更新");
            // Draws the result of ListCache.normalize for this kind, not the raw items.
            draw(computer, kind, ListCache.normalize(kind, items), list);
        });
    }

    private void draw(JSONObject computer, String kind, JSONArray items, LinearLayout list) {
        boolean tasks = "tasks".equals(kind);
        // Old rows are cleared first, so a fresh reply replaces the cached rows instead of adding
        // to them.
        list.removeAllViews();
        if (items.length() == 0) list.addView(text(tasks ? "还没有任务" : "还没有项目", 14, MUTED));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(10), 0, dp(10));
            if (tasks) {
                row.addView(bold(item.optString("title"), 16));
                row.addView(text(item.optString("cwd") + " · " + ago(item.optLong("updated_at")), 13, MUTED));
                // A task tap opens the review with the task as target, its cwd, newChat false and
                // an empty instruction.
                row.setOnClickListener(v -> reviewHandoff(computer, item, item.optString("cwd"), false, ""));
            } else {
                JSONArray roots = item.optJSONArray("availableRoots");
                StringBuilder detail = new StringBuilder();
                // Each root is followed by " · ", then the task count: roots a and b with 3 tasks
                // give "a · b · 3 个任务".
                for (int r = 0; roots != null && r < roots.length(); r++) detail.append(roots.optString(r)).append(" · ");
                detail.append(item.optInt("taskCount")).append(" 个任务");
                if (item.optBoolean("inferred")) detail.append(" · 推断的项目");
                // A project whose "available" is missing or false gets the no-directory note.
                if (!item.optBoolean("available")) detail.append(" · 电脑上没有可用目录");
                row.addView(bold(item.optString("name"), 16));
                row.addView(text(detail.toString(), 13, MUTED));
                row.setOnClickListener(v -> newProjectChat(computer, item));
            }
            list.addView(row);
        }
    }

    private void newProjectChat(JSONObject computer, JSONObject project) {
        JSONArray available = project.optJSONArray("availableRoots");
        // A project without roots can't start a chat, so this stops with a toast before any dialog
        // is built.
        if (available == null || available.length() == 0) {
            toast("这个项目在电脑上没有可用目录");
            return;
        }
        String[] roots = new String[available.length()];
        for (int i = 0; i < roots.length; i++) roots[i] = available.optString(i);
        TextInputLayout layout = new TextInputLayout(this);
        TextInputEditText input = new TextInputEditText(layout.getContext());
        layout.addView(input);
        layout.setHint("第一条指令");
        layout.setPadding(dp(20), dp(8), dp(20), 0);
        // The custom end icon makes the mic a button that dictates into this input.
        layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        layout.setEndIconDrawable(R.drawable.ic_mic);
        layout.setEndIconContentDescription("语音输入");
        layout.setEndIconOnClickListener(v -> dictate(input));
        String name = project.optString("name");
        // The title starts with the first root, matching item 0, which is checked at first.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(name + " · " + roots[0])
                .setSingleChoiceItems(roots, 0, new RootChoiceListener(this, computer, name, roots[0], project))
                .setView(layout)
                .setPositiveButton("下一步", null)
                .setNegativeButton("取消", null).create();
        // The positive button gets a null listener in the builder and is rewired once the dialog
        // shows, since its Button only exists then. new int[]{0} is the one-slot holder for the
        // chosen index.
        dialog.setOnShowListener(new NewChatShowListener(this, dialog, project.optString("id"), input, layout, roots, new int[]{0}, name, computer));
        dialog.show();
    }

    /**
     * The root picker: the title shows the folder that the new chat will start in.
     */
    void onRootChosen(JSONObject computer, String name, String firstRoot, JSONObject project, DialogInterface dialog, int which) {
        ((AlertDialog) dialog).setTitle(name + " · " + project.optJSONArray("availableRoots").optString(which, firstRoot));
    }

    /**
     * Re-wires the positive button so that an empty instruction keeps the dialog open with an
     * error, and a good one goes on to the review in the chosen root.
     */
    void onNewChatShown(AlertDialog dialog, String projectId, TextInputEditText input, TextInputLayout layout, String[] roots, int[] chosen, String name, JSONObject computer, DialogInterface shown) {
        // A listener set directly on the button replaces the dialog's auto-dismiss, so the early
        // return below keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = String.valueOf(input.getText()).trim();
            if (text.isEmpty()) {
                layout.setError("请先写下第一条指令");
                return;
            }
            // Takes the checked row from the list view; -1 (nothing checked) is clamped to 0, the
            // first root.
            chosen[0] = Math.max(0, dialog.getListView().getCheckedItemPosition());
            dialog.dismiss();
            // A fresh target holding only id and name is built, which is all a new-chat review and
            // send read.
            reviewHandoff(computer, json("id", projectId, "name", name), roots[chosen[0]], true, text);
        });
    }

    private void reviewHandoff(JSONObject computer, JSONObject target, String cwd, boolean newChat, String text) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), 0);
        body.addView(text("电脑：" + computer.optString("name"), 14, INK));
        // New chats show the project name, task handoffs the task title.
        body.addView(text((newChat ? "新对话，项目：" + target.optString("name") : "任务：" + target.optString("title")) + "\n目录：" + cwd, 14, INK));
        EditText input = new EditText(this);
        // Prefilled with the first instruction for a new chat, and empty for a task.
        input.setText(text);
        input.setHint("要交给电脑的指令");
        body.addView(input);
        new AlertDialog.Builder(this).setTitle(newChat ? "确认新对话" : "交给任务").setView(body)
                .setPositiveButton("发送", new HandoffSendListener(this, cwd, computer, target, newChat, input))
                .setNegativeButton("取消", null).show();
    }

    void onHandoffSend(String cwd, JSONObject computer, JSONObject target, boolean newChat, EditText input, DialogInterface dialog, int which) {
        String text = input.getText().toString().trim();
        // Empty text sends nothing; the review dialog has already closed, because a builder button
        // dismisses it.
        if (text.isEmpty()) {
            toast("指令是空的，没有发送");
            return;
        }
        // New chats send text, project_id and cwd; task handoffs send text and task_id only.
        JSONObject body = newChat ? json("text", text, "project_id", target.optString("id"), "cwd", cwd) : json("text", text, "task_id", target.optString("id"));
        call(host(), "POST", "/computers/" + Uri.encode(computer.optString("id")) + "/handoff", body, (answer, error) -> {
            if (error != null) {
                toast(error);
                return;
            }
            // A new chat records both chat_created and handoff_sent.
            if (newChat) metrics.event("chat_created");
            metrics.event("handoff_sent");
            toast("已交给 " + computer.optString("name"));
            // Goes back to the task list, which also starts a refresh.
            showComputer(computer, "tasks");
        });
    }

    private void dictate(TextInputEditText draft) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The draft is remembered so the permission result can resume dictation into it; the
            // result handler relies on voiceDraft, not on request code 1.
            voiceDraft = draft;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        metrics.event("voice_start");
        // The defaults match the settings sheet's first options; recognised text is appended to
        // the draft.
        voice.start(prefs.getString("asr_key", ""), prefs.getString("asr_region", "beijing"), prefs.getString("asr_language", ""), draft::append);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Taken and cleared first, so a result with no pending draft, or a repeated one, does
        // nothing.
        TextInputEditText draft = voiceDraft;
        voiceDraft = null;
        if (draft == null) return;
        // Only the first result is checked, matching the one permission requested; on grant,
        // dictate runs again and now passes its permission check.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) dictate(draft);
        else toast("需要麦克风权限才能语音输入");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is what onOptionsItemSelected matches; the item is always shown in the action bar.
        menu.add(Menu.NONE, 1, Menu.NONE, "设置").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        showSettings();
        return true;
    }

    private RadioGroup choice(String[] labels, String[] values, String current) {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton option = new RadioButton(this);
            // Generated ids let the RadioGroup track the checked option; the stored value rides in
            // the tag, which picked reads back.
            option.setId(View.generateViewId());
            option.setText(labels[i]);
            option.setTag(values[i]);
            group.addView(option);
            // Checks the option whose value equals current; if none matches, no option is checked.
            if (values[i].equals(current)) group.check(option.getId());
        }
        return group;
    }

    private static String picked(RadioGroup group) { return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag(); }

    private void showSettings() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        // Paired means a token is saved, the same test as in onCreate.
        boolean paired = prefs.contains("token");
        LinearLayout body = sheetContent("设置", paired ? "已配对 " + host() : "尚未配对");
        body.addView(bold("语音输入", 16));
        EditText key = field("千问 API Key", prefs.getString("asr_key", ""));
        RadioGroup region = choice(new String[]{"北京", "新加坡"}, new String[]{"beijing", "singapore"}, prefs.getString("asr_region", "beijing"));
        RadioGroup language = choice(new String[]{"自动", "普通话", "English"}, new String[]{"", "zh", "en"}, prefs.getString("asr_language", ""));
        TextView voiceStatus = text("", 13, MUTED);
        Button save = button("保存语音设置", true);
        save.setOnClickListener(v -> {
            try {
                // normalize returns the key to store, or throws IllegalArgumentException whose
                // message is shown under the fields, and then nothing is saved.
                String value = QwenApiKey.normalize(key.getText().toString());
                // Key, region and language are saved together in one edit, and the field then
                // shows the normalized key.
                prefs.edit().putString("asr_key", value).putString("asr_region", picked(region)).putString("asr_language", picked(language)).apply();
                key.setText(value);
                voiceStatus.setText("已保存");
            } catch (IllegalArgumentException e) {
                voiceStatus.setText(e.getMessage());
            }
        });
        for (View view : new View[]{key, region, language, voiceStatus, save}) body.addView(view);
        gap(body, 20);
        body.addView(bold("使用统计", 16));
        SwitchCompat share = new SwitchCompat(this);
        share.setText("分享匿名使用统计");
        share.setChecked(metrics.enabled());
        share.setOnCheckedChangeListener((view, on) -> {
            metrics.choose(on);
            // Re-synced to metrics.enabled(), so the switch always shows the state the metrics
            // object kept.
            view.setChecked(metrics.enabled());
        });
        TextView deleting = text("正在等待统计服务删除已收集的数据…", 13, MUTED);
        // Visible only while metrics reports a deletion still pending.
        deleting.setVisibility(metrics.deleting() ? View.VISIBLE : View.GONE);
        Button forget = button("删除已收集的数据", false);
        forget.setOnClickListener(v -> {
            metrics.forget();
            // If the switch was on, turning it off fires the change listener above, which calls
            // choose(false).
            share.setChecked(false);
            deleting.setVisibility(metrics.deleting() ? View.VISIBLE : View.GONE);
        });
        for (View view : new View[]{share, deleting, forget}) body.addView(view);
        gap(body, 20);
        Button support = button("支持开发者", false);
        support.setOnClickListener(v -> showSupport());
        body.addView(support);
        if (paired) {
            Button signOut = button("退出配对", false);
            signOut.setOnClickListener(v -> {
                // Sign-out removes host and token and clears every cached list, then returns to
                // the pairing screen; voice settings and the metrics choice stay.
                prefs.edit().remove("host").remove("token").apply();
                cache.clear();
                sheet.dismiss();
                showPair();
            });
            body.addView(signOut);
        }
        sheet.setContentView(scroll(body));
        sheet.show();
    }

    private void showSupport() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout body = sheetContent("支持开发者", "谢谢你的支持");
        // Both assets are closed automatically; any failure here, including from SupportContent,
        // shows the exception's message in place of the image.
        try (InputStream metadata = getAssets().open("support.json"); InputStream image = getAssets().open("wechat.jpg")) {
            // The image is limited to 2 * 1024 * 1024 = 2097152 bytes and the metadata to 64 *
            // 1024 = 65536; recipient gets the metadata text together with the image bytes.
            byte[] bytes = SupportContent.read(image, 2 * 1024 * 1024);
            String label = SupportContent.recipient(new String(SupportContent.read(metadata, 64 * 1024), StandardCharsets.UTF_8), bytes);
            ImageView view = new ImageView(this);
            // Bytes that don't decode give a null bitmap, which leaves the image empty.
            view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            view.setAdjustViewBounds(true);
            body.addView(view, new LinearLayout.LayoutParams(-1, -2));
            body.addView(text(label, 15, INK));
        } catch (Exception e) {
            body.addView(text(e.getMessage(), 14, MUTED));
        }
        sheet.setContentView(body);
        sheet.show();
    }
}
