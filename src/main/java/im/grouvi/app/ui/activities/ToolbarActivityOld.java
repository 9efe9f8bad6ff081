/*
 * Base activity that builds a toolbar screen in one of four layouts, picks the toolbar's views,
 * then lets subclasses place their content, titles, subtitle, right button, progress bar and menu
 * items in it, and start login flows. The layout is chosen once in onCreate from toolbarMode, so a
 * subclass must call setToolbarMode before super.onCreate for a mode other than SIMPLE to take
 * effect. Which fields hold views depends on that mode: views missing from the chosen layout stay
 * null. Subtitle changes made during a swipe-back drag are held in savedSubTitle and
 * savedShowProgressBar and applied when the drag ends.
 */
package im.grouvi.app.ui.activities;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import im.grouvi.app.App;
import im.grouvi.app.Constants;
import im.grouvi.app.R;
import im.grouvi.app.helpers.LayoutHelper;
import im.grouvi.app.ui.extensions.GroupAvatarView;
import im.grouvi.app.ui.extensions.SwipeBackLayout;
import im.grouvi.app.ui.extensions.UserAvatarView;
import im.grouvi.app.ui.fragments.BottomLoginFragment;

public abstract class ToolbarActivityOld extends AppActivity implements SwipeBackLayout.SwipeBackListener {
    protected AppBarLayout appBarLayout;
    protected TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;
    protected BottomNavigationViewEx bottomNavigationView;
    protected ImageView chatBackground;
    /**
     * Read only in onCreate and setContentView; changing it after onCreate does not rebuild the
     * layout but does change where setContentView puts content.
     */
    private ToolbarMode toolbarMode = ToolbarMode.SIMPLE;
    private View contentOverlay;
    protected FrameLayout contentWrapper;
    private View toolbarShadow;
    private GroupAvatarView toolbarGroupLogo;
    private UserAvatarView toolbarUserLogo;
    private Button rightButton;
    protected View progressBar;
    private View toolbarContentWrapper;
    protected TextView toolbarTitle;
    private View toolbarSubTitleWrapper;
    private TextView toolbarSubTitle;
    private View subTitleProgressBar;
    /**
     * Holds only the latest subtitle set while dragging; savedShowProgressBar is always set with
     * it, so it is non-null whenever this is.
     */
    private Spannable savedSubTitle;
    private Boolean savedShowProgressBar;
    protected SwipeBackLayout swipeBackLayout;
    private ImageView ivShadow;

    protected Toolbar toolbar;
    /**
     * Starts at -1 so the first bottom menu item gets id 0, the next 1, and so on.
     */
    protected int menuIncrementedId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each branch finds only the views its layout has; for example contentWrapper is null in
        // TABS and BOTTOM_NAVIGATION, and toolbarShadow and toolbarGroupLogo exist only in SIMPLE.
        if (toolbarMode == ToolbarMode.TABS) {
            super.setContentView(R.layout.activity_coordinator);
            coordinatorLayout = findViewById(R.id.coordinator_layout);
            appBarLayout = findViewById(R.id.app_bar_layout);
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.VISIBLE);
        } else if (toolbarMode == ToolbarMode.TOOLBAR_OVERLAY) {
            super.setContentView(R.layout.activity_toolbar_overlay);
            contentWrapper = findViewById(R.id.content_wrapper);
            contentOverlay = findViewById(R.id.content_overlay);
        } else if (toolbarMode == ToolbarMode.BOTTOM_NAVIGATION) {
            super.setContentView(R.layout.activity_with_bottom_navigation);
            appBarLayout = findViewById(R.id.app_bar_layout);
            coordinatorLayout = findViewById(R.id.coordinator_layout);
            bottomNavigationView = findViewById(R.id.bottom_navigation);
        } else {
            super.setContentView(R.layout.activity_toolbar_old);
            contentWrapper = findViewById(R.id.content_wrapper);
            toolbarShadow = findViewById(R.id.toolbar_shadow);
            contentOverlay = findViewById(R.id.content_overlay);
            toolbarGroupLogo = findViewById(R.id.toolbar_group_logo);
            toolbarGroupLogo.setVisibility(View.GONE);
            toolbarUserLogo = findViewById(R.id.toolbar_user_logo);
        }

        toolbar = findViewById(phill.app.R.id.toolbar);
        // When an AppBarLayout wraps the toolbar, the elevation goes on the bar; otherwise it goes
        // on the toolbar itself.
        if (appBarLayout != null) {
            setElevation(appBarLayout, 2);
        } else {
            setElevation(toolbar, 2);
        }
        rightButton = findViewById(R.id.right_button);
        progressBar = findViewById(R.id.toolbar_progress_bar);
        toolbarContentWrapper = findViewById(R.id.toolbar_content_wrapper);
        toolbarTitle = findViewById(R.id.toolbar_title);
        // The title is bold only in TOOLBAR_OVERLAY mode; the other modes use the normal medium
        // sans-serif face.
        toolbarTitle.setTypeface(Typeface.create("sans-serif-medium", toolbarMode == ToolbarMode.TOOLBAR_OVERLAY ? Typeface.BOLD : Typeface.NORMAL));
        toolbarSubTitleWrapper = findViewById(R.id.toolbar_sub_title_wrapper);
        toolbarSubTitle = findViewById(R.id.toolbar_sub_title);
        subTitleProgressBar = findViewById(R.id.subtitle_progress_bar);

        setSupportActionBar(toolbar);
        // The action bar's own title is cleared so only the custom toolbarTitle view shows text;
        // the up arrow is enabled and handled in onOptionsItemSelected.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * toolbarShadow is found only in the SIMPLE layout, so this relies on that mode.
     */
    protected void hideToolbarShadow() {
        toolbarShadow.setVisibility(View.GONE);
        setElevation(toolbar, 0);
    }

    protected void setBottomNavigationView() {
        bottomNavigationView.enableItemShiftingMode(false);
        bottomNavigationView.enableShiftingMode(false);
        bottomNavigationView.enableAnimation(false);
        bottomNavigationView.setSmallTextSize(11f);
        bottomNavigationView.setTextSize(11f);
        bottomNavigationView.setLargeTextSize(11f);
    }


    @Override
    public void onViewPositionChanged(float fractionScreen, float fractionAnchor) {
        // The dim layer fades as the page is dragged away: fractionAnchor 0.25 gives alpha 0.75,
        // and 1 gives 0.
        ivShadow.setAlpha(1 - fractionAnchor);
    }

    @Override
    public void onDraggingStarted() {
    }

    @Override
    public void onDraggingFinished() {
        // Apply the subtitle that was deferred while the swipe-back drag was in progress
        if (savedSubTitle != null) {
            // savedShowProgressBar unboxes here; it was stored together with savedSubTitle, so it
            // is not null on this path.
            setToolbarSubTitle(savedSubTitle, savedShowProgressBar);
            savedSubTitle = null;
            savedShowProgressBar = null;
        }
    }

    /**
     * Stacks a full-size dim ImageView under the SwipeBackLayout in a RelativeLayout, so the dim
     * layer shows behind content as it is swiped; it also assigns the swipeBackLayout and ivShadow
     * fields.
     */
    private View getSwipeBackContainer() {
        RelativeLayout swipeBackContainer = new RelativeLayout(this);
        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.setOnSwipeBackListener(this);
        ivShadow = new ImageView(this);
        ivShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeBackContainer.addView(ivShadow, params);
        swipeBackContainer.addView(swipeBackLayout);
        return swipeBackContainer;
    }

    /**
     * Below Lollipop, or for a null view, nothing happens. The empty state set matches every
     * state, so the single 1 ms animator holds the elevation at dp converted to pixels, e.g. 2 dp
     * on a 3x screen gives 6 px.
     */
    protected void setElevation(View view, float dp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(view, "elevation", LayoutHelper.INSTANCE.dp(dp)).setDuration(1));
            view.setStateListAnimator(animator);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content is inflated against its parent only for layout params and then added by hand;
        // calling super.setContentView here would replace the whole layout built in onCreate.
        if (toolbarMode == ToolbarMode.TABS || toolbarMode == ToolbarMode.BOTTOM_NAVIGATION) {
            View content = getLayoutInflater().inflate(layoutResID, coordinatorLayout, false);
            if (content != null) {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                // Index 1 places the content after the coordinator's first child, and the
                // scrolling behavior keeps it laid out below the AppBarLayout.
                coordinatorLayout.addView(content, 1, params);
            }
        } else {
            View content = getLayoutInflater().inflate(layoutResID, contentWrapper, false);
            if (content != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Index 0 puts the content first in the wrapper, so views added later, such as the
                // content overlay, draw on top of it.
                contentWrapper.addView(content, 0, params);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate, so it behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarMode(ToolbarMode mode) {
        toolbarMode = mode;
    }

    public void setToolbarTitle(int resId) {
        toolbarTitle.setText(resId);
    }

    protected void setToolbarTitleFontSize(float size) {
        toolbarTitle.setTextSize(size);
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    protected void setToolbarTitle(Spannable title) {
        toolbarTitle.setText(title);
    }

    protected void setToolbarTitleTextColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    protected void setToolbarSubTitle(int resId, boolean showProgressBar) {
        setToolbarSubTitle(new SpannableString(getString(resId)), showProgressBar);
    }

    public void setToolbarSubTitle(Spannable subTitle) {
        setToolbarSubTitle(subTitle, false);
    }

    protected void setToolbarSubTitle(Spannable subTitle, boolean showProgressBar) {
        // While a swipe-back drag is in progress the subtitle is only stored, so the toolbar does
        // not change under the user's finger; onDraggingFinished applies it.
        if (swipeBackLayout != null && swipeBackLayout.isDragging()) {
            this.savedSubTitle = subTitle;
            this.savedShowProgressBar = showProgressBar;
        } else {
            // A null or empty subtitle hides the whole subtitle row, including its progress bar
            // wrapper.
            toolbarSubTitleWrapper.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
            subTitleProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
            toolbarSubTitle.setText(subTitle);
        }
    }

    protected void setTitleClickListener(View.OnClickListener listener) {
        toolbarContentWrapper.setClickable(true);
        toolbarContentWrapper.setOnClickListener(listener);
    }

    protected void setRightButton(@StringRes int resId, View.OnClickListener listener) {
        rightButton.setText(resId);
        rightButton.setOnClickListener(listener);
        showRightButton();
    }

    /**
     * The right button and the progress bar are shown one at a time: showing either hides the
     * other.
     */
    protected void showRightButton() {
        hideProgressBar();
        rightButton.setVisibility(View.VISIBLE);
    }

    public void showProgressBar() {
        hideRightButton();
        progressBar.setVisibility(View.VISIBLE);
        // contentOverlay exists only in the SIMPLE and TOOLBAR_OVERLAY layouts, hence the null
        // check; where present it covers the content while loading.
        if (contentOverlay != null) {
            contentOverlay.setVisibility(View.VISIBLE);
        }
    }

    protected void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        if (contentOverlay != null) {
            contentOverlay.setVisibility(View.GONE);
        }
    }

    protected void setMenuItemIconsColor(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the color filter does not tint
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(App.Companion.c(color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    protected void configMenuItem(MenuItem item, int resId) {
        // Meant for items with a custom action view containing an ImageView with id icon; a null
        // action view fails at the next line.
        View view = item.getActionView();
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(resId);
        ((ImageView) view.findViewById(R.id.icon)).setColorFilter(App.Companion.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        // Clicks on the custom view bypass the normal menu dispatch, so they are routed to
        // onOptionsItemSelected by hand.
        view.setOnClickListener(v -> onOptionsItemSelected(item));
        view.setOnLongClickListener(v -> {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            Toast toast = Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT);
            // Shows the item title near the top as a hint; on a 1080 px wide screen the toast sits
            // 216 px from the left and 48 dp down.
            toast.setGravity(Gravity.TOP, width / 5, LayoutHelper.INSTANCE.dp(48));
            toast.show();
            // Returning true consumes the long click, so no normal click follows it.
            return true;
        });
    }

    protected void addBottomMenuItem(int titleResId, int iconResId) {
        menuIncrementedId++;
        // Group 0 and order 0 for every item keep them in the order they were added.
        bottomNavigationView.getMenu()
                .add(0, menuIncrementedId, 0, getString(titleResId))
                .setIcon(iconResId)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void showLogin(int title) {
        BottomLoginFragment login = new BottomLoginFragment();
        Bundle b = new Bundle();
        b.putInt(Constants.Companion.getKEY_TITLE(), title);
        login.setArguments(b);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is added with a tag but no container, so it attaches without placing a view
        // in the layout.
        ft.add(login, "open_bottom_login_sheet");
        // Committing allowing state loss avoids an exception if the activity state is already
        // saved, at the cost that the sheet may not be restored.
        ft.commitAllowingStateLoss();
    }

    public void loginWithGoogle() {
        Intent intent = new Intent(ToolbarActivityOld.this, LoginViaSocialNetworkProfileActivity.class);
        intent.putExtra(Constants.Companion.getKEY_LOGIN_PROVIDER(), "google");
        // All four login flows use the same request code, so the result alone does not show which
        // provider was used; the provider name travels as an intent extra.
        startActivityForResult(intent, Constants.Companion.getLOGIN());
    }

    public void loginWithFacebook() {
        Intent intent = new Intent(ToolbarActivityOld.this, LoginViaSocialNetworkProfileActivity.class);
        intent.putExtra(Constants.Companion.getKEY_LOGIN_PROVIDER(), "facebook");
        startActivityForResult(intent, Constants.Companion.getLOGIN());
    }

    public void loginWithMobile() {
        Intent intent = new Intent(ToolbarActivityOld.this, SendPhoneNumberActivity.class);
        startActivityForResult(intent, Constants.Companion.getLOGIN());
    }

    public void loginWithEmail() {
        Intent intent = new Intent(ToolbarActivityOld.this, SendEmailActivity.class);
        startActivityForResult(intent, Constants.Companion.getLOGIN());
    }

    /**
     * SIMPLE is the default; each mode selects one root layout in onCreate and one content
     * placement in setContentView.
     */
    protected enum ToolbarMode {
        SIMPLE, TABS, TOOLBAR_OVERLAY, BOTTOM_NAVIGATION
    }
}
