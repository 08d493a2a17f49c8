/*
 * Renders push-history rows from the caller's PushItem list for a ListView. bindView reuses rows
 * through a ViewHolder and sets each button's visibility from the item's fields and the AppConfig
 * share flags. It turns URLs in the content into in-app links and loads images: an image of
 * unknown size is measured first, then shown in a small or large view by its width. Taps either go
 * to RowActionListener with the row position, or switch tabs via tabView and load a URL in the web
 * view held by AppState. setTabView must be called before any link, image, direct or login tap,
 * and setEditMode controls which taps pass through.
 */
package com.jalsavio.kr.nfarm_vipm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavio.kr.nfarm_vipm.CommonWebView;
import com.jalsavio.kr.nfarm_vipm.R;
import com.jalsavio.kr.nfarm_vipm.data.LocationDao;
import com.jalsavio.kr.nfarm_vipm.data.LocationInfo;
import com.jalsavio.kr.nfarm_vipm.db.PushItem;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.AppState;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.FontLoader;
import com.jalsavio.kr.nfarm_vipm.util.FontLoader.FontType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 푸시히스토리 어댑터
 */
public class PushHistoryAdapter extends BaseAdapter{
    /**
     * Overwritten on every bind. Image callbacks copy it to a local so they keep the row they were
     * started for.
     */
    private ViewHolder holder;
    private LayoutInflater inflater = null;
    /**
     * The caller's list itself, not a copy. Image sizes and url changes made here are visible to
     * the caller.
     */
    private ArrayList<PushItem> items ;
    private Context mContext;
    private RowActionListener mListener;
    /**
     * Clicked before each URL load so its tab is shown first. It is set through setTabView.
     */
    private TextView tabView;
    /**
     * When true, checkboxes are shown, and receive, share, image, direct and link-driven URL taps
     * are ignored; check taps still reach the listener.
     */
    private boolean editMode;

    /**
     * Every callback gets the row position in items. onShareClick also gets the tapped view.
     */
    public interface RowActionListener{
        public void onReceiveClick(int pos);
        public void onCheckClick(int pos);
        public void onShareClick(int pos, View v);
    }
    
    /**
     * Sets up the image loader through CommonUtil before any row is bound.
     */
    public PushHistoryAdapter(Context context, ArrayList<PushItem> data, RowActionListener listener) {
        inflater = LayoutInflater.from(context);
        items = data;
        
        CommonUtil.initImageLoader(context);
        
        mContext = context;

        mListener = listener;
    }
    
    /**
     * Turns URLs in the text into links that open in the app's web view.
     */
    private Spannable linkifyUrls(String text) {
        // Linkify is given "" as the scheme, so the matched text itself becomes each span's URL.
        // The pattern allows Hangul jamo and syllables inside the URL, but the last character must
        // be an ASCII letter, digit or one of -+&@#/%=~_|. So a URL followed by a period or comma
        // ends just before it.
        Spannable spannable = new SpannableStringBuilder(text);

        Pattern pattern = Pattern.compile("(https?)://[-a-zA-Z\u3131-\u314e\uac00-\ud7a30-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

        Linkify.addLinks(spannable, pattern, "");
        
        final int len = spannable.length();
        final URLSpan[] spans = spannable
                .getSpans(0, len, URLSpan.class);

        for (URLSpan span : spans) {

            final int start = spannable.getSpanStart(span);
            final int end = spannable.getSpanEnd(span);

            // The loop ends at the first span with no position; spans after it keep Linkify's
            // default click.
            if (start < 0 || end < 0) {
                break;
            }

            final String url = span.getURL();
            // Removed before the replacement is added, so the range carries only the span that
            // switches tabs and loads the URL in the shared web view.
            spannable.removeSpan(span);

            URLSpan linkSpan = new URLSpan(url) {
                @Override
                public void onClick(View widget) {
                		tabView.performClick();    
                    
                    
                		AppState.getInstance().getWebView().loadUrl(url);
                }
            };

            spannable.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return spannable;
    }

    @SuppressLint("InflateParams") 
    private View bindView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            
            // Inflated with no parent, which is why the InflateParams lint check is suppressed.
            convertView = inflater.inflate(R.layout.activity_pushhistory_row, null);
            convertView.setTag(holder);

            holder.contact = (TextView) convertView.findViewById(R.id.tv_contact);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.image = (ImageView) convertView.findViewById(R.id.pushimg);
            holder.smallImage = (ImageView) convertView.findViewById(R.id.small_pushimg);
            holder.receiveButton = (Button) convertView.findViewById(R.id.btn_receive);
            holder.directButton = (Button) convertView.findViewById(R.id.btn_direct);
            holder.checkBox = (TextView) convertView.findViewById(R.id.pushHistoryActivity_rowTvCheck);
            holder.loadingLayout = (LinearLayout) convertView.findViewById(R.id.activityPushHistory_llLoadingImg);
            holder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.activityPushHistory_pbLoadingImg);
            
            // The checkbox and share glyphs are icon-font strings, so both views need this
            // typeface.
            Typeface fontAwesome = FontLoader.loadFont(mContext, FontType.TITLE_FONT);
            
            holder.checkBox.setTypeface(fontAwesome);
            
            holder.locationButton = (Button) convertView.findViewById(R.id.btn_location);
            holder.loginButton = (Button) convertView.findViewById(R.id.btn_login);
            holder.shareButton = (TextView) convertView.findViewById(R.id.pushHistoryActivity_rowTvShare);
            holder.shareButton.setTypeface(fontAwesome);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A count of 0 or less hides share and receive. Receive is then set again: visible only if
        // receiveCode is non-empty and receiveHidden is not "Y". A shareHidden of "Y" hides share.
        // For example, count "3" with an empty receiveCode shows share and hides receive. A
        // non-numeric count throws before any change, leaving both buttons as the recycled row had
        // them.
        try {
	        if (Integer.parseInt(items.get(position).getCount()) <= 0) {
	        	  holder.shareButton.setVisibility(View.GONE);
	            holder.receiveButton.setVisibility(View.GONE);
	        } else {
	        	  holder.shareButton.setVisibility(View.VISIBLE);
	            holder.receiveButton.setVisibility(View.VISIBLE);
	        }
        
	        // check for receive value
	        if ((items.get(position).getReceiveCode() != null) && (items.get(position).getReceiveCode().length() != 0)) {
	            holder.receiveButton.setVisibility(View.VISIBLE);
	            
	            if (items.get(position).getReceiveHidden().equals("Y")) {
	                holder.receiveButton.setVisibility(View.GONE);
	            }
	        } else {
	            holder.receiveButton.setVisibility(View.GONE);
	        }
	        
	        if(items.get(position).getShareHidden() != null && !items.get(position).getShareHidden().isEmpty()){
	        	if(items.get(position).getShareHidden().equals("Y")){
	        		holder.shareButton.setVisibility(View.GONE);
	        	}
	        }
        } catch(NumberFormatException e) {
        	  e.printStackTrace();
        }
    
        if (editMode) {
        	  holder.checkBox.setVisibility(View.VISIBLE);
        } else {
        	  holder.checkBox.setVisibility(View.GONE);
        }
        
        // The checked state is shown by swapping icon-font glyphs, even when the checkbox is
        // hidden.
        if(items.get(position).isChecked())
            holder.checkBox.setText(R.string.fontAwesome_selectedCheckSquare);
        else
            holder.checkBox.setText(R.string.fontAwesome_emptySquare);
        
        // Captured at bind time for the click handlers below, so a later change to the item's url
        // only matters after the next bind.
        final boolean validUrl = (items.get(position).getUrl() != null && !items.get(position).getUrl().isEmpty());
        
        if (validUrl) {
        	  holder.directButton.setVisibility(View.VISIBLE);
        } else {
        	  holder.directButton.setVisibility(View.GONE);
        }
        
        holder.title.setText(items.get(position).getTitle());
        Spannable span = linkifyUrls(items.get(position).getContent());

        holder.contact.setText(span);
        holder.contact.setMovementMethod(LinkMovementMethod.getInstance());
        
        holder.date.setText(items.get(position).getDate().replaceAll("/", "."));
        
        // Everything is hidden first; the image branch below makes one view visible again only
        // when there is an image URL.
        holder.image.setVisibility(View.GONE);
        holder.smallImage.setVisibility(View.GONE);
        holder.loadingLayout.setVisibility(View.GONE);
        
        if ((items.get(position).getImageUrl() != null) && !items.get(position).getImageUrl().isEmpty()) {
        	  holder.image.setVisibility(View.INVISIBLE);
        	  holder.smallImage.setVisibility(View.INVISIBLE);
        	  
        	  // A width of 0 means the size is not yet known. loadImage fetches the bitmap without
        	  // a target view, then stores its size in the item and refreshes, so the next bind
        	  // takes the size branch instead.
        	  if (items.get(position).getImageWidth() == 0) {
        	      // The callbacks keep this row's holder, not the field that the next bind replaces.
        	      final ViewHolder holder = this.holder;
        	      ImageLoader.getInstance().loadImage(items.get(position).getImageUrl(),
                      new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Each callback posts its view changes through the row's view, so they
                            // run on the main thread.
                            holder.loadingLayout.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    holder.loadingLayout.setVisibility(View.VISIBLE);                                        
                                }
                            });                                
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, final Bitmap loadedImage) {
                            holder.loadingLayout.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    holder.loadingLayout.setVisibility(View.GONE);
                                    
                                    items.get(position).setImageWidth(loadedImage.getWidth());
                                    items.get(position).setImageHeight(loadedImage.getHeight());
                                    
                                    // Refreshes only for a positive width; with width 0 the next
                                    // bind would take the measuring branch again.
                                    if (loadedImage.getWidth() > 0) {
                                        notifyDataSetChanged();
                                    }
                                }
                            });                                
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                View view, FailReason failReason) {
                            holder.loadingLayout.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    holder.image.setVisibility(View.GONE);
                                    holder.smallImage.setVisibility(View.GONE);
                                    holder.loadingLayout.setVisibility(View.GONE);
                                    
                                    // Clears the item's link url, not its image url, so after the
                                    // refresh validUrl is false and the direct button is hidden.
                                    items.get(position).setUrl("");
                                    
                                    notifyDataSetChanged();
                                }
                            });                                
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.loadingLayout.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    holder.loadingLayout.setVisibility(View.GONE);
                                }
                            });                                
                        }
                        });
        	  } else {
            // The image width picks the view: for example, 480 goes to smallImage, while 640 or
            // more goes to the full-size image view.
            if (items.get(position).getImageWidth() < 640) {
                holder.smallImage.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                
                ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), holder.smallImage, CommonUtil.defaultImageOptions());
        	      		  } else {
        	          holder.smallImage.setVisibility(View.GONE);
        	          holder.image.setVisibility(View.VISIBLE);
        	          
                ImageLoader.getInstance().displayImage(items.get(position).getImageUrl(), holder.image, CommonUtil.defaultImageOptions());
        	      		  }
        	  }
        }
        
        // Location rows look up their LocationInfo on every bind, opening and closing the DAO
        // around that single query. The result is captured for the map button.
        if (items.get(position).getType().equals("location")) {
        	  holder.locationButton.setVisibility(View.VISIBLE);

        	  LocationDao locationDao = new LocationDao(mContext);
        	  locationDao.open();
        	      	  
        	  final LocationInfo location = locationDao.findLocation(items.get(position).getLocationId());
        	
        	  locationDao.close();
        	  
        	  holder.title.setText(items.get(position).getTitle());
        	  holder.locationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Opens CommonWebView in map mode, passing the fixed map page, the coordinates
				    // and the location title as extras.
				    Intent intent = new Intent(mContext, CommonWebView.class);
                        
            		    intent.putExtra("isAd", false);
            		    intent.putExtra("isMap", true);

            		    intent.putExtra("mUrl", "http://maps.example/api/map.html");
            		    intent.putExtra("latitude", location.latitude);
            		    intent.putExtra("longitude", location.longitude);
            		    intent.putExtra("mTitle", location.title);
                        
            		    mContext.startActivity(intent);
				}
        		  });
        } else {
        	  holder.locationButton.setVisibility(View.GONE);
        }

        // The small image, the large image and the direct button all act the same way: if not in
        // edit mode and the url was valid at bind time, they switch tabs and load the item's url.
        holder.smallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.log(LogLevel.ERROR,  "LoadUrl :" + AppConfig.SHOP_URL_KEY+"m/" + items.get(position).getUrl());
                
                if (!editMode && validUrl) {
                    tabView.performClick();
                    
                    AppState.getInstance().getWebView().loadUrl(items.get(position).getUrl());
                }
            }
        });
        
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.log(LogLevel.ERROR,  "LoadUrl :" + AppConfig.SHOP_URL_KEY+"m/" + items.get(position).getUrl());
                
                if (!editMode && validUrl) {
                	  tabView.performClick();
                	  
                    AppState.getInstance().getWebView().loadUrl(items.get(position).getUrl());
                }
            }
        });
        
        holder.directButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.log(LogLevel.ERROR,  "LoadUrl :" + AppConfig.SHOP_URL_KEY+"m/" + items.get(position).getUrl());
                
                if (!editMode && validUrl) {
                	  tabView.performClick();
                	  
                    AppState.getInstance().getWebView().loadUrl(items.get(position).getUrl());
                }
            }
        });
        
        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored in edit mode.
                if (!editMode)
                    mListener.onReceiveClick(position);
            }
        });
        

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarded even outside edit mode, though the checkbox is only visible in edit
                // mode.
                mListener.onCheckClick(position);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!editMode)
                    mListener.onShareClick(position, v);
            }
        });
        
        // 옵션을 바탕으로 공유 버튼 진입점을 결정합니다.
        if(AppConfig.configMap.get(AppConfig.USE_SHARE_KA_KEY).equals("false") &&
                AppConfig.configMap.get(AppConfig.USE_SHARE_FB_KEY).equals("false") &&
                AppConfig.configMap.get(AppConfig.USE_SHARE_TW_KEY).equals("false") &&
                AppConfig.configMap.get(AppConfig.USE_SHARE_KS_KEY).equals("false") &&
                AppConfig.configMap.get(AppConfig.USE_SHARE_IN_KEY).equals("false")){    
            // Reached only when all five share options are "false", so share has no entry point
            // and is hidden.
            holder.shareButton.setVisibility(View.GONE);
        }
        
        // Reset on every bind so a recycled row does not keep the visibility or label of a
        // previous login row.
        holder.loginButton.setVisibility(View.GONE);
        holder.loginButton.setText("로그인");
        
        // Login-only items always hide share. If the user is not logged in, login is shown; if
        // receive was visible, it is hidden and login takes the longer label instead.
        if(items.get(position).isLoginRequired()){
            holder.shareButton.setVisibility(View.GONE);
            if(!items.get(position).isLoggedIn()){
                holder.loginButton.setVisibility(View.VISIBLE);
                if(holder.receiveButton.getVisibility() == View.VISIBLE){
                    holder.receiveButton.setVisibility(View.GONE);
                    holder.loginButton.setText("로그인 후 혜택받기");
                }
            }
        }
        
        holder.loginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AppConfig appConfig = AppConfig.getInstance();
                
                // The shop URL is read from AppConfig at tap time, not at bind time.
                String shopUrl = appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY);
                
                tabView.performClick();
                
                AppState.getInstance().getWebView().loadUrl("" + shopUrl);
            }
        });

        return convertView;
    }
    
    public void setTabView(TextView textView) {
        tabView = textView;
    }
    
    /**
     * Only stores the flag; rows show the new mode on their next bind, since no refresh is
     * triggered here.
     */
    public void setEditMode(boolean value) {
        editMode = value;
    }

    @Override
    public int getCount() {
        // One row per PushItem in the caller's list.
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns null for every position; rows are reached through the list passed in.
        return null;
    }
     
    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
    
    /**
     * Caches the row's views so a recycled row skips findViewById. loadingProgress is bound but
     * not otherwise used in bindView.
     */
    class ViewHolder{
        TextView title, contact, date, checkBox;
        Button receiveButton, directButton, locationButton, loginButton;
        TextView shareButton;
        ImageView image, smallImage;
        LinearLayout loadingLayout;
        ProgressBar loadingProgress;
    }
}
