/*
 * Shows the push messages stored in the local database as a paged list where the user can mark
 * rows, delete marked rows, open a row's coupon, and share a row through several channels. At
 * start BenefitTask reads every stored key, sends their prefixes to a server and fills benefitMap;
 * then reloadItems builds a fresh adapter and loads page 0, plus one more page if rows remain, and
 * onScroll appends later pages. A share either evaluates a javascript call in the hidden webView
 * that holds a local share page, opens the share activity with a built URL, or downloads the
 * item's image and hands it to another app. items, adapter, allChecked, currentPage, totalCount
 * and the dbHelper and cursor fields are shared by all these paths. Everything runs on the UI
 * thread except the two doInBackground methods.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavio.kr.nfarm_vipm.adapter.PushHistoryAdapter;
import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.db.PushItem;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.AppState;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CouponWebHelper;
import com.jalsavio.kr.nfarm_vipm.util.FontLoader;
import com.jalsavio.kr.nfarm_vipm.util.HttpClientHelper;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;
import com.jalsavio.kr.nfarm_vipm.util.ScrapShareTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and scroll listener: one onClick dispatches on the view id, and
 * onScroll drives paging.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class PushHistoryActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener{

    // Set to this activity in onCreate and read by BenefitTask for the hashed device id; it holds
    // the most recently created instance.
    public static Context appContext;

    // Last state reported by onScrollStateChanged; onScroll reads it to tell user scrolling from
    // layout callbacks.
    private int scrollState;

    private ListView listView;
    private PushHistoryAdapter adapter;
    private PushHistoryAdapter.RowActionListener itemListener;
    // Rows shown by the adapter. reloadItems replaces it with a new list, and adapter positions
    // index into whichever list is current.
    private ArrayList<PushItem> items;

    private WebView webView;

    // Each method creates and opens a new helper and closes it before it returns, except
    // BenefitTask, which opens it in onPreExecute and closes it in doInBackground.
    private DatabaseHelper dbHelper;
    private Cursor cursor;
    // Row count of the whole table from queryAll; it is compared with items.size() to decide
    // whether another page exists.
    private int totalCount;
    // Index of the last page loaded; each full reload sets it back to 0.
    private int currentPage = 0;
    // True only while loadItems runs, so onScroll does not start a second load.
    private boolean loading = false;
    // Whether every loaded row is checked; rows added by loadItems take this value.
    private boolean allChecked = false;

    private TextView editButton, allCheckButton, deleteButton, completeButton, closeButton;

    private LoadingDialog loadingDialog;

    private HashMap<String, Boolean> checkedMap = null;
    // Maps each key prefix to its benefit text. It stays null until BenefitTask parses a "result"
    // field, and while it is null loadItems sets no benefits.
    private HashMap<String, String> benefitMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity2);
        // Registers this screen as the current activity with ClassRegistry before anything else
        // runs.
        ClassRegistry.getInstance().setCurrentActivity(PushHistoryActivity.this);
        appContext = PushHistoryActivity.this;

        resetBadge(PushHistoryActivity.this);
        initViews();
        applyTypeface();
        // Started after initViews, so listView and itemListener exist when onPostExecute calls
        // reloadItems.
        new BenefitTask().execute();

    }

    // Runs once per onCreate. It collects key prefixes from the database, asks the server for
    // their benefits, then reloads the list from page 0.
    private class BenefitTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            // Dismisses any earlier dialog so only one loading dialog is on screen.
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.showLoadingDialog(PushHistoryActivity.this,"","",true,false,null);

            // The database is opened and queried on the UI thread; doInBackground then walks the
            // same cursor and closes both cursor and helper.
            dbHelper=new DatabaseHelper(PushHistoryActivity.this);
            dbHelper.open();
            cursor=dbHelper.queryAll();
            totalCount=cursor.getCount();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ArrayList<String> keyArray = new ArrayList<String>();
            String rKey = "";
            // Adds one entry per row: the text before the first "|", or "" when the key has none.
            // For example "A12|x" gives "A12" and "abc" gives "".
            while(cursor.moveToNext()){
                String key = cursor.getString(cursor.getColumnIndex("key"));
                if(key.contains("|")){
                    key = key.substring(0,key.indexOf("|"));
                }else{
                    key = "";
                }
                keyArray.add(key);
            }
            // Joins the entries with "|" and drops the leading bar: ["A12","","B7"] becomes
            // "|A12||B7", then "A12||B7". With no rows rKey stays "". A single empty entry leaves
            // "|" untouched because its length is 1.
            for(int i=0; i<keyArray.size(); i++){
                rKey += "|"+keyArray.get(i);
            }
            if(rKey.length()>1) rKey = rKey.substring(1);
            cursor.close();
            dbHelper.close();

            // The VERSION_KEY config value picks the endpoint: "v2" selects the second host, and
            // anything else, null included, keeps the first.
            String benefitUrl = "http://mobile-service.example/API/app_info.html";
            String version  = AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY);
            if(version!=null && version.equals("v2")){
                benefitUrl = "https://app-service.example/API/app_info.html";
            }

            CommonUtil.log(CommonUtil.LogLevel.INFO, "pushBenefitTask url", benefitUrl);

            HttpClientHelper httpClient = new HttpClientHelper();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
            nameValuePairs.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT"));
            nameValuePairs.add(new BasicNameValuePair("ddk", CommonUtil.getHashedDeviceId(appContext)));
            try {
                nameValuePairs.add(new BasicNameValuePair("rkey", rKey));
                CommonUtil.log(CommonUtil.LogLevel.ERROR, "rkey : "+rKey);
                String theResults = "";
                // The response is parsed only when request returns non-null. On a null response
                // both maps stay null and the list shows no benefits.
                if( (theResults = httpClient.request(benefitUrl, 2, nameValuePairs)) != null){
                    CommonUtil.log(CommonUtil.LogLevel.ERROR, "response : "+theResults);
                    JSONObject obj = new JSONObject(theResults);
                    // A missing "result" throws before the maps are created, so that case also
                    // leaves them null.
                    boolean result = obj.getBoolean("result");

                    checkedMap = new HashMap<String, Boolean>();
                    benefitMap = new HashMap<String, String>();

                    if(result){

                        JSONObject data = obj.getJSONObject("data");
                        // Looks up each collected prefix only when the result is true and data has
                        // at least one entry.
                        if(data.length()>0){
                            for(int i=0; i<keyArray.size(); i++){
                                try{
                                    // getString throws for a prefix that data lacks, and the empty
                                    // catch skips it, so that row's lookup later returns null. The
                                    // literal text "null" is stored as "".
                                    String benefit = data.getString(keyArray.get(i));
                                    if(benefit.equals("null")) benefit = "";
                                    benefitMap.put(keyArray.get(i), benefit);
                                }catch(JSONException e){
                                }
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                // After a JSON error the list still loads; it just has no benefits.
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void v) {

            // Runs on the UI thread: closes the dialog, then rebuilds the list from page 0 with
            // whatever benefitMap now holds.
            if(loadingDialog!=null) loadingDialog.dismiss();

            currentPage = 0;
            reloadItems(currentPage);

        }
    }

    @Override
    public void onPause() {
        // AppState's push-activity-top flag is cleared on pause and set again on resume.
        AppState.getInstance().setPushActivityTop(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag is set before super.onResume, and the badge is cleared again each time the
        // screen returns to the front.
        AppState.getInstance().setPushActivityTop(true);
        super.onResume();
        resetBadge(this);
    }

    private void initViews(){

        listView = (ListView)findViewById(R.id.lv_list);
        // Scroll callbacks come here to onScroll and onScrollStateChanged.
        listView.setOnScrollListener(this);

        webView = (WebView)findViewById(R.id.share_webview);
        editButton = (TextView)findViewById(R.id.pushHistoryActivity_tvEdit);
        editButton.setOnClickListener(this);
        allCheckButton = (TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck);
        allCheckButton.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.pushHistoryActivity_tvDelete);
        deleteButton.setOnClickListener(this);
        completeButton = (TextView)findViewById(R.id.pushHistoryActivity_tvComplete);
        completeButton.setOnClickListener(this);
        closeButton = (TextView)findViewById(R.id.pushHistoryActivity_tvClose);
        closeButton.setOnClickListener(this);

        // JavaScript must be on because shareItem calls functions defined in the page loaded
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links opened by the share page are sent to other apps instead of loading in the hidden
        // view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.startsWith("intent:")){

                    int startIdx = url.indexOf("#Intent;");
                    if(startIdx<0){
                        return false;
                    }

                    String link = url.substring("intent:".length(), startIdx);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));

                    } catch (ActivityNotFoundException e) {
                        // When no app handles the link, the text after "#Intent;" up to ";end;"
                        // (or the end of the URL), with "package=" removed, is taken as the
                        // package name. In the example that is "p.q", and its market details page
                        // is opened.
                        int pkgNameIdx = startIdx+"#Intent;".length();
                        int end = url.indexOf(";end;");
                        if(end<0){
                            end = url.length();
                        }
                        String pkgName = url.substring(pkgNameIdx, end).replaceAll("package=", "");
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+pkgName)));
                    }

                    // Returning true stops the WebView from loading the intent URL itself.
                    return true;
                }else{
                    // Any other URL is first offered to an external viewer.
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                        return true;
                    }catch (Exception e){

                        // If that throws, the two checked scheme prefixes lead to their apps'
                        // market pages; every other URL returns false and loads in the WebView.
                        if(url.startsWith("kakaolink")){
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.kakao.talk")));
                        }else if(url.startsWith("kakaostory")){
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.kakao.story")));
                        }else{
                            return false;
                        }

                        return true;
                    }
                }
            }
        });
        // Local page that defines the share functions; it is loaded once, and shareItem relies on
        // it having loaded.
        webView.loadUrl("file:///android_asset/share.html");
        // When the stored value is "N" (also the default), the notification settings banner is
        // shown. Tapping it returns RESULT_OK with isNotiSettingY=true and closes this screen, and
        // MainActivity opens the notification settings for it.
        if(new PrefStore(this).getString("PREF_ALIM_VALUE", "N").equals("N")){
            ((LinearLayout)findViewById(R.id.pushHistoryActivity_notiSettingLayout)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.pushHistoryActivity_ivSetting)).setOnClickListener(new View.OnClickListener() {
                // Before the screen closes, the icon is switched to its "on" image.
                @Override
                public void onClick(View arg0) {
                    ((ImageView)findViewById(R.id.pushHistoryActivity_ivSetting)).setBackgroundResource(R.drawable.alim_y);

                    Intent openLink = new Intent();
                    Bundle b = new Bundle();
                    b.putBoolean("isNotiSettingY", true);
                    openLink.putExtras(b);
                    setResult(RESULT_OK, openLink);
                    finish();
                }
            });
        }else{
            ((LinearLayout)findViewById(R.id.pushHistoryActivity_notiSettingLayout)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.pushHistoryActivity_ivSetting)).setOnClickListener(null);
        }

        // Passed to each adapter that reloadItems creates; every position it receives indexes the
        // current items list.
        itemListener = new PushHistoryAdapter.RowActionListener() {

            @Override
            public void onReceiveClick(final int position) {

                // The push key is the key's part before the first "|", or "" when there is none.
                // The handler keeps the clicked position so the same row is marked afterwards.
                int databaseId = items.get(position).getId();
                String pushKey = items.get(position).getKey();
                if(pushKey.contains("|")){
                    pushKey = pushKey.substring(0, pushKey.indexOf("|"));
                }else{
                    pushKey = "";
                }
                // The helper gets the coupon URL, the database row id and the push key; its
                // handler later marks that row as read.
                CouponWebHelper couponHelper = new CouponWebHelper(PushHistoryActivity.this, items.get(position).getCouponUrl(), databaseId , pushKey);
                couponHelper.setCallback(new ItemHandler(position));
                couponHelper.loadCoupon();
            }

            @Override
            public void onCheckClick(int position) {

                // Flips one row. The loop below then rescans all loaded rows, and a single
                // unchecked row makes allChecked false; for example 2 of 3 checked gives false and
                // the empty-square icon.
                items.get(position).setChecked(!items.get(position).isChecked());
                adapter.notifyDataSetChanged();

                boolean hasAllChecked = true;
                for(int i=0; i<items.size(); i++){
                    if(!items.get(i).isChecked()){
                        hasAllChecked = false;
                        break;
                    }
                }

                allChecked = hasAllChecked;
                ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(allChecked ? R.string.fontAwesome_selectedCheckSquare : R.string.fontAwesome_emptySquare);
            }

            @Override
            public void onShareClick(final int position, final View v) {


                // The popup is focusable and has a transparent background. It is placed at the
                // tapped view's window position, raised by 42 dp, which is 126 px at 480 dpi.
                View popupView = LayoutInflater.from(PushHistoryActivity.this).inflate(R.layout.share_view,null);
                PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true );
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int[]location = new int[2];
                v.getLocationInWindow(location);
                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]- ((int) dpToPx(42)));

                //카카오, 스토리 , 페북 , 트위터 , 인스타 구현
                LinearLayout kakao = (LinearLayout)popupView.findViewById(R.id.kakao_linear);
                LinearLayout story = (LinearLayout)popupView.findViewById(R.id.story_linear);
                LinearLayout facebook = (LinearLayout)popupView.findViewById(R.id.facebook_linear);
                LinearLayout tw = (LinearLayout)popupView.findViewById(R.id.tw_linear);
                LinearLayout insta = (LinearLayout)popupView.findViewById(R.id.insta_linear);
                // Each channel row is hidden when its config flag equals "false". Every key must
                // be present in configMap, because a missing one yields null and the equals call
                // throws.
                if(AppConfig.configMap.get(AppConfig.USE_SHARE_KA_KEY).equals("false")){
                    kakao.setVisibility(View.GONE);

                }
                if(AppConfig.configMap.get(AppConfig.USE_SHARE_FB_KEY).equals("false")){
                    facebook.setVisibility(View.GONE);
                }
                if (AppConfig.configMap.get(AppConfig.USE_SHARE_TW_KEY).equals("false")) {
                    tw.setVisibility(View.GONE);
                }
                if (AppConfig.configMap.get(AppConfig.USE_SHARE_KS_KEY).equals("false")) {
                    story.setVisibility(View.GONE);
                }
                if (AppConfig.configMap.get(AppConfig.USE_SHARE_KS_KEY).equals("false")) {
                    story.setVisibility(View.GONE);
                }
                // The image channel also needs a non-empty image URL on the item.
                if(AppConfig.configMap.get(AppConfig.USE_SHARE_IN_KEY).equals("false") ||
                        items.get(position).getImageUrl()==null || items.get(position).getImageUrl().isEmpty()) {
                    insta.setVisibility(View.GONE);
                }

                // The first channel is hidden as well when no JS key is configured, since its
                // script passes that key.
                if(AppConfig.configMap.get(AppConfig.KAKAO_JS_KEY_KEY).isEmpty()){
                    kakao.setVisibility(View.GONE);
                }

                // Rows map to share types in order: this one 0, story 1, facebook 2, tw 3, insta
                // 4.
                kakao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 0);
                    }
                });

                story.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 1);
                    }
                });

                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 2);
                    }
                });

                tw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 3);
                    }
                });

                insta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 4);
                    }
                });



            }
        };
    }

    // Converts dp with the 160 dpi baseline: 42 dp at 320 dpi gives 42 × 2 = 84 px.
    private float dpToPx(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ( metrics.densityDpi / 160f);
        return px;
    }

    // Rebuilds from scratch: a new list and adapter, a fresh totalCount, then the given page. An
    // empty result hides the list and shows the empty message.
    private void reloadItems(int page){
        items = new ArrayList<PushItem>();
        adapter = new PushHistoryAdapter(PushHistoryActivity.this, items, itemListener);
        adapter.setTabView(closeButton);
        listView.setAdapter(adapter);
        countItems();
        loadItems(page);

        if(items.size()==0){
            listView.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.activityPushHistory_tvEmptyMessage)).setVisibility(View.VISIBLE);
        }else{
            ((TextView)findViewById(R.id.activityPushHistory_tvEmptyMessage)).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // When rows remain, one further page is loaded at once; the pages after that come from
            // onScroll.
            if(totalCount>items.size()){ //리스트 다 출력 하지 못한 경우 next page 출력
                currentPage++;
                loadItems(currentPage);
            }
        }
    }

    // Builds the text and link for the row, then, depending on shareType, evaluates a script in
    // the webView (types 0 and 1), opens the share activity (2 and 3), or starts an image download
    // (any other value).
    private void shareItem(final int position, int shareType){

        // The share is reported through ScrapShareTask with the full key for every type, before
        // any branch.
        new ScrapShareTask(items.get(position).getKey(), shareType).execute();

        // sharedText is title, newline, message; sharedTextWithLink adds another newline and the
        // link chosen below.
        String sharedText = items.get(position).getTitle() + "\n" + items.get(position).getMessage();
        String sharedTextWithLink = items.get(position).getTitle() + "\n" + items.get(position).getMessage() +"\n";

        String url = "";
        // The link is the item's loadUrl, or the configured shop URL when loadUrl is null or
        // empty. sharedTextWithLink ends with that link.
        if(items.get(position).getLoadUrl()!=null && !items.get(position).getLoadUrl().isEmpty()){
            sharedTextWithLink += items.get(position).getLoadUrl();
            url = items.get(position).getLoadUrl();
        }else{

            // If the config has no shop URL, string concatenation adds the text "null" to both
            // strings.
            String shopLink = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY);
            sharedTextWithLink += shopLink;
            url += shopLink;
        }

        String script = "";
        // Type 0 calls sendToImg when the item has an image, passing key, text, image URL and
        // size, and sendToText otherwise.
        if(shareType==0){

            if(items.get(position).getImageUrl()!=null && !items.get(position).getImageUrl().isEmpty()){

                // sharedTextWithLink is URL-encoded here instead of passed through jsStringContent. The
                // encoder emits only letters, digits, ".-*_", "+" and %XX escapes, so it also
                // cannot break the quoted literal.
                try{sharedTextWithLink = URLEncoder.encode(sharedTextWithLink, "UTF-8");}catch(Exception e){}

                // The other arguments go through jsStringContent, so quotes or backslashes in them
                // cannot end the single-quoted literal.
                script = "javascript:sendToImg('"+
                        jsStringContent(AppConfig.configMap.get(AppConfig.KAKAO_JS_KEY_KEY))+"','"+
                        sharedTextWithLink+"','"+
                        jsStringContent(items.get(position).getImageUrl())+"','"+
                        jsStringContent(items.get(position).getImageWidth())+"','"+
                        jsStringContent(items.get(position).getImageHeight())+
                        "')";
            }else{

                // The same URL encoding as above applies to the text-only call.
                try{sharedTextWithLink = URLEncoder.encode(sharedTextWithLink, "UTF-8");}catch(Exception e){}
                script = "javascript:sendToText('"+
                        jsStringContent(AppConfig.configMap.get(AppConfig.KAKAO_JS_KEY_KEY))+"','"+
                        sharedTextWithLink+
                        "')";
            }

        }else{
            // Type 1 URL-encodes the shared text, title and message. UTF-8 is a charset every Java
            // platform must support, so the raw-text fallback runs only if encoding throws for
            // another reason.
            if(shareType==1){

                String encodeSharedText;
                String encodeTitle;
                String encodeDescription;
                try{
                    encodeSharedText = URLEncoder.encode(sharedText, "UTF-8");
                    encodeTitle = URLEncoder.encode(items.get(position).getTitle(), "UTF-8");
                    encodeDescription = URLEncoder.encode(items.get(position).getMessage(), "UTF-8");
                }catch (Exception e){
                    e.printStackTrace();
                    encodeSharedText = sharedText;
                    encodeTitle = items.get(position).getTitle();
                    encodeDescription = items.get(position).getMessage();
                }

                // Argument order is link, shared text, title, description, image URL; a null image
                // URL arrives as the text "null".
                script = "javascript:send_kakao_story('"+
                        jsStringContent(url)            +"','"+ // url
                        encodeSharedText              +"','"+
                        encodeTitle                     +"','"+ //링크 텍스트
                        encodeDescription                +"','"+ //설명
                        jsStringContent(items.get(position).getImageUrl())+"')"; //이미지

            }else if(shareType==2){
                // Facebook and Twitter open their share page in the share activity and return
                // early, so only types 0 and 1 reach evaluateScript.
                try{
                    // The link is URL-encoded once and appended to the sharer query. Any exception
                    // is swallowed, so on failure nothing opens.
                    Intent targetIntent = new Intent(PushHistoryActivity.this, ClassRegistry.getInstance().getShareClass());
                    String urlFormat = "https://www.facebook.com/sharer.php?u=";
                    String requestUrl  = urlFormat + URLEncoder.encode(url, "UTF-8");
                    targetIntent.putExtra("url", requestUrl);
                    startActivity(targetIntent);
                }catch(Exception e){

                }
                return;
            }else if(shareType==3){

                try{

                    String newShareTitle = "";
                    String newShareUrl = "";
                    // Below KitKat the text and link are encoded once; on KitKat and later they
                    // are encoded twice, so a space becomes "+" and then "%2B", and "%" becomes
                    // "%25" and then "%2525".
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                        newShareTitle = URLEncoder.encode(sharedTextWithLink, "UTF-8");
                        newShareUrl = URLEncoder.encode(url, "UTF-8");
                    }else{
                        newShareTitle = URLEncoder.encode(sharedTextWithLink, "UTF-8");
                        newShareUrl = URLEncoder.encode(url, "UTF-8");
                        newShareTitle = URLEncoder.encode(newShareTitle, "UTF-8");
                        newShareUrl = URLEncoder.encode(newShareUrl, "UTF-8");
                    }

                    // Both encoded parts follow "text=" with no separator between them.
                    String twitterUrl  = "https://www.twitter.com/share?text=" + newShareTitle + newShareUrl;
                    Intent targetIntent = new Intent(PushHistoryActivity.this, ClassRegistry.getInstance().getShareClass());
                    targetIntent.putExtra("url", twitterUrl);
                    startActivity(targetIntent);

                }catch(Exception e){
                    e.printStackTrace();
                }

                return;
            }else{
                // The download runs in the background and its onPostExecute does the sharing; no
                // script is evaluated.
                new ImageShareTask().execute(items.get(position).getImageUrl());
                return;
            }

        }

        // Only types 0 and 1 get here; jsCallback ignores the value the script returns.
        CommonUtil.evaluateScript(webView, script, jsCallback);

    }

    private static String jsStringContent(Object value){
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for(int i=0; i<s.length(); i++){
            char c = s.charAt(i);
            if((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9')){
                sb.append(c);
            }else{
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    // Clears both the stored badge count and the badge shown on the launcher icon.
    private void resetBadge(Context context){
        PrefStore ps = new PrefStore(context);
        ps.setInt("PREF_BADGE_COUNT", 0);
        CommonUtil.updateBadgeCount(context, 0);
    }

    // Edit mode hides the edit and close buttons and shows all-check, delete and complete; leaving
    // it reverses this. The adapter gets the same flag and is redrawn.
    private void setEditMode(boolean isEditMode){

        int headerVisibility = isEditMode ? View.GONE : View.VISIBLE;
        int footerVisibility = isEditMode ? View.VISIBLE : View.GONE;

        editButton.setVisibility(headerVisibility);
        closeButton.setVisibility(headerVisibility);
        allCheckButton.setVisibility(footerVisibility);
        deleteButton.setVisibility(footerVisibility);
        completeButton.setVisibility(footerVisibility);

        adapter.setEditMode(isEditMode);
        adapter.notifyDataSetChanged();
    }

    // The title font is applied to all five header and footer buttons.
    private void applyTypeface(){
        Typeface tf = FontLoader.loadFont(this, FontLoader.FontType.TITLE_FONT);
        editButton.setTypeface(tf);
        allCheckButton.setTypeface(tf);
        completeButton.setTypeface(tf);
        deleteButton.setTypeface(tf);
        closeButton.setTypeface(tf);
    }

    // Appends one database page to items; it relies on reloadItems having set up items and adapter
    // first.
    private void loadItems(int page){
        loading = true;
        //item 출력
        dbHelper=new DatabaseHelper(PushHistoryActivity.this);
        dbHelper.open();
        cursor=null;
        cursor=dbHelper.queryPage(String.valueOf(page));

        while(cursor.moveToNext()){

            String key = cursor.getString(cursor.getColumnIndex("key"));

            if(key.contains("|")){
                // The base key is the text before the first "|". Unlike elsewhere, a key without
                // "|" keeps its whole value, so "abc" stays "abc".
                key = key.split("[|]")[0];
            }
            PushItem item = new PushItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            item.setCheckYn(cursor.getString(cursor.getColumnIndex("check_yn")));
            // The benefit is looked up by base key and stays null when the map is null or has no
            // entry for that key.
            if(key!=null && benefitMap!=null) item.setBenefit(benefitMap.get(key));
            item.setKey(cursor.getString(cursor.getColumnIndex("key")));
            item.setLoadUrl(cursor.getString(cursor.getColumnIndex("loadurl")));
            item.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
            item.setBaseKey(key);
            item.setRegDate(cursor.getString(cursor.getColumnIndex("regdate")));
            // New rows take allChecked, so select-all also covers pages loaded later.
            item.setChecked(allChecked);
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setImageUrl(cursor.getString(cursor.getColumnIndex("imgurl")));
            items.add(item);
        }
        cursor.close();
        dbHelper.close();

        adapter.notifyDataSetChanged();
        loading = false;
    }

    // Counts every row in the table through a full query and closes it right away.
    private void countItems(){
        dbHelper=new DatabaseHelper(PushHistoryActivity.this);
        dbHelper.open();
        cursor=null;
        cursor=dbHelper.queryAll();
        totalCount=cursor.getCount();
        cursor.close();
        dbHelper.close();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleItem, int totalItem) {
        // Bottom means the last visible index has reached the adapter count: first 10 plus 8
        // visible against 18 total counts.
        boolean bottom = firstVisible + visibleItem >= totalItem;

        // A page is appended only while the user is scrolling or flinging, not from onScroll calls
        // made during layout. The loading flag stops a second
        // load while one is running.
        if(!loading && bottom && scrollState!=SCROLL_STATE_IDLE) {
            if(totalCount>items.size()){ //리스트 다 출력 하지 못한 경우 next page 출력
                currentPage++;
                loadItems(currentPage);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int scrollState) {
        // Stored for onScroll, which skips loading while the state is idle.
        this.scrollState = scrollState;
    }

    @Override
    public void onClick(View v) {

        int i = v.getId();
        if (i == R.id.pushHistoryActivity_tvEdit) {
            // Edit mode is refused with a toast when there are no rows.
            if (items == null || items.size() == 0) {
                Toast.makeText(PushHistoryActivity.this, getResources().getString(R.string.pushHistoryActivity_emptyToastTxt), Toast.LENGTH_SHORT).show();
            } else {
                setEditMode(true);
            }

        } else if (i == R.id.pushHistoryActivity_tvAllCheck) {
            // Flips select-all, updates the icon and applies the new value to every loaded row.
            allChecked = !allChecked;

            ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(allChecked ? R.string.fontAwesome_selectedCheckSquare : R.string.fontAwesome_emptySquare);
            for(int j = 0; j< items.size(); j++){
                items.get(j).setChecked(allChecked);
            }
            adapter.notifyDataSetChanged();

        } else if (i == R.id.pushHistoryActivity_tvDelete) {
            boolean hasSelected = false;
            int listSize = 0;
            // Collects the database ids of checked rows, not their list positions.
            ArrayList<Integer> dbPositionList = new ArrayList<Integer>();
            for(int j = 0; j< items.size(); j++){
                if(items.get(j).isChecked()){
                    dbPositionList.add(items.get(j).getId());
                }
            }

            // Each checked id is deleted, then the list is rebuilt from page 0 with a new adapter
            // and a fresh count.
            if((listSize = dbPositionList.size())!=0){
                hasSelected = true;

                //db delete
                dbHelper=new DatabaseHelper(PushHistoryActivity.this);
                dbHelper.open();

                for(int j = 0; j< listSize; j++){
                    int pos = dbPositionList.get(j);
                    CommonUtil.log(CommonUtil.LogLevel.ERROR, ""+pos);
                    dbHelper.deleteItem(pos);
                }

                dbHelper.close();

                //listup again
                currentPage = 0;
                reloadItems(currentPage);

            }

            if(hasSelected){
                // The toast starts with the count, for example "3" followed by the completion
                // text. Clicking complete then leaves edit mode.
                Toast.makeText(PushHistoryActivity.this, listSize+getResources().getString(R.string.pushHistoryActivity_deleteCompleteTxxt), Toast.LENGTH_SHORT).show();
                completeButton.callOnClick();
            }else{
                Toast.makeText(PushHistoryActivity.this, getResources().getString(R.string.pushHistoryActivity_selectDeleteTxt), Toast.LENGTH_SHORT).show();
            }

        } else if (i == R.id.pushHistoryActivity_tvComplete) {
            // allChecked is set to true first so that performClick flips it to false, which
            // unchecks every row and restores the empty-square icon.
            setEditMode(false);
            allChecked = true;
            allCheckButton.performClick();

        }else if(i == R.id.pushHistoryActivity_tvClose) {
            finish();
        }

    }

    // Receives the coupon helper's messages. For what 0 it marks database row msg.arg1 as read
    // ("Y") and sets the same flag on the row at the captured position; other values do nothing.
    public class ItemHandler extends Handler {

        private int position;
        private ItemHandler(int position){
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    dbHelper= new DatabaseHelper(PushHistoryActivity.this);
                    dbHelper.open();
                    CommonUtil.log(CommonUtil.LogLevel.ERROR, "mDatabaseId : " +msg.arg1 + " , Position:" + msg.arg2) ;
                    dbHelper.updateCheckYn(msg.arg1 ,"Y");
                    dbHelper.close();

                    items.get(position).setCheckYn("Y");
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    // Downloads one image URL to a time-stamped jpg under FOLDER_NAME, then, on the UI thread,
    // registers the file with the media scanner and sends it to one app package.
    private class ImageShareTask extends AsyncTask<String,Void,Void> {

        private String fName;
        @Override
        protected Void doInBackground(String... params) {

            // The folder under external storage is created when missing.
            String extStorage = Environment.getExternalStorageDirectory().toString();
            File dirs = new File(extStorage+FOLDER_NAME);
            if(!dirs.exists()){
                dirs.mkdirs();
            }

            Date date = new Date();
            // The name follows yyyyMMdd_HHmmss, so two shares within the same second write the
            // same file. fName is kept for onPostExecute.
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
            fName = dayTime.format(date);
            String imgUrl = params[0];
            String filePath = extStorage+FOLDER_NAME+"/"+fName+".jpg";


            try{
                URL imageurl = new URL(imgUrl);
                HttpURLConnection conn = (HttpURLConnection)imageurl.openConnection();
                int len = conn.getContentLength();
                // content length is -1 when the server does not send it
                byte[] tmpByte = new byte[len > 0 ? len : 8192];
                InputStream is = conn.getInputStream();
                File file = new File(filePath);
                FileOutputStream fos = new FileOutputStream(file);
                // Copies until read returns -1 at end of stream; each write uses only the bytes
                // just read.
                for(;;) {

                    int read = is.read(tmpByte);
                    if(read <= 0) {
                        break;
                    }
                    fos.write(tmpByte, 0, read); // 파일 생성
                }
                is.close();
                fos.close();
                conn.disconnect();

            }catch(Exception e){
                // Any failure is only logged; onPostExecute still runs and shares the path,
                // whether or not the file was written.
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            File shareImg = new File(Environment.getExternalStorageDirectory().toString()+FOLDER_NAME+"/"+fName+".jpg");

            // The scan broadcast adds the new file to the media store.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileUri = Uri.fromFile(shareImg);
            mediaScanIntent.setData(fileUri);
            sendBroadcast(mediaScanIntent);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImg));
            shareIntent.setPackage("com.instagram.android");


            // Looks for activities in the target package that accept the image intent and makes
            // the intent explicit with the first match.
            List<ResolveInfo> resInfo = PushHistoryActivity.this.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isFound = false;
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.startsWith("com.instagram.android")) {
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    isFound = true;
                    break;
                }
            }
            // When none is found, the package's market details page opens instead.
            if(isFound){
                startActivity(shareIntent);

            }else{
                //가가~진짜 깔지 않았따면 알아서 market 팝업
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.instagram.android")));
            }

        }

    }//Asynctask End

    // Appended to the external storage root, so it must start with "/".
    private final String FOLDER_NAME = "/powerapp";
    // Given to evaluateScript; the value a script returns is received and dropped.
    private ValueCallback<String> jsCallback = new ValueCallback<String>() {
        public void receive(String dummy) {

        }
        @Override
        public void onReceiveValue(String value) {
            receive(value);
        }
    };

}
