/*
 * Drives MainActivity under Robolectric the way its callers do: the web page posts plugin calls
 * through Capacitor's androidBridge interface and hears replies and events as
 * window.Capacitor.fromNative(...) scripts; Android delivers intents, permission answers and the
 * services the app starts. Shared by the tests and the start command (AppStart).
 */
package pl.lorlatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public final class BridgeDriver {
  private static final String PREFIX = "window.Capacitor.fromNative(";
  private static final long TIMEOUT_MS = 10_000L;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView webView;
  /** Every reply and event the page got, in order. */
  public final List<JSONObject> messages = new ArrayList<>();
  /** Activities the app started (chooser, Custom Tab, settings screens). */
  public final List<Intent> startedActivities = new ArrayList<>();
  private final Object javascriptInterface;
  private final Map<String, String> listenerEvents = new HashMap<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private Consumer<String> printer;
  private Intent permissionDialog;
  private String lastScript;
  private int nextCallbackId;

  private BridgeDriver(Intent launchIntent) {
    controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    javascriptInterface = shadowOf(webView).getJavascriptInterface("androidBridge");
    drain();
  }

  /** Starts MainActivity as the launcher would, or with the given launch intent. */
  public static BridgeDriver launch(Intent launchIntent) {
    Intent intent = launchIntent != null ? launchIntent : new Intent(Intent.ACTION_MAIN);
    intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    return new BridgeDriver(intent);
  }

  /** Prints each reply, event and started activity as it happens. */
  public void printTo(Consumer<String> printer) {
    this.printer = printer;
  }

  /** Posts a plugin call as the page does and returns its callback id at once. */
  public String post(String plugin, String method, JSONObject options) {
    String callbackId = String.valueOf(++nextCallbackId);
    JSONObject message = new JSONObject();
    try {
      message.put("callbackId", callbackId);
      message.put("pluginId", plugin);
      message.put("methodName", method);
      message.put("options", options != null ? options : new JSONObject());
      Method postMessage = javascriptInterface.getClass().getMethod("postMessage", String.class);
      postMessage.invoke(javascriptInterface, message.toString());
    } catch (ReflectiveOperationException | JSONException error) {
      throw new IllegalStateException(error);
    }
    return callbackId;
  }

  /** Posts a plugin call and waits for its reply: {success, data} or {success:false, error}. */
  public JSONObject call(String plugin, String method, JSONObject options) {
    return awaitReply(post(plugin, method, options));
  }

  public JSONObject awaitReply(String callbackId) {
    JSONObject[] found = new JSONObject[1];
    waitUntil(() -> (found[0] = reply(callbackId)) != null);
    return found[0];
  }

  /** The reply to a call, or null while none has come. */
  public JSONObject reply(String callbackId) {
    for (JSONObject message : messages)
      if (callbackId.equals(message.optString("callbackId")) && !listenerEvents.containsKey(callbackId))
        return message;
    return null;
  }

  /** Adds a listener for a plugin event, as the page's addListener does. */
  public void listen(String plugin, String event) {
    String callbackId = post(plugin, "addListener", options("eventName", event));
    listenerEvents.put(callbackId, event);
    drain();
  }

  /** The data of each event with that name that reached the page. */
  public List<JSONObject> events(String event) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject message : messages)
      if (event.equals(listenerEvents.get(message.optString("callbackId"))))
        found.add(message.optJSONObject("data"));
    return found;
  }

  /** Waits until an event with that name has come and returns the last one. */
  public JSONObject awaitEvent(String event) {
    waitUntil(() -> !events(event).isEmpty());
    List<JSONObject> found = events(event);
    return found.get(found.size() - 1);
  }

  /** Hands an intent to the running activity, as Android does for a singleTask activity. */
  public void newIntent(Intent intent) {
    // Not the controller's newIntent, which idles the main looper and so runs scripts unseen.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
    drain();
  }

  /**
   * Grants permissions as the user would in Android's dialog, and answers the open request the way
   * the permission controller does: through the activity's result dispatch for that request.
   */
  public void grant(String... permissions) {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(permissions);
    Intent dialog = permissionDialog;
    permissionDialog = null;
    if (dialog != null) {
      // Android marks the request open only after starting the dialog, on the thread that asked.
      waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest"));
      String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] results = new int[names.length];
      for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(names[i]);
      Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
      shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }
    drain();
  }

  /** Whether Android's permission dialog is open, waiting for a grant step. */
  public boolean permissionDialogOpen() {
    return permissionDialog != null;
  }

  /** The running service of that class, as Android created it for the app. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> service = services.get(type.getName());
    return service == null ? null : (T) service.get();
  }

  /**
   * Runs the main looper one task at a time, so each script the WebView evaluates is seen, and does
   * Android's part for the services and activities the app started.
   */
  public void drain() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    boolean worked = true;
    while (worked) {
      worked = false;
      while (!looper.isIdle()) {
        looper.runOneTask();
        readScript();
        worked = true;
      }
      worked |= deliverStartedServices();
      worked |= destroyStoppedServices();
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; worked = true) {
        startedActivities.add(started);
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) permissionDialog = started;
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        print("activity " + started.toUri(0) + (shared == null ? "" : " sharing " + shared.toUri(0)
          + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)));
      }
    }
  }

  /** Ends what the app runs, as Android does when the task goes away, so no session outlives a test. */
  public void finish() {
    drain();
    for (ServiceController<? extends Service> service : services.values()) service.destroy();
    services.clear();
    controller.pause().stop().destroy();
    drain();
  }

  /** Drains and lets background threads work until the condition holds. */
  public void waitUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    drain();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
      try {
        Thread.sleep(5);
      } catch (InterruptedException error) {
        throw new IllegalStateException(error);
      }
      drain();
    }
  }

  public static JSONObject options(Object... keysAndValues) {
    JSONObject options = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return options;
  }

  private void readScript() {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script == null || script == lastScript) return;
    lastScript = script;
    if (!script.startsWith(PREFIX)) return;
    try {
      JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
      messages.add(message);
      String event = listenerEvents.get(message.optString("callbackId"));
      print(event != null ? "event " + event + " " + message.opt("data") : "reply " + message);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  private boolean deliverStartedServices() {
    Application application = RuntimeEnvironment.getApplication();
    boolean delivered = false;
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; delivered = true) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      // Called directly, as Android does: the controller's create() and startCommand() also idle
      // the main looper, which would run the page's scripts unseen.
      if (service == null) {
        service = Robolectric.buildService(serviceClass(name), intent);
        service.get().onCreate();
        services.put(name, service);
      }
      service.get().onStartCommand(intent, 0, 1);
    }
    return delivered;
  }

  private boolean destroyStoppedServices() {
    boolean destroyed = false;
    for (var entry : new ArrayList<>(services.entrySet())) {
      if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
        services.remove(entry.getKey());
        entry.getValue().get().onDestroy();
        destroyed = true;
      }
    }
    return destroyed;
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(String name) {
    try {
      return (Class<? extends Service>) Class.forName(name);
    } catch (ClassNotFoundException error) {
      throw new IllegalStateException(error);
    }
  }

  private void print(String line) {
    if (printer != null) printer.accept(line);
  }
}
