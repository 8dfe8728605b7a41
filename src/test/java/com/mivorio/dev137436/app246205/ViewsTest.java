/*
 * Checks the app's custom views under Robolectric by driving them directly. Insets, touch events,
 * focus requests and state parcels are fed in, and drawing goes to a recording canvas that stores
 * each rectangle drawn. That canvas is a 100 by 200 bitmap matching the layouts used, and it can
 * claim to be hardware accelerated. Looper time is advanced explicitly where a view animates, and
 * static texture limits are reset before they are checked.
 */
package com.mivorio.dev137436.app246205;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.ObservableInt;
import android.graphics.*;
import android.os.*;
import android.support.v7.widget.*;
import android.util.SparseArray;
import android.view.*;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Built with setup() so that views get a themed context and a window to attach to; JUnit
     * creates a fresh one for each test.
     */
    private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> drawn = new ArrayList<>();

    /**
     * Records copies of the rectangles, so a Rect that the drawing code reuses can't alter what
     * was recorded; other draw calls go to the bitmap unrecorded.
     */
    private Canvas canvas(boolean hardware) {
        return new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(Rect r, Paint p) { drawn.add(new Rect(r)); }
            @Override public void drawRect(RectF r, Paint p) { drawn.add(new RectF(r)); }
            @Override public boolean isHardwareAccelerated() { return hardware; }
        };
    }

    @Test
    public void scrimInsetsDrawTheScrimOverInsets() {
        // With an inset foreground set, each layout starts out not drawing until insets arrive.
        var attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@android:color/black").build();
        var insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build();
        for (ViewGroup view : new ViewGroup[] {new ScrimInsetsFrameLayout(ctx, attrs),
                new ScrimInsetsLinearLayout(ctx, attrs), new ScrimInsetsRelativeLayout(ctx, attrs)}) {
            assertTrue(view.willNotDraw());
            view.dispatchApplyWindowInsets(insets);
            assertFalse(view.willNotDraw());
            view.layout(0, 0, 100, 200);
            drawn.clear();
            view.draw(canvas(false));
            // Insets 5, 10, 15, 20 on 100 by 200 give: top 0..10 and bottom 180..200 across the
            // full width, then left 0..5 and right 85..100 filling the space between them.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(85, 10, 100, 180)), drawn);
        }
    }

    @Test
    public void slidingPanelFadesToGoneAndSavesIt() {
        // The duration attribute, 120 ms, sets the length of the fade animation.
        var panel = new SlidingPanel(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        panel.setId(7);
        ctx.setContentView(panel);
        shadowOf(getMainLooper()).idle();
        // Hiding starts the animation, and the panel stays visible until it ends; 300 ms of looper
        // time is past the 120 ms duration.
        panel.setVisibility(View.GONE);
        assertEquals(120, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, panel.getVisibility());

        // Round-trips the saved state through a Parcel. Hierarchy state is keyed by view id, so
        // the restored panel must share id 7 to find it.
        var states = new SparseArray<Parcelable>();
        panel.saveHierarchyState(states);
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(states);
        parcel.setDataPosition(0);
        var restored = new SlidingPanel(ctx, null);
        restored.setId(7);
        restored.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
        // Built with null attributes, it takes visibility GONE from the saved state alone.
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromAttributeAndBindTint() {
        var image = new TintableImageView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
        // The tint attribute becomes a SRC_IN colour filter; bindTint replaces it with the
        // observable's colour.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        TintableImageView.bindTint(image, new ObservableInt(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelector {
        Holder(View view) { super(view); }
        /**
         * Only the item at adapter position 1 asks for a divider.
         */
        public boolean isDividerEnabled() { return getAdapterPosition() == 1; }
    }

    @Test
    public void selectiveDividerSpacesAndDrawsWhereAsked() {
        var list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new View(ctx)); }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        // Null attributes, so the spacing and divider come from the decoration's defaults and the
        // theme.
        list.addItemDecoration(new SelectiveDividerItemDecoration(ctx, null, LinearLayoutManager.VERTICAL));
        ctx.setContentView(list, new ViewGroup.LayoutParams(100, 200));
        shadowOf(getMainLooper()).idle();
        // Item 1: spacing + padding + the theme's 1px divider; the last: spacing below.
        int[] tops = {0, 33, 0}, bottoms = {0, 0, 16};
        var lm = list.getLayoutManager();
        for (int i = 0; i < 3; i++) {
            assertEquals(tops[i], lm.getTopDecorationHeight(list.getChildAt(i)));
            assertEquals(bottoms[i], lm.getBottomDecorationHeight(list.getChildAt(i)));
        }
        list.draw(canvas(false));
        int top = list.getChildAt(1).getTop();
        // The one divider is a 1 px, full-width rectangle at item 1's top; items 0 and 2 draw
        // none.
        assertEquals(Collections.singletonList(new RectF(0, top, 100, top + 1)), drawn);
    }

    @Test
    public void nestedScrollWebViewHandsDragsToParent() {
        List<Integer> offered = new ArrayList<>();
        FrameLayout parent = new FrameLayout(ctx) {
            // Accepts vertical nested scrolls only. For each move it records the dy offered before
            // scrolling, then the consumed and unconsumed dy after.
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return axes == SCROLL_AXIS_VERTICAL; }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { offered.add(dy); }
            @Override public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) { offered.add(dyc); offered.add(dyu); }
        };
        var web = new NestedScrollWebView(ctx, null);
        parent.addView(web);
        // Starting 10 px down the page is what bounds how much of the later downward drag the view
        // can take itself.
        web.scrollTo(0, 10);
        for (int[] e : new int[][] {{ACTION_DOWN, 100}, {ACTION_MOVE, 70}, {ACTION_MOVE, 130}}) {
            // First move: going from 100 to 70 offers dy 30, which the view consumes entirely.
            web.onTouchEvent(obtain(0, 0, e[0], 0, e[1], 0));
        }
        assertTrue(web.hasNestedScrollingParent());
        // Offered, consumed, left over: down 60 from 10 below the page top consumes -10, leaves -50.
        assertEquals(Arrays.asList(30, 30, 0, -60, -10, -50), offered);
        web.onTouchEvent(obtain(0, 0, ACTION_UP, 0, 130, 0));
        // Lifting the finger ends the nested scroll.
        assertFalse(web.hasNestedScrollingParent());

        // A parent that takes the drag by moving the view: only the view's own copy is shifted, the caller's event stays put.
        FrameLayout taker = new FrameLayout(ctx) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
            // Consumes all of dy by moving the view itself, which shifts the view's coordinates
            // mid-gesture.
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { target.offsetTopAndBottom(-dy); consumed[1] = dy; }
        };
        var taken = new NestedScrollWebView(ctx, null);
        taker.addView(taken);
        ctx.setContentView(taker);
        MotionEvent last = obtain(0, 0, ACTION_MOVE, 0, 50, 0);
        for (MotionEvent e : new MotionEvent[] {obtain(0, 0, ACTION_DOWN, 0, 100, 0), obtain(0, 0, ACTION_MOVE, 0, 70, 0), last}) {
            taken.onTouchEvent(e);
        }
        assertEquals(50f, last.getY(), 0f);
    }

    @Test
    public void maxTextureSizeLayoutReadsHardwareCanvas() {
        // The limits are statics that outlive a single layout, so they are zeroed to start from a
        // known value.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        var layout = new MaxTextureSizeLinearLayout(ctx, null);
        assertFalse(layout.willNotDraw());
        layout.draw(canvas(false));
        // A software canvas leaves the limits unread.
        assertEquals(0, TextureLimits.maxWidth);
        Canvas hardware = canvas(true);
        layout.draw(hardware);
        assertEquals(hardware.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(hardware.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        // After reading a hardware canvas the layout stops drawing, so the limits are taken only
        // once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        FrameLayout parent = new FrameLayout(ctx);
        var text = new ScrollingTextView(ctx);
        View other = new View(ctx);
        for (View v : new View[] {text, other}) {
            v.setFocusableInTouchMode(true);
            parent.addView(v);
        }
        List<Boolean> changes = new ArrayList<>();
        text.setOnFocusChangeListener((v, focused) -> changes.add(focused));
        // Focus moves to other, yet the text still reports focus, and its listener saw only the
        // gain, which keeps its marquee running.
        text.requestFocus();
        other.requestFocus();
        assertTrue(other.isFocused() && text.isFocused());
        assertEquals(Collections.singletonList(true), changes);
    }
}
