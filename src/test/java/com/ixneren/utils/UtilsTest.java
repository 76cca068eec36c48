/*
 * Checks small Android helpers under Robolectric, one test each: the dialog builder's shown dialog
 * and click routing, the activity slide transitions, the list divider's offsets in both
 * orientations, and the permission checker's all-or-nothing answer. Tests build their own activity
 * or use the test application, so they share no state.
 */
package com.ixneren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.ixneren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void dialogShowsTitleMessageAndButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<Integer> clicks = new ArrayList<>();
        // One listener serves both buttons, so the recorded which value tells which button was
        // clicked.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        AlertDialog dialog = new QxqDialogBuilder().setTitle("提示").setMessage("确定删除?")
                .setBtn1Text("确定").setBtn1Listener(listener)
                .setBtn2Text("取消").setBtn2Listener(listener)
                .showDialog(activity);

        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("确定删除?", shadowOf(dialog).getMessage());
        // The second button's text is expected on the negative button.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An AlertDialog button delivers its click through a posted message, so the main looper is
        // idled before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));

        // Clears the latest dialog record, so the check below can't see the dialog shown above.
        ShadowDialog.reset();
        // With only a title set, showDialog returns null and shows nothing.
        assertNull(new QxqDialogBuilder().setTitle("提示").showDialog(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stackAnimationsSlide() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each call sets a pending enter and exit transition on the activity, and the shadow
        // reports the last pair set.
        new ActivityAnimator().stackAnimation(activity);
        assertEquals(R.anim.slide_right_in2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_left_out2, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        new ActivityAnimator().stackBackAnimation(activity);
        assertEquals(R.anim.slide_left_in2, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_out2, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // Also checks that the exit resource loads as a translate animation.
        assertTrue(AnimationUtils.loadAnimation(activity, R.anim.slide_right_out2) instanceof TranslateAnimation);
    }

    /**
     * Builds a 500x500 list of three 50x50 items with the divider attached, then measures and lays
     * it out exactly so children exist without a window.
     */
    private static RecyclerView laidOutList(int orientation) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.addItemDecoration(new DividerItemDecoration(activity, orientation, android.R.color.black));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        return list;
    }

    @Test
    public void dividerOffsetsFollowOrientation() {
        // The divider is expected to be one dp truncated to whole pixels, which is 1 at the
        // default density of 1.0.
        int onePx = (int) RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        RecyclerView vertical = laidOutList(LinearLayoutManager.VERTICAL);
        // Three 50-pixel items plus dividers fit in 500 pixels, so all are laid out.
        assertEquals(3, vertical.getChildCount());
        View first = vertical.getChildAt(0);
        assertEquals(onePx, vertical.getLayoutManager().getBottomDecorationHeight(first));
        assertEquals(0, vertical.getLayoutManager().getRightDecorationWidth(first));
        // The second item starts below the first item's 50 pixels plus one divider.
        assertEquals(50 + onePx, vertical.getChildAt(1).getTop());

        RecyclerView horizontal = laidOutList(LinearLayoutManager.HORIZONTAL);
        assertEquals(onePx, horizontal.getLayoutManager().getRightDecorationWidth(horizontal.getChildAt(0)));
        assertEquals(0, horizontal.getLayoutManager().getBottomDecorationHeight(horizontal.getChildAt(0)));

        try {
            // Orientation 5 is neither VERTICAL nor HORIZONTAL and must be rejected in the
            // constructor.
            new DividerItemDecoration(RuntimeEnvironment.getApplication(), 5, android.R.color.black);
            // An AssertionError is not caught by the IllegalArgumentException handler, so it fails
            // the test if construction succeeds.
            throw new AssertionError("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void lacksPermissionsUntilAllGranted() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionsCheckerUtil checker = new PermissionsCheckerUtil(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // True while any one permission is missing: camera alone is not enough.
        assertTrue(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE));
    }
}
