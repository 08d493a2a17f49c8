/*
 * Shows an intro screen that fills the shared ClassRegistry. It then either forwards to the
 * registered main activity or first asks the user for consent or runtime permissions. onCreate
 * sets up the registry and binds the views, then calls checkPermissionsAndStart. Below Android M
 * that method relies on a stored "permission" consent flag and a tap on the OK text; from M up it
 * checks READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE and requests them when either is missing.
 * onRequestPermissionsResult finishes the request path, and every success path starts GCM
 * registration before launching the main activity and finishing.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

public class IntroActivity extends Activity {
	/**
	 * Assigned from getIntent() in onCreate just before checkPermissionsAndStart, which reads it
	 * on every path, so that order must stay.
	 */
	protected Intent launchIntent;	
	private LinearLayout permissionLayout, gpsLayout;

	private View divider1, divider2, divider3;
	
	private String directLink = null;
	
	private TextView okText, midText, mid2Text, mid3Text, mid3TitleText;
	
	/**
	 * Used as a case label in onRequestPermissionsResult, which works because a final field with a
	 * constant initializer is a compile-time constant.
	 */
	private final int permissionRequestCode = 128;
	private boolean permissionsGranted = false;
	
	/**
	 * Set on the first OK tap below M, so later taps return at once instead of launching the main
	 * activity again.
	 */
	private boolean launchHandled = false;
	@SuppressLint("NewApi")
	private void checkPermissionsAndStart() {
		// Below M, permissions are granted at install time, so only the in-app consent flag stored
		// under "permission" decides whether the screen is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			final PrefStore prefStore = new PrefStore(this);
			boolean useAgree = prefStore.getBoolean("permission", false);
			if (useAgree == true) {
				// The extra is read first and then replaced whenever a data URI exists, even if
				// the URI has no direct_link parameter. For example, extra "a" plus a URI without
				// the parameter leaves null. AppConfig.directLink is set only on the URI path.
				directLink = launchIntent.getStringExtra("direct_link");
				
				Uri uri = launchIntent.getData();
				if(uri != null){
					directLink = uri.getQueryParameter("direct_link");
					AppConfig.directLink = directLink;
				}
				
				startGcmRegistration();
				Intent v = new Intent(IntroActivity.this, ClassRegistry.getInstance().getMainClass());
				v.putExtra("direct_link", directLink);
				v.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(v);
				finish();
			} else {
				// The settings shortcut is hidden here because older platforms have no runtime
				// permission to grant there.
				mid3Text.setVisibility(View.GONE);
				mid3TitleText.setVisibility(View.GONE);
				permissionLayout.setVisibility(View.VISIBLE);
				okText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						
						if(launchHandled){
							return;
						}else{
							launchHandled = true;
						}
						
						// Saving the flag lets the next launch take the direct branch above and
						// skip this screen.
						prefStore.setBoolean("permission", true);
						
						directLink = launchIntent.getStringExtra("direct_link");
						
						Uri uri = launchIntent.getData();
						if(uri != null){
							directLink = uri.getQueryParameter("direct_link");
							AppConfig.directLink = directLink;
						}
						
						startGcmRegistration();
						Intent v = new Intent(IntroActivity.this, ClassRegistry.getInstance().getMainClass());
						v.putExtra("direct_link", directLink);
						v.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(v);
						finish();
						
					}
				});
			}

			return;
		}

		// Both permissions must be granted; if either is missing, the explanation layout is shown
		// instead.
		if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			directLink = launchIntent.getStringExtra("direct_link");
			
			Uri uri = launchIntent.getData();
			if(uri != null){
				directLink = uri.getQueryParameter("direct_link");
				AppConfig.directLink = directLink;
			}
			
			startGcmRegistration();
			
			Intent v = new Intent(this, ClassRegistry.getInstance().getMainClass());
			v.putExtra("direct_link", directLink);
			v.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(v);
			finish();

			return;
		}

		permissionLayout.setVisibility(View.VISIBLE);
		okText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 0.1초 지연 후 권한을 요청함.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						// The outcome comes back in onRequestPermissionsResult under
						// permissionRequestCode.
						requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE
								,android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, permissionRequestCode);
					}
				}, 100);
			}
		});
	}

	/**
	 * The service is started only when a network is available; nothing here retries registration
	 * later.
	 */
	private void startGcmRegistration(){
		CommonUtil.log(CommonUtil.LogLevel.ERROR,"++regGCM++");
		if(CommonUtil.isNetworkAvailable(this)){
		    startService(new Intent(this, RegistrationIntentService.class));
        }
		CommonUtil.log(CommonUtil.LogLevel.ERROR,"--regGCM--");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        ClassRegistry registry = ClassRegistry.getInstance();

        // The registry must be configured before getPlatform() is read below and before
        // checkPermissionsAndStart() resolves getMainClass().
        ClassRegistry.ConfigData config = registry.createConfig();
        config.shopId = "nfarm_vipm";
        registry.setPlatform(ClassRegistry.ShopPlatform.NAVER);
        registry.applyConfig(config);

        registry.setMainClass(MainActivity.class);

        registry.setIntroClass(IntroActivity.class);

        registry.setPushHistoryClass(PushHistoryActivity.class);

        registry.setCommonWebViewClass(CommonWebView.class);

        registry.setPopupClass(PopupActivity.class);

        registry.setPopupWebViewClass(PopupWebView.class);

        registry.setNotificationReceiverClass(NotificationReceiver.class);

        registry.setBarcodeClass(ResizeBacode.class);

        registry.setOpenSourceClass(OpenSourceActivity.class);

        registry.setShareClass(ShareActivity.class);

        registry.setPackageName(getPackageName());

        permissionLayout = findViewById(R.id.permission_linear);
        gpsLayout =  findViewById(R.id.gps_linear);
        ClassRegistry.ShopPlatform shop = ClassRegistry.getInstance().getPlatform();

        Log.d("jms", "shop :" + shop);

		// The GPS notice appears only for the three Godomall platforms, so with NAVER set above it
		// stays hidden.
		if(shop == ClassRegistry.ShopPlatform.GODOMALL ||
		shop == ClassRegistry.ShopPlatform.NEW_GODOMALL ||
		shop == ClassRegistry.ShopPlatform.NHN_NEW_GODOMALL){
			gpsLayout.setVisibility(View.VISIBLE);
		}else{
			gpsLayout.setVisibility(View.GONE);
		}
		okText = (TextView) findViewById(R.id.ok_txt);

        midText = (TextView) findViewById(R.id.mid_txt);
        mid2Text = (TextView) findViewById(R.id.mid2_txt);
        mid3Text = (TextView) findViewById(R.id.mid3_txt);
        mid3TitleText = (TextView) findViewById(R.id.mid3_title_txt);

        divider1 = findViewById(R.id.view1);
        divider2 = findViewById(R.id.view2);
        divider3 = findViewById(R.id.view3);


        // 권한 안내문 설정
        midText.setText(getResources().getString(R.string.app_name) + " 앱을 실행하기 위해서는 다음의 권한을 허용해 주셔야 합니다.");
        mid2Text.setText("‘필수 접근권한’은 " + getResources().getString(R.string.app_name) + " 앱 실행을 위해 반드시 필요합니다.\n권한을 허용하지 않은 경우 앱 실행이 종료됩니다.");

        // Opens this app's system settings page, where permissions can be granted by hand, for
        // example after an earlier denial.
        mid3Text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
			}
		});
        
        launchIntent = getIntent();
        checkPermissionsAndStart();

    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			case permissionRequestCode: {
				int len = grantResults.length;
				// The flag ends true only if every entry is granted, and the loop stops at the
				// first denial. For example, [GRANTED, DENIED] gives false.
				permissionsGranted = false;

				for(int i = 0; i < len; i++){
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
						permissionsGranted = false;
						break;
					}else{
						permissionsGranted = true;
					}
				}

				// An empty result means the request was interrupted. The method returns without
				// finishing, so the intro screen stays open and OK can be tapped again.
				if(len == 0){
					return;
				}

				if(permissionsGranted == true) {
					directLink = launchIntent.getStringExtra("direct_link");
					
					Uri uri = launchIntent.getData();
					if(uri != null){
						directLink = uri.getQueryParameter("direct_link");
						AppConfig.directLink = directLink;
					}
					
					startGcmRegistration();
					
					Intent v = new Intent(this, ClassRegistry.getInstance().getMainClass());
					v.putExtra("direct_link", directLink);
					v.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(v);
					finish();

					// The application context keeps the toast visible after finish() closes this
					// activity.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
				}else{
					// Any denial closes the intro, which matches the notice that the app ends
					// without the permissions.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
}
