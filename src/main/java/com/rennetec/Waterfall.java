/*
 * Builds an ordered list of ad sources from a server JSON response, loads them concurrently and
 * delivers the best-ranked ad that fills. Deserialize turns the response into a Waterfall whose ad
 * positions equal their list indices. load either requests every ad at once or, when priority
 * groups are enabled, requests one priority group at a time through loadByGroups and loadChunk.
 * Results arrive on the main thread into a requests array indexed by position, and a cursor moves
 * past unfilled ads until a filled one is shown or handed to the listener. Each finished load
 * sends a fill report over a web socket, and showing an ad first sends the pending shown-ad
 * report.
 */
package com.rennetec;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rennetec.consent.ConsentStorage;
import com.rennetec.network.Ad;
import com.rennetec.network.AdRequest;
import com.rennetec.network.IronSourceNetwork;
import com.rennetec.network.StubAd;
import com.rennetec.network.doubleduck.Dfp;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The ads themselves are the list contents, and each ad's position must equal its index, because
 * loading stores results at requests[position] and the show fallback reads get(position).
 */
class Waterfall extends ArrayList<Ad> {

  private static String TAG = "Rennetec_Waterfall";

  /**
   * Values written to the type field of the two outgoing reports: the fill report after loading
   * and the report for the ad being shown.
   */
  private static final String FILL_REPORT_TYPE = "fillReport";
  private static final String TRUE_CPM_REPORT_TYPE = "showAd";

  /**
   * JSON keys shared by the parsed item objects (type, position) and by the outgoing report
   * objects.
   */
  private static final String TYPE_KEY = "type";
  private static final String NETWORK_NAME_KEY = "network";
  private static final String POSITION_KEY = "position";
  private static final String TAG_KEY = "tag";
  private static final String FILL_KEY = "fill";
  private static final String WATERFALL_ID_KEY = "waterfallId";
  private static final String WATERFALL_POSITION_KEY = "waterfallPositionKey";
  private static final String PACKAGE_NAME_KEY = "package";
  private static final String API_TOKEN_KEY = "apiToken";
  private static final String SDK_VERSION_KEY = "sdkVersion";
  private static final String ITEMS_KEY = "items";
  private static final String EXTRA_DETAILS_KEY = "extra";

  /**
   * Receives one event per request round through reportAdRequest.
   */
  private final WaterfallAnalytics analytics;

  /**
   * Gson passes only the JSON, so this deserializer holds the activity, server, credentials,
   * consent storage, listener and analytics that each Ad and the resulting Waterfall need.
   */
  static class Deserialize implements JsonDeserializer<Waterfall> {

    private static final String TAG = "WaterfallDeserializer";

    /**
     * Values of an item's type field; each one maps to an Ad implementation in deserialize, and
     * any other value makes the item skipped.
     */
    private static final String DFP = "dfp";
    private static final String FACEBOOK = "facebook";
    private static final String MOPUB = "mopub";
    private static final String FLURRY = "flurry";
    private static final String IRONSOURCE = "ironsource";
    private static final String APPLOVIN = "applovin";
    private static final String AMAZONADS = "amazonads";
    private static final String STARTAPP = "startapp";
    private static final String INMOBI = "inmobi";
    private static final String CHARTBOOST = "chartboost";
    private static final String UNITYADS = "unityads";

    private final Activity activity;
    private final Server server;
    private final ConsentStorage consentStorage;
    private final InnerAdListener adListener;
    private final WaterfallAnalytics analytics;
    private final String appPackageName;
    private final String apiToken;

    public Deserialize(Activity activity, Server server, String apiToken, String appPackageName, ConsentStorage consentStorage, InnerAdListener adListener, WaterfallAnalytics analytics) {
      this.activity = activity;
      this.server = server;
      this.apiToken=apiToken;
      this.appPackageName=appPackageName;
      this.consentStorage = consentStorage;
      this.adListener = adListener;
      this.analytics = analytics;
    }

    @Override
    public Waterfall deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject waterfallJsonObject = json.getAsJsonObject().get("waterfall").getAsJsonObject();
      if(waterfallJsonObject != null) {
        // Records the raw waterfall JSON under the key status with the crash-reporting helper, so
        // later crashes carry the server response.
        RennetecCrashlyticsUtils.setString("status", waterfallJsonObject.toString());
      }

      if (waterfallJsonObject == null || waterfallJsonObject.get("status") == null || !waterfallJsonObject.get("status").getAsString().equals("success")) {
        String errorMessageText = null;
        try {
          // A missing msg field throws here; the exception is logged and the error is logged with
          // a null message.
          errorMessageText = waterfallJsonObject.get("msg").getAsString();
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
        }
        Timber.tag(TAG).e("Fatal error: %s", errorMessageText);
        Timber.tag(TAG).e("Contact Rennetec support for any inquiry - support@adsupport.example");

        // A fatal error returns an empty waterfall with defaults for missing fields: id "" and ttl
        // 15.
        if (waterfallJsonObject.has("isFatalError") && waterfallJsonObject.get("isFatalError").getAsBoolean()) {
          String waterfallId = "";
          if (waterfallJsonObject.has("waterfallId")) waterfallId = waterfallJsonObject.get("waterfallId").getAsString();
          long ttl = 15L;
          if (waterfallJsonObject.has("ttl")) ttl = waterfallJsonObject.get("ttl").getAsLong();
          Waterfall fatal = new Waterfall(server, appPackageName, apiToken, waterfallId,  ttl, analytics);
          // With no ads, a load reports onAdFailed to this listener.
          fatal.setAdListener(adListener);
          return fatal;
        }
      }

      // Reached on success and on non-fatal failure; waterfallId and ttl are required here, and if
      // either is absent this line throws out of deserialize.
      Waterfall waterfall = new Waterfall(server, appPackageName, apiToken, waterfallJsonObject.get("waterfallId").getAsString(), waterfallJsonObject.get("ttl").getAsLong(), analytics);

      waterfall.setAdListener(adListener);
      // Optional field; if reading it throws, the exception is logged and the default of true is
      // kept.
      if(waterfallJsonObject.has("priorityEnabled")) {
        try {
          waterfall.setPriorityGroupsEnabled(waterfallJsonObject.get("priorityEnabled").getAsBoolean());
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
        }
      }
      // A non-fatal failure returns an empty waterfall that still carries its id, ttl, listener
      // and priority flag, so a load on it fails at once.
      if (waterfallJsonObject.get("status") == null || !waterfallJsonObject.get("status").getAsString().equals("success")) {
        return waterfall;
      }

      JsonArray jsonArray = waterfallJsonObject.get("items").getAsJsonArray();
      Timber.tag(TAG).i(waterfallJsonObject.toString());
      // Skipped items shift the positions of the following ones down
      int skippedItems = 0;
      for (int i = 0, size = jsonArray.size(); i < size; i++) {
        try {
          JsonObject jsonItem = jsonArray.get(i).getAsJsonObject();
          Ad item = null;
          // A missing type field throws; the catch below logs it and counts the item as skipped.
          switch (jsonItem.get(TYPE_KEY).getAsString()) {
            case FACEBOOK:
              item = new StubAd(activity, jsonItem);
              break;
            case CHARTBOOST:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case DFP:
              item = new Dfp(activity, server, jsonItem, apiToken, consentStorage);
              break;
            case MOPUB:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case FLURRY:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case APPLOVIN:
              item = new StubAd(activity, consentStorage);
              break;
            case AMAZONADS:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case STARTAPP:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case INMOBI:
              item = new StubAd(activity, jsonItem, consentStorage);
              break;
            case IRONSOURCE:
              item = new IronSourceNetwork(activity, jsonItem, consentStorage);
              break;
            default:
              item = null;
              break;
          }
          if (item != null) {
            item.setAdListener(adListener);
            // Example: items at positions 0, 1 and 2 where item 1 has an unknown type; the third
            // item gets 2 - 1 = 1. A missing position key throws before add, so that item is
            // skipped too.
            item.setWaterfallPosition(jsonItem.get(POSITION_KEY).getAsInt() - skippedItems);
            item.setNetworkName(jsonItem.get(TYPE_KEY).getAsString());
            // Items without priority fall into group 0, which loads first unless negative
            // priorities exist.
            item.setPriority(jsonItem.has("priority") ? jsonItem.get("priority").getAsInt() : 0);
            waterfall.add(item);
          } else {
            skippedItems++;
          }
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
          skippedItems++;
        }
      }

      // Sorting then renumbering makes positions equal indices even with gaps or duplicates:
      // positions 0, 4, 7 become 0, 1, 2; two items both at 1 keep their input order (the sort is
      // stable) and become 1 and 2.
      Collections.sort(waterfall, (o1, o2) -> o1.getPosition().compareTo(o2.getPosition()));
      for (int i = 0, size = waterfall.size(); i < size; i++) {
        try {
          if (waterfall.get(i).getPosition() != i) {
            waterfall.get(i).setWaterfallPosition(i);
          }
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
        }
      }
      return waterfall;
    }

  }

  /**
   * ORed with the autoShow argument when a fill is delivered; it covers one load and is cleared
   * when that load ends.
   */
  private boolean forceAutoShow = false;
  private String appPackageName;
  private String apiToken;
  private String waterfallId;
  private long ttl;
  private Server server;
  /**
   * Pending shown-ad report, set just before an auto-show and consumed by sendTrueCpmReport.
   */
  private JSONObject trueCpmReport;
  /**
   * Set by load and cleared by stopLoading; while true, further load calls return without doing
   * anything.
   */
  private boolean loading = false;
  /**
   * Set only through the second constructor and read by isFailed.
   */
  private boolean failed = false;
  private InnerAdListener adListener;
  /**
   * Defaults to true, so load goes through priority groups unless the response turns them off.
   */
  private boolean priorityGroupsEnabled = true;

  public Waterfall(Server server, String appPackageName, String apiToken, String waterfallId, long ttl, WaterfallAnalytics analytics) {
    super();
    this.server = server;
    this.waterfallId = waterfallId;
    this.ttl = ttl;
    this.appPackageName=appPackageName;
    this.apiToken=apiToken;
    this.analytics = analytics;
  }

  /**
   * Leaves id, package name, token and ttl unset; only the failed flag, server and analytics are
   * stored.
   */
  public Waterfall(Server server, boolean failed, WaterfallAnalytics analytics) {
    super();
    this.server = server;
    this.failed = failed;
    this.analytics = analytics;
  }

  public boolean isFailed(){
    return this.failed;
  }

  public void setAdListener(InnerAdListener adListener) {
    this.adListener = adListener;
  }

  public void setPriorityGroupsEnabled(boolean priorityGroupsEnabled) {
    this.priorityGroupsEnabled = priorityGroupsEnabled;
  }

  /**
   * Groups come out in ascending priority key. The requests array and cursor span the whole
   * waterfall and are shared by every group, so one group's results stay visible to the next. load
   * sets the loading flag before calling this.
   */
  public synchronized void loadByPriority(boolean autoShow, Bundle loadParams) {
    Iterator<List<Ad>> itAd = groupsByPriority().values().iterator();
    AdRequest[] requests = new AdRequest[this.size()];
    AtomicInteger current = new AtomicInteger();
    int waterfallSize = this.size();
    loadByGroups(itAd, requests, current, waterfallSize, autoShow, loadParams);
  }

  /**
   * Loads one group, then recurses from doOnComplete, so groups run one after another and never
   * overlap.
   */
  private void loadByGroups(Iterator<List<Ad>> itAd, AdRequest[] requests, AtomicInteger current, int waterfallSize, boolean autoShow, Bundle loadParams) {
    // Running out of groups means no group left a filled ad at the cursor.
    if (!itAd.hasNext()) {
      Timber.tag(TAG).i("No fill for you ;)");
      stopLoading();
      forceAutoShow = false;
      if (adListener != null) adListener.onAdFailed();
      return;
    }
    List<Ad> list = itAd.next();
    StringBuilder groupAdsName = new StringBuilder();
    groupAdsName.append("New group:\n");
    for (Ad ad : list) {
      groupAdsName.append(ad.getNetworkName()).append("\n");
    }
    Timber.tag(TAG).i(groupAdsName.toString());
    // Cursor value when the group starts; it only labels the analytics event range.
    int start = current.get();
    loadChunk(list, loadParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(
                    response -> {
                      int pos = response.getAd().getPosition();
                      if (pos < 0 || pos > waterfallSize) {
                        return;
                      }
                      // Responses arrive in finish order, so they are stored by waterfall
                      // position, not arrival order.
                      requests[pos] = response;
                      Timber.tag(TAG).i(requests[pos].getAd().getNetworkName() + " loaded: " + requests[pos].isLoaded() + " pos: " + pos + " current: " + current.get());
                      // Only a response at the cursor can deliver an ad. Example with three ads:
                      // position 2 fills first and is stored; position 1 fails and is stored; when
                      // position 0 fails, the cursor moves to 1 (unfilled) and then to 2 (filled),
                      // and that ad is delivered.
                      if (pos == current.get()) {
                        if (!response.isLoaded()) {
                          // The loop stops at the first slot still null (pending); that ad's
                          // response later arrives at pos == current and is handled then.
                          while (current.incrementAndGet() < waterfallSize && requests[current.get()] != null) {
                            if (requests[current.get()].isLoaded()) {
                              Timber.tag(TAG).w("OnAdReady(Chain) loadByGroups %s", requests[current.get()].getAd().getNetworkName());
                              if (forceAutoShow || autoShow) {
                                // The report is built before showAd, because showAd sends whatever
                                // report is pending.
                                trueCpmReport = buildTrueCpmReport(requests[current.get()]);
                                showAd(requests[current.get()].getAd());
                              } else {
                                if (adListener != null) {
                                  adListener.onAdLoaded(requests[current.get()].getAd());
                                }
                              }
                              // Returning leaves the cursor on the delivered ad, which
                              // doOnComplete checks to decide whether to stop.
                              return;
                            }
                          }
                        } else {
                          Timber.tag(TAG).w("OnAdReady loadByGroups" + requests[current.get()].getAd().getNetworkName());
                          if (forceAutoShow || autoShow) {
                            trueCpmReport = buildTrueCpmReport(requests[current.get()]);
                            showAd(requests[current.get()].getAd());
                          } else {
                            if (adListener != null) {
                              adListener.onAdLoaded(requests[current.get()].getAd());
                            }
                          }
                        }
                      }

                    })
            .doOnComplete(() -> {
              Timber.tag(TAG).w("Stop loadingChunkByGroups end %s list %s nets %s", current.get(), requests.length, list.size());
              // Analytics are sent after every group finishes, whatever its outcome.
              reportAdRequest(start, list);
              // Stop once the current ad is filled, otherwise go on with the next priority group
              if (waterfallSize >= 1 && current.get() < waterfallSize && requests[current.get()] != null && requests[current.get()].isLoaded()) {
                Timber.tag(TAG).w("Groups:");
                stopLoading();
                // forceAutoShow applies to a single load and is cleared when that load ends.
                forceAutoShow = false;
              } else {
                // The next group reuses the same cursor and array, so a fill found later in a slot
                // already passed over is not delivered.
                loadByGroups(itAd, requests, current, waterfallSize, autoShow, loadParams);
              }
              // The whole array is reported, so each group's report repeats the results of earlier
              // groups; null slots are skipped.
              sendReport(requests);
            }).subscribe();
  }

  /**
   * Example: start 0 with three ads gives the event "Request ad 1-3". Status is "Fill", "No Fill
   * (Timeout)" when the ad has no last error, or "No Fill (<error>)". Failures are logged and
   * never thrown.
   */
  private void reportAdRequest(int start, List<Ad> list) {
    try {
      String event = "Request ad " + (start + 1) + "-" + (start + list.size());
      List<String> networks = new ArrayList<>();
      List<String> status = new ArrayList<>();
      for (Ad ad : list) {
        networks.add(ad.getAnName());
        status.add(ad.isLoaded() ? "Fill" : "No Fill " + (TextUtils.isEmpty(ad.getLastError()) ? "(Timeout)" : "(" + ad.getLastError() + ")"));
      }
      analytics.sendEvent(event, networks, status);
    } catch (Exception ex) {
      Timber.tag(TAG).e(ex);
    }
  }

  /**
   * Only clears the flag; subscriptions already running continue and can still deliver results.
   */
  private void stopLoading() {
    Timber.tag(TAG).w("Stop loading");
    this.loading = false;
  }

  /**
   * A TreeMap keeps keys ascending, so lower priority values load first, and ads keep waterfall
   * order inside each group. Example: priorities 0, 2, 0 for a, b, c give {0: [a, c], 2: [b]}.
   */
  private synchronized Map<Integer, List<Ad>> groupsByPriority() {
    Map<Integer, List<Ad>> groups = new TreeMap<>();
    for (Ad ad : this) {
      if (groups.get(ad.getPriority()) == null) {
        groups.put(ad.getPriority(), new ArrayList<>());
      }
      groups.get(ad.getPriority()).add(ad);
    }
    return groups;
  }

  /**
   * Loads every ad of the list concurrently on the computation scheduler and emits results in
   * finish order. A timeout or error becomes an unfilled AdRequest for that ad, so one failing ad
   * does not end the stream.
   */
  public Observable<AdRequest> loadChunk(List<Ad> list, Bundle loadParams) {
    return Observable.range(0, list.size()).flatMap(
            position ->
                    list.get(position)
                            .load(loadParams)
                            .timeout(RenneTec.AD_LOADING_TIMEOUT, TimeUnit.MILLISECONDS)
                            .onErrorReturn(tr -> {
                              RennetecCrashlyticsUtils.logException(tr);
                              return new AdRequest(list.get(position), false);
                            })
                            .subscribeOn(Schedulers.computation()));
  }

  /**
   * Without priority groups, every ad loads at once; the same cursor rule as in loadByGroups
   * decides which filled ad is delivered.
   */
  public synchronized void load(boolean autoShow, Bundle loadParams) {
    Timber.tag(TAG).w("try to load %s", loading);
    // Also blocks a second call while a load is in progress, whether it was started by another
    // caller or by a repeated tap on the same one.
    if(loading) return;
    loading = true;
    Timber.tag(TAG).w("loading priority %s", priorityGroupsEnabled);
    if(priorityGroupsEnabled) {
      loadByPriority(autoShow, loadParams);
      return;
    }
    // Start index for the analytics label, giving "Request ad 1-N" for the whole waterfall.
    int position = 0;
    int waterfallSize = this.size();
    AtomicInteger current = new AtomicInteger();
    AdRequest[] requests = new AdRequest[waterfallSize];
    // Each ad's load is mapped, with a timeout, to an unfilled response on error, as in loadChunk,
    // but over the whole waterfall.
    Observable
        .range(0, waterfallSize)
        .flatMap(
            p ->
                this.get(p)
                    .load(loadParams)
                    .timeout(RenneTec.AD_LOADING_TIMEOUT, TimeUnit.MILLISECONDS)
                    .onErrorReturn(tr -> {
                          RennetecCrashlyticsUtils.logException(tr);
                          return new AdRequest(this.get(p), false);
                        })
                    .subscribeOn(Schedulers.computation()))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(
            response -> {
              // Same cursor handling as in loadByGroups: responses are stored by position and only
              // a response at the cursor can deliver.
              int pos = response.getAd().getPosition();
              if (pos < 0 || pos > waterfallSize) {
                return;
              }
              requests[pos] = response;
              Timber.tag(TAG).i(requests[pos].getAd().getNetworkName() + " " + requests[pos].isLoaded());
              if (pos == current.get()) {
                if (!response.isLoaded()) {
                  while (current.incrementAndGet() < waterfallSize && requests[current.get()] != null) {
                    if (requests[current.get()].isLoaded()) {
                      Timber.tag(TAG).i("OnAdReady(Chain) load" + requests[current.get()].getAd().getNetworkName());
                      if (forceAutoShow || autoShow) {
                        trueCpmReport = buildTrueCpmReport(requests[current.get()]);
                        showAd(requests[current.get()].getAd());
                      } else {
                        if (adListener != null) {
                          adListener.onAdLoaded(requests[current.get()].getAd());
                        }
                      }
                      return;
                    }
                  }
                } else {
                  Timber.tag(TAG).i("OnAdReady load " + requests[current.get()].getAd().getNetworkName());
                  if (forceAutoShow || autoShow) {
                    trueCpmReport = buildTrueCpmReport(requests[current.get()]);
                    showAd(requests[current.get()].getAd());
                  } else {
                    if (adListener != null) {
                      adListener.onAdLoaded(requests[current.get()].getAd());
                    }
                  }
                }
              }
            })
        .doOnError(tr -> { Timber.tag(TAG).e(tr.getMessage()); })
        .doOnComplete(() -> {
          reportAdRequest(position, this);

          Timber.tag(TAG).w("All:");
          // The flag is cleared before the failure callback, so a listener can start a new load
          // from onAdFailed.
          stopLoading();
          forceAutoShow = false;
          // Fails when the waterfall is empty, the cursor ran past the end, or the cursor slot is
          // pending or unfilled. Example: three ads all unfilled move the cursor to 3, so
          // onAdFailed fires.
          if (waterfallSize < 1 || current.get() >= waterfallSize || requests[current.get()] == null || !requests[current.get()].isLoaded()) {
            Timber.tag(TAG).i("No fill for you ;)");
            if (adListener != null) adListener.onAdFailed();
          }
          sendReport(requests);
        }).subscribe();
  }

  /**
   * Builds a fill report of every answered request and sends it over a new web socket. The work
   * runs on the computation scheduler, and the emitter completes whether or not building or
   * sending failed.
   */
  private void sendReport(final AdRequest[] list) {
    Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(@NonNull final ObservableEmitter<Boolean> emitter) {
        final JSONObject report = new JSONObject();
        try {
          report.put(TYPE_KEY, FILL_REPORT_TYPE);
          report.put(SDK_VERSION_KEY, 8);
          JSONArray items = new JSONArray();
          for (AdRequest request : list) {
            // Null slots are ads that never answered in this load, such as those in groups that
            // were not reached.
            if (request == null) continue;
            JSONObject item = new JSONObject();
            item.put(TYPE_KEY, request.getAd().getNetworkName());
            item.put(POSITION_KEY, request.getAd().getPosition());
            item.put(FILL_KEY, request.isLoaded());
            item.put(TAG_KEY, request.getAd().getLastTag());
            if (request.getAd().getExtraDetailsForReport() != null) {
              item.put(EXTRA_DETAILS_KEY, request.getAd().getExtraDetailsForReport());
            }
            items.put(item);
          }
          report.put(ITEMS_KEY, items);
          Timber.tag(TAG).i(report.toString());
          //Send Report
          server.socket(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
              super.onOpen(webSocket, response);
              try {
                webSocket.send(report.toString());
              } catch (Exception ex) {
                RennetecCrashlyticsUtils.logException(ex);
              }
              webSocket.close(1000, null);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
              super.onMessage(webSocket, text);
              Timber.tag(TAG).i("Report onMessage %s", text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
              super.onFailure(webSocket, t, response);
              webSocket.close(1000, null);
            }
          });
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
        }
        emitter.onNext(true);
        emitter.onComplete();
      }
    })
            .subscribeOn(Schedulers.computation())
            .subscribe();

  }

  /**
   * Built on the main thread when an ad is chosen for auto-show. A JSON error is logged and the
   * report built so far is still returned.
   */
  private JSONObject buildTrueCpmReport(AdRequest request) {
    JSONObject report = new JSONObject();
    try {
      report.put(TYPE_KEY, TRUE_CPM_REPORT_TYPE);
      report.put(SDK_VERSION_KEY, 8);
      report.put(PACKAGE_NAME_KEY, appPackageName);
      report.put(API_TOKEN_KEY, apiToken);
      report.put(WATERFALL_ID_KEY, waterfallId);
      report.put(NETWORK_NAME_KEY, request.getAd().getNetworkName());
      report.put(WATERFALL_POSITION_KEY, request.getAd().getPosition());
      if (request.getAd().getExtraDetailsForReport() != null) {
        report.put(EXTRA_DETAILS_KEY, request.getAd().getExtraDetailsForReport());
      }
    } catch (Exception ex) {
      RennetecCrashlyticsUtils.logException(ex);
    }
    return report;
  }

  /**
   * Does nothing when no report is pending. The pending report is cleared as its send starts, so
   * each report goes out at most once.
   */
  private void sendTrueCpmReport() {
    if (trueCpmReport == null) {
      return;
    }
    // Taken now, so a later load's report is neither cleared nor sent by this socket.
    final JSONObject report = trueCpmReport;
    trueCpmReport = null;
    // Runs the socket setup off the main thread, as sendReport does.
    Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(@NonNull final ObservableEmitter<Boolean> emitter) {
        try {
          Timber.tag(TAG).i("TrueCpm report");
          //Send Report
          server.socket(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
              super.onOpen(webSocket, response);
              try {
                webSocket.send(report.toString());
                Timber.tag(TAG).i(report.toString());
              } catch (Exception ex) {
                RennetecCrashlyticsUtils.logException(ex);
              }
              webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
              super.onFailure(webSocket, t, response);
              webSocket.close(1000, null);
            }
          });
        } catch (Exception ex) {
          RennetecCrashlyticsUtils.logException(ex);
        }
        emitter.onNext(true);
        emitter.onComplete();
      }
    })
            .subscribeOn(Schedulers.computation())
            .subscribe();
  }

  public boolean isLoading(){
    return this.loading;
  }

  /**
   * Takes effect for a load in progress or the next one, and is cleared when that load ends.
   */
  public void setForceAutoShow(boolean forceAutoShow) {
    this.forceAutoShow = forceAutoShow;
  }

  /**
   * Stored only for callers; nothing in loading reads the ttl.
   */
  public void setTTL(long ttl){
    this.ttl = ttl;
  }

  /**
   * Reports the selected ad once, then shows it on the main thread. If show throws, the next
   * loaded ad after it in waterfall order is tried, recursively. Later attempts send no second
   * report because the report is cleared as the first send starts.
   */
  public void showAd(@android.support.annotation.NonNull Ad ad) {
    // Despite the annotation, a null ad is tolerated and ignored.
    if (ad == null) {
      return;
    }
    // Sent before the show is posted, so the report goes out even if the show then throws.
    sendTrueCpmReport();

    // Posted to the main looper, so ad.show runs on the UI thread whichever thread calls showAd.
    new Handler(Looper.getMainLooper()).post(()-> {
      try {
        ad.show();
      } catch (Exception ex) {
        RennetecCrashlyticsUtils.logException(ex);
        // Fall back to the next loaded ad in the waterfall
        int size = Waterfall.this.size();
        // The fallback relies on position equal to index and only searches later positions; if
        // none is loaded, nothing is shown and no listener callback fires.
        int position = ad.getPosition();
        while (++position < size) {
          Ad newAd = Waterfall.this.get(position);
          if (!newAd.isLoaded()) {
            continue;
          }
          Waterfall.this.showAd(newAd);
          return;
        }
      }
    });
  }

  public long getTTL() {
    return this.ttl;
  }
}
