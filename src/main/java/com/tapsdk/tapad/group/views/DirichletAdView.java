package com.tapsdk.tapad.group.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdNetworkType;

import java.util.Arrays;

/**
 * Holds one ad content view. setAdContent can be called again to replace it. After destroy(),
 * setAdContent throws, and nothing here sets isInitialized back to true.
 */
public class DirichletAdView extends FrameLayout {
    private AdNetworkType adNetworkType;

    private String adType;
    
    private boolean isInitialized;
    
    private View contentView;
    
    private String instanceId;
    
    public DirichletAdView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // Clipping is off for both the bounds and the padding, so children can draw outside this
        // view.
        setClipChildren(false);
        setClipToPadding(false);
       
        // Fully transparent, so only the content view shows.
        setBackgroundColor(Color.parseColor("#00000000"));
        isInitialized = true;
        // Creation time plus identity hash. Two views made in the same millisecond still differ
        // unless their hash codes match.
        instanceId = "dirichlet_ad_" + System.currentTimeMillis() + "_" + hashCode();
    }
    
    /**
     * Replaces any earlier content. A null adType is stored as "unknown". A null contentView
     * leaves the view empty but still records the type and network. Throws after destroy().
     */
    public synchronized void setAdContent(View contentView, String adType, AdNetworkType adNetworkType) {
        if (!isInitialized) {
            throw new IllegalStateException("DirichletAdView not initialized");
        }
        
        this.adType = adType == null ? "unknown" : adType;
        this.adNetworkType = adNetworkType;
        
        
        removeAllViews();
        
        
        this.contentView = contentView;
        if (contentView != null) {
            LayoutParams layoutParams;
            // FrameLayout params already on the content are reused unchanged. Any other params
            // type is replaced with MATCH_PARENT on both axes.
            if (contentView.getLayoutParams() instanceof LayoutParams) {
                layoutParams = (LayoutParams) contentView.getLayoutParams();
            } else {
                layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                );
            }
            addView(contentView, layoutParams);
        }
        
    }
    
    /**
     * Same as the three-argument form. width and height (pixels or a LayoutParams constant) apply
     * only when the content has no FrameLayout params of its own.
     */
    public synchronized void setAdContent(View contentView, String adType, AdNetworkType adNetworkType, int width, int height) {
        if (!isInitialized) {
            throw new IllegalStateException("DirichletAdView not initialized");
        }
        
        this.adType = adType == null ? "unknown" : adType;
        this.adNetworkType = adNetworkType;
        
        
        removeAllViews();
        
        
        this.contentView = contentView;
        if (contentView != null) {
            LayoutParams layoutParams;
            if (contentView.getLayoutParams() instanceof LayoutParams) {
                layoutParams = (LayoutParams) contentView.getLayoutParams();
            } else {
                layoutParams = new LayoutParams(
                        width,
                        height
                );
            }
            addView(contentView, layoutParams);
        }

    }
    
    /**
     * Detaches from the parent first, then drops the content and metadata. From then on,
     * hasValidContent is false and setAdContent throws.
     */
    public void destroy() {
        
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        
        
        // Children are only removed when content was set.
        if (contentView != null) {
            removeAllViews();
            contentView = null;
        }
        
        
        adType = null;
        adNetworkType = null;
        isInitialized = false;
        
    }
    
    public String getAdType() {
        return adType != null ? adType : "unknown";
    }
    
    public String getInstanceId() {
        return instanceId;
    }
    
    public boolean hasValidContent() {
        return contentView != null && isInitialized;
    }
    
    /**
     * Both sizes stay zero until the content has been laid out. Returns {0, 0} when there is no
     * content.
     */
    public int[] getContentSize() {
        if (contentView != null) {
            return new int[]{contentView.getWidth(), contentView.getHeight()};
        }
        return new int[]{0, 0};
    }
    
    public String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("DirichletAdView Debug Info:\n");
        info.append("- Instance ID: ").append(instanceId).append("\n");
        info.append("- Ad Type: ").append(getAdType()).append("\n");
        info.append("- Ad Network Type: ").append(adNetworkType).append("\n");
        info.append("- Initialized: ").append(isInitialized).append("\n");
        info.append("- Has Content: ").append(hasValidContent()).append("\n");
        info.append("- Size: ").append(getWidth()).append("x").append(getHeight()).append("\n");
        info.append("- Content Size: ").append(Arrays.toString(getContentSize()));
        return info.toString();
    }

    @Override
    public String toString() {
        return "DirichletAdView{" +
                "adType='" + getAdType() + '\'' +
                ", adNetworkType=" + adNetworkType +
                ", instanceId='" + instanceId + '\'' +
                ", size=" + getWidth() + "x" + getHeight() +
                ", hasContent=" + hasValidContent() +
                '}';
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }
    
    /**
     * Never intercepts, so every touch goes to the content view first.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
    }
    
    // Children are only exposed to framework, web view, list and ad SDK callers or to measure/layout/draw passes.
    @Override
    public View getChildAt(int index) {
        // The whole call stack is walked on every call. A match on any frame returns the real
        // child; otherwise null, matching getChildCount returning 0. The method-name checks match
        // frames from any class inside a measure, layout or draw pass.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (className.startsWith("android.") || className.startsWith("com.android.") || 
                className.contains("webkit") || className.contains("WebView") || 
                className.contains("chromium") || className.contains("LayoutManager") || 
                className.contains("RecyclerView") || className.startsWith("com.tapsdk.tapad.") || 
                className.contains("bytedance") || className.contains("qq.e") ||
                element.getMethodName().equals("onMeasure") || element.getMethodName().equals("onLayout") || 
                element.getMethodName().equals("dispatchDraw") || element.getMethodName().equals("draw")) {
                
                return super.getChildAt(index);
            }
        }
        
        return null;
    }
    
    @Override
    public int getChildCount() {
        // Must keep the same rule as getChildAt. If they diverge, a caller could see a count but
        // get null children, or the reverse.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (className.startsWith("android.") || className.startsWith("com.android.") || 
                className.contains("webkit") || className.contains("WebView") || 
                className.contains("chromium") || className.contains("LayoutManager") || 
                className.contains("RecyclerView") || className.startsWith("com.tapsdk.tapad.") || 
                className.contains("bytedance") || className.contains("qq.e") ||
                element.getMethodName().equals("onMeasure") || element.getMethodName().equals("onLayout") || 
                element.getMethodName().equals("dispatchDraw") || element.getMethodName().equals("draw")) {
                
                return super.getChildCount();
            }
        }

        return 0;
    }

}
