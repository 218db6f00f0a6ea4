/*
 * Base fragment that inflates a subclass-chosen layout, adds a loading spinner into it, and tracks
 * orientation. Subclasses set layoutID, and optionally progressBarContainer and lockLandscape,
 * before the fragment is attached and its view created. addToFragment and removeFromFragment pair
 * a fragment transaction with registration in WatchListItem. When lockLandscape is true, onAttach
 * and onDetach add and remove this fragment as an OrientationLock holder. The spinner is shown and
 * hidden by posting runnables to the main handler, so it can be driven from background threads.
 */
package app.ui.table;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.OrientationLock;

import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.PopupSpinner;

import sg.com.utrade.androidapp.R;

public class BaseFragment extends Fragment {

    public Callback isTradesContainer;
    /**
     * Must be set before onCreateView, which inflates it.
     */
    protected Integer layoutID;
    protected String viewID;
    protected String menuIdx;
    protected Boolean isLandscape;
    /**
     * Read in both onAttach and onDetach, so it should keep one value across attachment for the
     * lock holder calls to pair up.
     */
    protected Boolean lockLandscape = Boolean.FALSE;

    /**
     * Optional id of a view inside the layout that receives the spinner; when null, the root or a
     * child chosen by root type is used.
     */
    protected Integer progressBarContainer;
    private ProgressBar progressBar;

    public String TAG;


    /**
     * Adds the fragment only when WatchListItem accepts the registration, so a refused
     * registerClass leaves it off screen.
     */
    public void addToFragment(FragmentManager fragmentManager, Integer containerID) {
        if (WatchListItem.getInstance().registerClass(this)) {
            fragmentManager.beginTransaction().add(containerID, this).commit();
        }
    }


    /**
     * Needs the fragment to be attached, since it goes through getFragmentManager; the unregister
     * pairs with the registerClass in addToFragment.
     */
    public void removeFromFragment() {
        getFragmentManager().beginTransaction().remove(this).commit();

        WatchListItem.getInstance().unregisterClass(this);
    }


    public void setMenuIdx(String menuIdx) {
        this.menuIdx = menuIdx;
    }


    public String getMenuIdx() {
        return menuIdx;
    }


    public void setViewID(String viewID) {
        this.viewID = viewID;
    }


    public String getViewID() {
        return viewID;
    }


    @Override
    public void onAttach(Context context) {
        if (lockLandscape) {
            OrientationLock.getInstance().addLockHolder(this);
        }

        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        if (lockLandscape) {
            OrientationLock.getInstance().removeLockHolder(this);
        }

        super.onDetach();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Kept current for subclasses; open search counter and spinner popups are dismissed on
        // every configuration change.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        SLSearchCounterController.dismissAll();
        PopupSpinner.dismissAll();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutID, container, false);

        // An empty click listener makes the root consume taps, so they do not fall through to
        // views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });

        if (Trading.isFeatureDisabled) {
            if (TAG != null && progressBar == null) {
                Log.d(TAG, "Init");
            }
        }

        ViewGroup viewGroup = (ViewGroup) view;
        // Built from the application context with the large style, and hidden until
        // showLoadingSpinner runs.
        progressBar = new ProgressBar(WatchListItem.getInstance().getAppContext(), null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        // Square spinner sized from loading_spinner. CENTER_IN_PARENT only applies when the parent
        // is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.loading_spinner),
                WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.loading_spinner)
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style));

        // With a container id, the spinner goes into that view if it is a ViewGroup, otherwise
        // into the root. In a ConstraintLayout it is pinned to all four parent edges, with a top
        // margin of 600 pushing it down.
        if (progressBarContainer != null) {
            View layout = view.findViewById(progressBarContainer);
            if (layout != null && layout instanceof ViewGroup) {
                // A generated id is needed because ConstraintSet addresses views by id.
                progressBar.setId(View.generateViewId());
                ((ViewGroup) layout).addView(progressBar);
                if (layout instanceof ConstraintLayout) {
                    Integer verticalOffset = 600;
                    ConstraintSet set = new ConstraintSet();
                    ConstraintLayout constraintLayout = (ConstraintLayout) layout;
                    set.clone(constraintLayout);
                    set.connect(progressBar.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                    set.connect(progressBar.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                    set.connect(progressBar.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, verticalOffset);
                    set.connect(progressBar.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                    set.applyTo(constraintLayout);
                }
            } else {
                viewGroup.addView(progressBar);
            }
        } else {
            // Index 1 places the spinner right after the DrawerLayout's first child.
            if (viewGroup instanceof DrawerLayout) {
                viewGroup.addView(progressBar, 1);
            } else if (viewGroup instanceof ScrollView) {
                // Add to the ScrollView's child rather than to the ScrollView itself
                ViewGroup child = (ViewGroup) viewGroup.getChildAt(0);
                // A ScrollView accepts only one direct child; the cast requires that child to be a
                // ViewGroup.
                child.addView(progressBar);
            } else {
                viewGroup.addView(progressBar);
            }
        }

        // Clears any forced orientation on the host activity each time a view is created.
        WatchListItem.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        return view;
    }

    private Runnable runnableShow = new Runnable() {
        @Override public void run() {
            progressBar.setVisibility(View.VISIBLE);
            // bringToFront lifts the spinner above siblings added after it.
            progressBar.bringToFront();
        }
    };

    private Runnable runnableHide = new Runnable() {
        @Override public void run() {
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Both methods need onCreateView to have run first, since progressBar is created there.
     */
    protected void showLoadingSpinner() {
        WatchListItem.getMainHandler().post(runnableShow);
    }

    public void hideLoadingSpinner() {
        WatchListItem.getMainHandler().post(runnableHide);
    }

    /**
     * Returns a View visibility constant, VISIBLE or GONE as set here, not a boolean.
     */
    public int isShowingProgressBar(){
        return progressBar.getVisibility();
    }

}
