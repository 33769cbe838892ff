/*
 * Builds a kids lock screen from saved preferences: the constructor picks a portrait or landscape
 * layout, loads the selected group's app list into the static entries list, and binds up to six
 * entries to fixed slots, each with a label, a tinted tile and a scaled or circle-cropped icon.
 * Tapping a visible tile launches that activity, sends the background lock activity back and
 * unlocks through KidsLockManager. A receiver registered in the constructor tracks screen on and
 * off until unregisterScreenReceiver is called. The owner learns of settings taps and orientation
 * changes through the callback given to setListener, and media keys are re-broadcast while the
 * screen is shown.
 */
package com.lansator.unitylock.lockscreen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundKidsLockActivity;
import com.lansator.unitylock.lockcontroller.KidsLockManager;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Kids lock screen that shows up to six selected app shortcuts the user can launch.
 */
public class KidsLockLayout extends LinearLayoutWithDefaultTouchRecepient {
    /**
     * Static, so all instances share it; each constructor clears and refills it, so building a
     * second layout replaces the first one's entries.
     */
    static List<AppEntry> entries = new ArrayList<>();
    /**
     * Fallback that loadVibratePattern returns when the resource array cannot be found.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN;
    static {
        DEFAULT_VIBRATE_PATTERN = new long[]{0, 1, 40, 41};
    };
    /**
     * Holds the layout only weakly, so the registered receiver does not keep the view alive; each
     * screen on or off broadcast sets the layout's screenOff flag, and broadcasts that arrive
     * after the layout has been collected are dropped.
     */
    private static class ScreenStateReceiver extends BroadcastReceiver {
        private WeakReference<KidsLockLayout> layoutRef;
        public ScreenStateReceiver(KidsLockLayout layout) {
            layoutRef = new WeakReference<KidsLockLayout>(layout);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than screen on and screen off fall through both branches and are
            // ignored.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if(layoutRef == null){
                    return;
                }
                KidsLockLayout layout = layoutRef.get();
                if(layout == null)return;
                layout.screenOff = false;
            }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if(layoutRef == null){
                    return;
                }
                KidsLockLayout layout = layoutRef.get();
                if(layout == null)return;
                layout.screenOff = true;
            }

        }
    }

    /**
     * One parsed list element: the component to launch, whether its slot is shown, and the ARGB
     * tile colour, which defaults to 0xFFFF4455.
     */
    private class AppEntry{
        protected String packageName;
        protected String activityName;
        protected boolean visible = false;
        protected int color = 0xFFFF4455;
        private AppEntry(int id, String packageName, String activityName, boolean visible, int color){
            this.packageName = packageName;
            this.activityName = activityName;
            this.visible = visible;
            this.color = color;
        }
    }

    private Context context;
    private ImageButton settingsButton;
    private int orientation;
    /**
     * Written only by ScreenStateReceiver; false until the first screen-off broadcast arrives.
     */
    private boolean screenOff;
    /**
     * Text colour for every slot label, read from kids_lock_text_color in the constructor and
     * white when unset.
     */
    private int textColor = 0xFFFFFFFF;
    /**
     * Null until setListener is called; the settings button and onConfigurationChanged both check
     * it and do nothing while it is null.
     */
    private KidsLockLayoutCallback listener = null;
    /**
     * Non-null while registered; unregisterScreenReceiver clears it, so a second call does
     * nothing.
     */
    private BroadcastReceiver screenReceiver = null;
    private ImageView backgroundView = null;
    private LinearLayout adLayout = null;

    /**
     * Interface back to a Lock Screen to talk to it
     */
    public interface KidsLockLayoutCallback {
        /**
         * The screen orientation changed!
         */
        void onOrientationChanged();
        void onSettingsClicked();
    }


    /**
     * @param context The context.
     * @param configuration The configuration whose orientation picks the layout.
     */
    public KidsLockLayout(Context context, Configuration configuration) {
        super(context);
        this.context = context;
        SharedPreferences pref = AppConfig.getPrefs(context);
        // When change_to_english is set, the default locale and this context's resources are
        // switched to English before inflating, so the layout's strings resolve in English;
        // Locale.setDefault affects the whole process, not just this view.
        if(pref.getBoolean("change_to_english", false)){
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config2 = new Configuration();
            config2.locale = locale;
            this.context.getResources().updateConfiguration(config2, this.context.getResources().getDisplayMetrics());
        }
        this.textColor = pref.getInt("kids_lock_text_color", 0xFFFFFFFF);
        // Captured once here; onConfigurationChanged compares every later configuration against
        // this value.
        this.orientation = configuration.orientation;
        entries.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any orientation other than landscape, including undefined, gets the portrait layout.
        inflater.inflate((this.orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.layout.kids_lock_portrait : R.layout.kids_lock_landscape, this, true);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long vibePattern[] = loadVibratePattern(R.array.config_virtualKeyVibePattern);
        adLayout = (LinearLayout) this.findViewById(R.id.ad_layout);
        // The ad container starts hidden; setAdLayoutVisibility is the way to show it.
        adLayout.setVisibility(View.GONE);
        adLayout.getLayoutParams();

        this.setFocusableInTouchMode(true);
        backgroundView = (ImageView)findViewById(R.id.imageViewBackground);

        // Registered on the constructor's context; the owner must call unregisterScreenReceiver
        // before discarding the layout, because nothing else in this class unregisters it.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter screenfilter = new IntentFilter();
            screenfilter.addAction(Intent.ACTION_SCREEN_ON);
            screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.context.registerReceiver(screenReceiver, screenfilter);
        }
        settingsButton = (ImageButton)findViewById(R.id.imageButtonGoToSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSettingsClicked();
                }
            }
        });
        // Only indexes zero to five have slots; an entry at index six or later gets null views
        // from the switch below, so its label and icon are still looked up but nothing is shown.
        loadEntries();
        if(entries != null){
            final int count = entries.size();
            for (int i = 0; i < count; i++) {
                AppEntry entry = entries.get(i);

                LinearLayout app = null;
                final ImageView image;
                TextView textView = null;
                if(entry == null){
                    continue;
                }
                switch (i) {
                    case 0:
                        app = (LinearLayout) this.findViewById(R.id.app_individual1);
                        image = (ImageView) this.findViewById(R.id.imageView1);
                        textView = (TextView) this.findViewById(R.id.textViewApp1);
                        break;
                    case 1:
                        app = (LinearLayout) this.findViewById(R.id.app_individual2);
                        image = (ImageView) this.findViewById(R.id.imageView2);
                        textView = (TextView) this.findViewById(R.id.textViewApp2);
                        break;
                    case 2:
                        app = (LinearLayout) this.findViewById(R.id.app_individual3);
                        image = (ImageView) this.findViewById(R.id.imageView3);
                        textView = (TextView) this.findViewById(R.id.textViewApp3);
                        break;
                    case 3:
                        app = (LinearLayout) this.findViewById(R.id.app_individual4);
                        image = (ImageView) this.findViewById(R.id.imageView4);
                        textView = (TextView) this.findViewById(R.id.textViewApp4);
                        break;
                    case 4:
                        app = (LinearLayout) this.findViewById(R.id.app_individual5);
                        image = (ImageView) this.findViewById(R.id.imageView5);
                        textView = (TextView) this.findViewById(R.id.textViewApp5);
                        break;
                    case 5:
                        app = (LinearLayout) this.findViewById(R.id.app_individual6);
                        image = (ImageView) this.findViewById(R.id.imageView6);
                        textView = (TextView) this.findViewById(R.id.textViewApp6);
                        break;
                    // Entries past the sixth leave app, image and textView null, so each view
                    // update below is skipped for them.
                    default:
                        image = null;
                        break;
                }

                final int color = entry.color;
                boolean visible = entry.visible;
                // Hidden entries use INVISIBLE rather than GONE, so their tiles keep their space
                // in the layout.
                if(app != null){
                    app.setBackgroundColor(color);
                    app.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
                    if(visible){
                        // Press feedback: on down the tile turns orange (red 0xFF, green 0x66,
                        // blue 0x00) while keeping the entry colour's alpha, so 0xFFFF4455 becomes
                        // 0xFFFF6600; up or cancel restores the entry colour. Returning false
                        // leaves the event unconsumed so the click listener still fires.
                        app.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                final int action = motionEvent.getAction();
                                switch(action){
                                    case MotionEvent.ACTION_DOWN:
                                        if(view != null){
                                            view.setBackgroundColor(Color.argb(0xFF & Color.alpha(color), 0xFF, 0x66, 0x00));
                                        }
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        if(view != null){
                                            view.setBackgroundColor(color);
                                        }
                                }
                                return false;
                            }
                        });
                        app.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts the exact saved component as a main entry point;
                                // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity
                                // context. Only after the launch is the background lock activity
                                // moved back and the lock released.
                                ComponentName compName = new ComponentName(entry.packageName, entry.activityName);
                                Intent mIntent= new Intent();
                                mIntent.setAction(Intent.ACTION_MAIN);
                                mIntent.setComponent(compName);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mIntent);
                                BackGroundKidsLockActivity.moveToBackground();
                                KidsLockManager.getInstance().unlock();

                            }
                        });

                    }
                }

                // "Unknown" stays as the label when the activity cannot be resolved, and in that
                // case no icon is loaded either.
                String title = "Unknown";
                Drawable drawable = null;
                PackageManager pm = this.context.getPackageManager();
                if(pm != null){
                    ComponentName andName = new ComponentName(entry.packageName, entry.activityName);
                    ActivityInfo el = null;
                    try {
                        // A missing package or activity throws NameNotFoundException, which is
                        // swallowed and leaves el null.
                        el = pm.getActivityInfo(andName,PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    if(el != null){
                        title = el.loadLabel(pm).toString();
                        // From Android O the application's icon is used rather than the
                        // activity's. An adaptive icon is flattened by drawing its background and
                        // then its foreground into a bitmap at the icon's intrinsic size, then
                        // cropped by BitmapUtils, so it reaches the step below as a
                        // BitmapDrawable. A NameNotFoundException or NullPointerException is
                        // swallowed and leaves drawable at its last assigned value, possibly null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && entry.packageName != null) {
                            try {
                                drawable = pm.getApplicationIcon(entry.packageName);
                                if(drawable instanceof AdaptiveIconDrawable){
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = ((AdaptiveIconDrawable)drawable).getBackground();
                                    layers[1] = ((AdaptiveIconDrawable)drawable).getForeground();
                                    LayerDrawable bmpDrawable = new LayerDrawable(layers);

                                    Bitmap bitmap = Bitmap.createBitmap(bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    bmpDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    bmpDrawable.draw(canvas);
                                    Bitmap cirlcedBitmap = BitmapUtils.cropToCircle(bitmap);
                                    bitmap.recycle();

                                    drawable = new BitmapDrawable(this.context.getResources(), cirlcedBitmap);
                                }
                            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                            }
                        }else{

                            // Below O the activity's own icon is used as loaded.
                            if(el != null){
                                drawable = el.loadIcon(pm);
                            }

                        }
                    }
                }

                if(textView != null){
                    textView.setText(title);
                    textView.setTextColor(textColor);
                }
                // Bitmap icons go through scaleIcon; on O and later an adaptive icon that still
                // reaches here is flattened the same way but cropped with circleBitmap. Any other
                // drawable type ends up null, which clears the slot's image.
                if(drawable != null){
                    Drawable resizedDrawable;
                    if(drawable instanceof BitmapDrawable){
                        resizedDrawable = scaleIcon(drawable);
                    }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            if(drawable instanceof AdaptiveIconDrawable){
                                Drawable[] layers = new Drawable[2];
                                layers[0] = ((AdaptiveIconDrawable)drawable).getBackground();
                                layers[1] = ((AdaptiveIconDrawable)drawable).getForeground();
                                LayerDrawable bmpDrawable = new LayerDrawable(layers);

                                Bitmap bitmap = Bitmap.createBitmap(bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                bmpDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                bmpDrawable.draw(canvas);
                                Bitmap cirlcedBitmap = circleBitmap(bitmap);
                                bitmap.recycle();

                                resizedDrawable = new BitmapDrawable(this.context.getResources(), cirlcedBitmap);
                            }else{
                                resizedDrawable = null;
                            }
                        } catch (NullPointerException e) {
                            resizedDrawable = null;
                        }
                    }else{
                        resizedDrawable = null;
                    }
                    if(image != null){
                        image.setImageDrawable(resizedDrawable);
                    }
                }
            }
        }
    }

    /**
     * Returns a new ARGB bitmap of the same size that shows the source zoomed by 4/3 about its
     * centre and clipped to a circle; src itself is only read.
     */
    public static Bitmap circleBitmap(Bitmap src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Path c = new Path();
        // The radius is min(w, h/2) using integer division; for a square 108x108 source the circle
        // is centred at (54,54) with radius 54, so it touches all four edges.
        c.addCircle(w/2, h/2, Math.min(w, h/2), Path.Direction.CCW);
        Canvas canvas = new Canvas(dst);
        Matrix matrix = new Matrix();
        float scale = 4f / 3f;
        matrix.postScale(scale, scale);
        // Scaling by 4/3 and then shifting by a sixth of each side keeps the centre fixed. For
        // w=108, source x=54 maps to 72-18=54, source x=13.5 maps to 0 and source x=94.5 maps to
        // 108, so an eighth of the source is cut from each side.
        matrix.postTranslate(-w/6f, -h/6f);
        canvas.clipPath(c);
        canvas.drawBitmap(src, matrix, null);

        return dst;
    }

    /**
     * Converts an int-array resource into the long[] form that vibration patterns take. If the
     * resource is missing, the error is logged and the shared default array itself is returned,
     * not a copy.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return DEFAULT_VIBRATE_PATTERN;
        }

        long[] tmp = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

    /**
     * Redraws an icon into a new bitmap sized to 1.85 times the system app icon dimension while
     * keeping the icon's aspect ratio. The original drawable is returned unchanged when the target
     * size is not positive or the bitmap cannot be allocated.
     */
    private Drawable scaleIcon(Drawable originalLauncherIcon) {
        final Resources resources = getResources();
        final double iconSize = 1.85;
        // getDimension gives pixels, and the scaled value is truncated; with a 48px icon size the
        // target box is (int) 88.8 = 88 on each side.
        int mThumbSquareSizeX = (int)(iconSize * resources.getDimension(android.R.dimen.app_icon_size));
        int mThumbSquareSizeY = (int)(iconSize * resources.getDimension(android.R.dimen.app_icon_size));
        // Need to scale icon
        int cwidth  = mThumbSquareSizeX;
        int cheight = mThumbSquareSizeY;
        int swidth  = originalLauncherIcon.getIntrinsicWidth();
        int sheight = originalLauncherIcon.getIntrinsicHeight();

        if (cwidth > 0 && cheight > 0) {
            float sratio = (float) swidth / sheight;

            // Shrinks one side of the box to keep the source ratio: a 192x96 source has ratio 2,
            // so the box becomes 88x44, and a square source keeps the full 88x88.
            if (swidth > sheight) {
                cheight = (int) (cwidth / sratio);
            } else if (sheight > swidth){
                cwidth = (int) (cheight * sratio);
            }

            // Opaque icons get the smaller RGB_565 format because they need no alpha channel.
            Bitmap.Config c = (originalLauncherIcon.getOpacity() != PixelFormat.OPAQUE) ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            Bitmap thumb = null;
            try {
                thumb = Bitmap.createBitmap(cwidth, cheight, c);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    thumb = Bitmap.createBitmap(cwidth, cheight, c);
                } catch (OutOfMemoryError e1) {
                    // ignore: fall back to full-size icon
                }
            }

            if (thumb != null) {
                Canvas canvas = new Canvas(thumb);
                // The first argument of PaintFlagsDrawFilter is the set of bits to clear, so
                // dithering is switched off for every paint drawn on this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                // Copy the old bounds to restore them later
                // If we were to do oldBounds = originalLauncherIcon.getBounds(),
                // the call to setBounds() that follows would change the object we're getting the bounds from
                Rect oldBounds = new Rect();
                oldBounds.set(originalLauncherIcon.getBounds());
                originalLauncherIcon.setBounds(0, 0, cwidth, cheight);
                originalLauncherIcon.draw(canvas);
                // Restore the original bounds
                originalLauncherIcon.setBounds(oldBounds);
                return new BitmapDrawable(thumb);
            }
        }
        return originalLauncherIcon;
    }

    /**
     * Rebuilds entries from the group chosen by kids_lock_list_selected_group: 0, 1 and 2 map to
     * three stored lists, and any other value leaves entries empty.
     */
    private void loadEntries(){
        entries.clear();
        SharedPreferences pref = AppConfig.getPrefs(this.context);
        String listKey = "";
        int currentGroup = pref.getInt("kids_lock_list_selected_group", 0);
        switch (currentGroup){
            case 0:
                listKey = "kids_lock_list_group1";
                break;
            case 1:
                listKey = "kids_lock_list_group2";
                break;
            case 2:
                listKey = "kids_lock_list_group3";
                break;
        }
        if (!listKey.isEmpty()){
            String historyStr = pref.getString(listKey, null);
            String[] loadList = null;
            if(historyStr != null && !historyStr.isEmpty()){
                // Elements are comma-separated. Splitting with limit 0 drops trailing empty
                // elements, and an empty element in the middle splits into a single part and is
                // skipped below.
                loadList = historyStr.trim().split(",", 0);
            }
            int size;
            if (loadList != null) {
                size = loadList.length;
            }else{
                size = 0;
            }

            // Each element is "package:activity[:visible:color]"
            for(int i=0;i<size;i++){
                String element = loadList[i];
                if(element == null)continue;
                String[] parsedElement = element.split(":",0);
                // Elements with fewer than two colon-separated parts are skipped; two or three
                // parts give an invisible entry with the default colour.
                if(parsedElement == null || parsedElement[0] == null || parsedElement.length < 2){
                    continue;
                }
                String packageName = parsedElement[0];
                String activityName = parsedElement[1];
                final int colorDefault = 0xFFFF4455;
                int color = colorDefault;
                boolean visible = false;
                // Both fields are decimal ints and the colour is signed. For example,
                // "com.a:com.a.Main:1:-48043" gives a visible entry with colour 0xFFFF4455. A
                // non-numeric field throws NumberFormatException, which is not caught here and so
                // escapes the constructor.
                if(parsedElement.length >= 4){
                    if(!parsedElement[2].isEmpty() && Integer.parseInt(parsedElement[2]) == 1){
                        visible = true;
                    }
                    if(!parsedElement[3].isEmpty()){
                        color = Integer.parseInt(parsedElement[3]);
                    }

                }
                AppEntry entry = new AppEntry(entries.size(), packageName, activityName, visible, color);
                entries.add(entry);
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is logged at error level through LockLogger before any handling.
        LockLogger.logWithCaller(Log.ERROR, "KidsLockLayout dispatchKeyEvent! " + event);
        final int keyCode = event.getKeyCode();

        // Headset and media keys are re-sent as ordered ACTION_MEDIA_BUTTON broadcasts that carry
        // the original event, and are reported as handled; MUTE is forwarded only on key up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = null;

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

            }

            if (intent != null) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                getContext().sendOrderedBroadcast(intent, null);
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = null;

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

            }

            if (intent != null) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                getContext().sendOrderedBroadcast(intent, null);
                return true;
            }
        }

        // Other keys return false without calling super, so this view tree does not pass them on
        // to its children.
        return false;
    }

    public void unregisterScreenReceiver(){
        if(screenReceiver != null) {
            this.context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    public void refreshOnFocus(){
    }

    /**
     * Sets the listener for orientation and settings events.
     */
    public void setListener(KidsLockLayoutCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // this.orientation is set only in the constructor, so every configuration change whose
        // orientation differs from the one the layout was built for notifies the listener, not
        // only the first.
        if(newConfig.orientation != this.orientation){
            if(listener != null){
                listener.onOrientationChanged();
            }
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            refreshOnFocus();
        }
    }



    /**
     * Takes a View visibility constant for the ad container, which the constructor hides.
     */
    public void setAdLayoutVisibility(int visibility){
        if(adLayout != null){
            adLayout.setVisibility(visibility);
        }
    }

    public void setBackgroundImageView(Drawable drawable){
        if(backgroundView != null){
            // Clearing first makes ImageView apply the drawable even when the same instance is
            // passed again, since ImageView ignores a set that repeats its current drawable.
            backgroundView.setImageDrawable(null);
            backgroundView.setImageDrawable(drawable);
        }
    }


}
