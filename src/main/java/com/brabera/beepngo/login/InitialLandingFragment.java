/*
 * Landing screen with an auto-advancing tutorial pager plus sign-in and "just try" buttons.
 * onCreateView uses getTutorialLayoutRes to choose the offer or no-offer tutorial, based on
 * connectivity, SIM and network country codes, locale and the user's offers, and picks the
 * matching image array. The tutorial-only argument set by newInstance hides the buttons and the
 * disclaimer. onStart posts a chain of AutoAdvanceTasks that move one page every three seconds.
 * Reflection swaps in FixedDurationScroller so page animations take 900 ms.
 */
package com.brabera.beepngo.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.fragments.BaseFragment;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.tutorial.TutorialPagerAdapter;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.NetworkUtils;
import com.brabera.beepngo.utils.TextViewHelper;
import com.brabera.beepngo.widgets.circlepagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialLandingFragment extends BaseFragment
	implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final Logger logger = LoggerFactory.getLogger(InitialLandingFragment.class);

	private TutorialPagerAdapter tutorialAdapter;
	@Bind(R.id.tutorial_view_pager) public ViewPager mViewPager;
	private boolean hasOffer;

	/**
	 * 3000 ms between automatic page moves.
	 */
	private static final long autoScrollDelay = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Always sets tutorial-only to true. An instance created without this argument shows the
	 * buttons and the styled disclaimer.
	 */
	public static Fragment newInstance(Context context) {
		Fragment fragment = Fragment.instantiate(context, InitialLandingFragment.class.getName());
		Bundle args = new Bundle();
		args.putBoolean("EXTRA_IS_TUTORIAL_ONLY", true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_initial_landing, container, false);
		ButterKnife.bind(this, view);

		int tutorialLayoutArrayResourceId = getTutorialLayoutRes();
		// The image array follows the chosen layout array so the two stay in step.
		int tutorialImagesResourceId = tutorialLayoutArrayResourceId == R.array.tutorial_offer_v4_layouts ?
			R.array.tutorial_offer_v4_images :
			R.array.tutorial_no_offer_v4_images;
		tutorialAdapter = new TutorialPagerAdapter(getActivity(),
			tutorialLayoutArrayResourceId,
			tutorialImagesResourceId,
			this);
		mViewPager.setAdapter(tutorialAdapter);

		// Replace the pager's scroller to get a fixed page scroll duration.
		try {
			// Writes ViewPager's private scroller field. Any failure is swallowed and the default
			// scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(mViewPager, new FixedDurationScroller(getContext()));
		} catch(Exception ignored) { }

		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
		indicator.setViewPager(mViewPager);
		indicator.setOnPageChangeListener(this);

		indicator.setSpaceRatioBetweenDots(1.85f);
		indicator.setRadius(getResources().getDimensionPixelSize(R.dimen.turorial_dot_radius_v4));
		indicator.setStrokeColor(getResources().getColor(R.color.white));
		indicator.setStrokeWidth(1);
		indicator.setPageColor(getResources().getColor(R.color.transparent));
		indicator.setOpenedPageStrokeColor((getResources().getColor(R.color.white)));
		indicator.setOpenedPageStrokeWidth(1);
		indicator.setFillColor(getResources().getColor(R.color.white));

		Bundle args = getArguments();
		// In tutorial-only mode the root view's height becomes WRAP_CONTENT after the buttons and
		// disclaimer are hidden.
		if (args != null && args.getBoolean("EXTRA_IS_TUTORIAL_ONLY", false)) {
			view.findViewById(R.id.sign_in_buttons_layout).setVisibility(View.GONE);
			view.findViewById(R.id.text_disclaimer).setVisibility(View.GONE);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(layoutParams);
		} else {
			styleDisclaimer(view, R.id.text_disclaimer);
		}

		return view;
	}


	private void styleDisclaimer(View rootView, int resId) {
		TextView tv = ButterKnife.findById(rootView, resId);
		TextViewHelper.applyHtml(tv);
	}


	@Override
	protected String getAnalyticsName() {
		return "initial_landing";
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@OnClick(R.id.sign_in_button_layout)
	void onClickSignInButton(View v) {
		Activity activity = getActivity();
		if(activity instanceof SignInActivity) {
			((SignInActivity)activity).showSignInFragment();
		}
	}

	@OnClick(R.id.just_try_for_now_button_layout)
	void onClickJustTryForNowButton(View v) {
		Activity activity = getActivity();
		if(activity != null) {
			Intent intent = new Intent();
			intent.putExtra(MainActivity.firstTimeUserExtra, true);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The first task expects page 0. If the user has already moved, the chain never starts.
		// Each onStart posts a new chain.
		mViewPager.postDelayed(new AutoAdvanceTask(0, 1), autoScrollDelay);
	}

	/**
	 * One step of the auto-advance loop. With 3 pages the chain runs (0,1), (1,2), (2,0), (0,1)
	 * and so on. Only forward moves of one page animate, so the 2→0 wrap jumps without animation.
	 */
	private class AutoAdvanceTask implements Runnable {

		private final int fromPage;
		private final int toPage;

		public AutoAdvanceTask(int fromPage, int toPage) {
			this.fromPage = fromPage;
			this.toPage = toPage;
		}

		@Override
		public void run() {
			// The chain stops for good once the pager is null or the user has moved away from the
			// page this step expects.
			if (mViewPager != null && mViewPager.getCurrentItem() == fromPage) {
				mViewPager.setCurrentItem(toPage, toPage - fromPage == 1);

				// The modulo wraps the last page back to 0.
				int nextPage = (toPage + 1) % tutorialAdapter.getCount();
				AutoAdvanceTask nextTask = new AutoAdvanceTask(toPage, nextPage);
				mViewPager.postDelayed(nextTask, autoScrollDelay);
			}
		}
	}

	/**
	 * Forces every scroll, whatever duration is requested, to take scrollDurationMs.
	 */
	private static class FixedDurationScroller extends Scroller {

		private final int scrollDurationMs;

		public FixedDurationScroller(Context context) {
			super(context);
			scrollDurationMs = 900;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore duration param; use our own scroll time
			super.startScroll(startX, startY, dx, dy, scrollDurationMs);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, scrollDurationMs);
		}
	}

	/**
	 * Returns the offer tutorial when the SIM and network country codes both fall in 310–316, are
	 * both 302, or are both 330, or when the user has offers. The first three digits of each
	 * operator string are parsed. For example, "31026" and "31160" give 310 and 311, which selects
	 * offers. When offline, the current hasOffer value decides, and that field keeps its value
	 * between calls.
	 */
	private int getTutorialLayoutRes() {
		if (NetworkUtils.isConnected(getContext())) {
			TelephonyManager telephonyManager
				= ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String simOperator = telephonyManager.getSimOperator();
				String netwOperator = telephonyManager.getNetworkOperator();
				// A code that is too short, or a parse failure, falls through to the locale and
				// signed-in checks below. Those checks are reached only in these cases or when
				// there is no phone radio.
				if (simOperator != null && simOperator.length() >= 3 && netwOperator != null && netwOperator.length() >= 3) {
					try {
						int simCC = Integer.parseInt(simOperator.substring(0, 3));
						int netCC = Integer.parseInt(netwOperator.substring(0, 3));
						logger.debug("Sim MCC:" + simCC + " Network MCC:" + netCC);
						if ((simCC >= 310 && simCC <= 316 && netCC >= 310 && netCC <= 316) ||
							(simCC == 302 && netCC == 302) || // Canada
							(simCC == 330 && netCC == 330) || // PR
							UserManager.getInstance(getContext()).hasOffers()
							) {
							hasOffer = true;
							logger.debug("Tutorials with offers!");
							return R.array.tutorial_offer_v4_layouts;
						} else {
							hasOffer = false;
							return R.array.tutorial_no_offer_v4_layouts;
						}
					} catch (NumberFormatException nfe) {
						logger.warn("Unable to parse SIM operator code or Network Operator code");
					}
				}
			}
			if (!hasOffer) {
				if (Locale.getDefault().equals(Locale.US)) {
					logger.debug("Enabling offer tutorial because locale is US");
					hasOffer = true;
				}
			}

			// The host must be a BaseActivity, or this cast throws.
			if (((BaseActivity) getActivity()).hasSignedIn()) {
				UserManager m = UserManager.getInstance(getContext());
				if (m.hasOffers()) {
					hasOffer = true;
				}
			}
		}

		return hasOffer ? R.array.tutorial_offer_v4_layouts : R.array.tutorial_no_offer_v4_layouts;
	}
}
