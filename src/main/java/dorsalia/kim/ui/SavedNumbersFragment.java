/*
 * Shows the lotto numbers saved in the local database as a scrolling list, with native ads mixed
 * in every 11 rows once an ad has loaded. reloadSavedNumbers rebuilds one shared items list from
 * the Save_Nums table on every onStart, inserts any held ads, and notifies the adapter, which
 * reads that same list instance. When the install is old enough and the list is long enough, it
 * starts a one-ad load chain through loadNextAd, loadNativeAd and addNativeAd. That chain ends by
 * calling reloadSavedNumbers again. Tapping a saved row opens a menu dialog whose dismissal
 * copies, shares or deletes that row.
 */
package dorsalia.kim.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import dorsalia.kim.App;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.PrizeLabels;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.SavedNumber;
import dorsalia.kim.nativead.NativeAdViewHolder;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

/**
 * String.format with %d here uses the default locale, except in SQL, which takes Locale.US
 * digits.
 */
@SuppressLint("DefaultLocale")
public class SavedNumbersFragment extends Fragment {

	/**
	 * Kept from onAttach so getHostActivity can fall back to it when getActivity returns null; it
	 * is cast to FragmentActivity there.
	 */
	Context context;
	/**
	 * Shown only when the query returned no saved rows, hidden otherwise.
	 */
	View emptyView;
	/**
	 * Assigned in onCreateView; reloadSavedNumbers notifies it, so that method needs the view to
	 * exist first, as it does when called from onStart.
	 */
	private RecyclerView.Adapter adapter;
	/**
	 * Ads that loaded successfully; this code never clears it, so they are reinserted on every
	 * later reload.
	 */
	final private List<NativeAd> nativeAds = new ArrayList<>();
	/**
	 * Set once the first load starts, so a chain whose loads all failed is not started again.
	 */
	private boolean adsRequested = false;
	/**
	 * Mixed list of SavedNumber rows and NativeAd entries, passed by reference to the adapter;
	 * getItemViewType tells the two apart.
	 */
	final private List<Object> items = new ArrayList<>();

	/**
	 * Requests one ad: success goes to addNativeAd and failure to loadNextAd, and both advance the
	 * index, so the chain moves on either way.
	 */
	private void loadNativeAd(int index) {
		String adUnitId = getString(R.string.ad_native_result);

		AdLoader adLoader = new AdLoader.Builder(getHostActivity(), adUnitId).forNativeAd(nativeAd -> addNativeAd(index, nativeAd)).withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				AndroidUtils.debugLog("LottoLog", "The previous native ad failed to load. Attempting to load another.");
				// With max at 1, a failed first load reaches index 1 and ends the chain with a
				// reload that has no ads.
				loadNextAd(index + 1);
			}
		}).build();

		adLoader.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Stores the ad, then advances the chain; with one allowed ad, this next step triggers the
	 * reload that places it.
	 */
	private void addNativeAd(int index, NativeAd nativeAd) {
		nativeAds.add(nativeAd);
		loadNextAd(index + 1);
	}

	/**
	 * index counts attempts; once it reaches max the chain ends by rebuilding the list. It stops
	 * silently if the fragment is not visible.
	 */
	private void loadNextAd(int index) {
		if (!isVisible()) return;
		final int max = 1;
		if (max <= index) {
			if (!isVisible()) return;
			reloadSavedNumbers();
			return;
		}
		// Set before the load so the check in reloadSavedNumbers stays false even if every load
		// fails.
		adsRequested = true;
		new Thread(() -> loadNativeAd(index)).start();
	}

	/**
	 * Fills the ad layout; optional price, store and rating views use INVISIBLE rather than GONE
	 * when the ad lacks a value, so the row keeps its size.
	 */
	private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
		if (nativeAd.getIcon() != null)
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());

		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

		if (adView.getPriceView() != null) {
			if (nativeAd.getPrice() == null) {
				adView.getPriceView().setVisibility(View.INVISIBLE);
			} else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
			}
		}
		if (adView.getStoreView() != null) {
			if (nativeAd.getStore() == null) {
				adView.getStoreView().setVisibility(View.INVISIBLE);
			} else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView) adView.getStoreView()).setText(nativeAd.getStore());
			}
		}
		if (adView.getStarRatingView() != null) {
			if (nativeAd.getStarRating() == null) {
				adView.getStarRatingView().setVisibility(View.INVISIBLE);
			} else {
				((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}
		}

		// Called after the fields are filled so the ad is registered against the populated views.
		adView.setNativeAd(nativeAd);
	}

	/**
	 * Runs on every onStart, after a delete and at the end of the ad chain, rebuilding items from
	 * scratch each time.
	 */
	private void reloadSavedNumbers() {
		items.clear();
		LottoDatabase hDb = new LottoDatabase(getHostActivity());
		hDb.open(false);
		{
			// Newest saves first, ordered by f_save_dt descending.
			String sql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s order by %s desc; ", "_id", "f_machine_type", "f_machine_type_string", "f_start_num", "f_spinner_11", "f_spinner_12", "f_spinner_21", "f_spinner_22", "f_nums1", "f_nums2", "f_save_dt", "Save_Nums", "f_save_dt");
			Cursor curs = hDb.query(sql);
			while (curs.moveToNext()) {
				SavedNumber item = new SavedNumber();
				item.id = AndroidUtils.readLongColumn(curs, "_id");
				item.machineType = AndroidUtils.readIntColumn(curs, "f_machine_type");
				// The label is derived from the machine type code rather than taken from the
				// stored f_machine_type_string column.
				item.machineTypeString = PrizeLabels.getLabel(getHostActivity(), item.machineType);
				item.startNum = AndroidUtils.readIntColumn(curs, "f_start_num");
				item.spinner11 = AndroidUtils.readIntColumn(curs, "f_spinner_11");
				item.spinner12 = AndroidUtils.readIntColumn(curs, "f_spinner_12");
				item.spinner21 = AndroidUtils.readIntColumn(curs, "f_spinner_21");
				item.spinner22 = AndroidUtils.readIntColumn(curs, "f_spinner_22");
				item.nums1 = AndroidUtils.readStringColumn(curs, "f_nums1");
				item.nums2 = AndroidUtils.readStringColumn(curs, "f_nums2");
				item.saveDate = AndroidUtils.readStringColumn(curs, "f_save_dt");
				items.add(item);
			}
			curs.close();
		}
		hDb.close();
		// Decided before ads are inserted, so ads alone never hide the empty message.
		emptyView.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);

		if (0 < nativeAds.size()) {
			int size = items.size();
			int adInterval = 11;

			int adPosition = 0;
			boolean quit = false;
			// Ads go in at rows 0, 11, 22 and so on, cycling through nativeAds until the next slot
			// is at or past the grown list size. With 20 saved rows and one ad, the ad lands at
			// rows 0 and 11, then adPosition=22 equals size 22 and the loop stops.
			while (!quit) {
				for (NativeAd ad : nativeAds) {
					items.add(adPosition, ad);
					++size;
					adPosition += adInterval;
					if (size <= adPosition) {
						quit = true;
						break;
					}
				}
			}
		}

		// Needed after every rebuild because items is mutated in place and the adapter holds the
		// same list.
		adapter.notifyDataSetChanged();

		final int NATIVE_AD_LOAD_DAYS = 5;
		// Ads are fetched only after more than 5 days since install, only while none are held and
		// none were requested, and only with more than 8 rows. The chain ends by calling this method
		// again, which then interleaves them.
		if (NATIVE_AD_LOAD_DAYS < App.getDaysSinceInstall(getHostActivity()) && !adsRequested && nativeAds.size() <= 0 && 8 < items.size()) {
			// Index 0 starts the chain; it later calls this method again, which then places the
			// loaded ad.
			loadNextAd(0);
		}
	}

	/**
	 * Falls back to the attached context when the fragment has no activity, for example while the
	 * chain runs after detach.
	 */
	FragmentActivity getHostActivity() {
		FragmentActivity ret = super.getActivity();
		return null == ret ? (FragmentActivity) this.context : ret;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_main_tab2, container, false);

		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		emptyView = rootView.findViewById(R.id.txt_no_data);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
		// The adapter receives the same items list that reloadSavedNumbers clears and refills.
		recyclerView.setAdapter(this.adapter = new SavedNumbersAdapter(getActivity(), items));

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		AndroidUtils.debugLog("LottoLog", "Tab2Fragment::onStart()");
		// Reloading on each start picks up numbers saved while this tab was off screen.
		reloadSavedNumbers();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class SavedNumbersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<Object> items;

		SavedNumbersAdapter(Context ctx, List<Object> items) {
			this.items = items;
		}

		/**
		 * Acts only when the dialog ended with the positive button; selectedAction then picks
		 * copy, share or delete.
		 */
		private void handleDialogResult(ResultMenuDialog d, SavedNumber saved, DialogInterface dialog) {
			if (d.result != DialogInterface.BUTTON_POSITIVE) return;

			switch (d.selectedAction) {
				case R.id.btn_clipboard: {
					ClipboardManager clipboard = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					String copyText = saved.nums1;
					// The second set is appended with " - " only when non-empty, so "1 2 3" and
					// "7" give "1 2 3 - 7".
					if (!saved.nums2.isEmpty())
						copyText += " - " + saved.nums2;
					ClipData clip = ClipData.newPlainText("Copied Text", copyText);

					if (clipboard != null) {
						clipboard.setPrimaryClip(clip);
						AndroidUtils.showToast(getHostActivity(), getString(R.string.string_071), Toast.LENGTH_LONG);
					} else AndroidUtils.showToast(getHostActivity(), getString(R.string.string_072), Toast.LENGTH_LONG);
				}
				break;

				case R.id.btn_write_msg: {
					String copyText = saved.nums1;
					if (!saved.nums2.isEmpty())
						copyText += " - " + saved.nums2;
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("Lucky numbers from my Lotto Machine\n%s\n\nDownload Lotto Machine\nhttps://play.google.com/store/apps/details?id=%s\n\n", copyText, getHostActivity().getPackageName()));
					Intent shareIntent = Intent.createChooser(sendIntent, "Send lucky number...");
					// NEW_TASK lets the chooser start even when the host is a plain context.
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getHostActivity().startActivity(shareIntent);
				}
				break;

				case R.id.btn_delete: {
					LottoDatabase db = new LottoDatabase(getHostActivity());
					db.open(true);
					// Locale.US keeps the id as ASCII digits in the SQL, as the class comment
					// notes.
					db.execSql(String.format(Locale.US, "delete from %s where %s=%d;", "Save_Nums", "_id", saved.id));
					db.close();
					// Reload so the deleted row and the ad spacing are recomputed.
					reloadSavedNumbers();
				}
				break;
			}
		}

		// Taps on the first rows build a code; matched to the current minute it opens the admin password prompt.
		int clickCount = 0;

		/**
		 * Ignored while MainActivity.tabSwitchPending is set, and for ad rows.
		 */
		private void onItemClick(final int position, View view) {
			if (MainActivity.tabSwitchPending) {
				return;
			}

			Object value = items.get(position);
			if (!(value instanceof SavedNumber)) return;
			final SavedNumber saved = (SavedNumber) value;

			final ResultMenuDialog d = new ResultMenuDialog(getHostActivity());
			d.setContent(saved.nums1, saved.nums2);
			d.show();

			// Row 0 adds 10 and row 1 adds 1, so three taps on row 0 and two on row 1 give 32. A
			// tap on row 2 during minute 32 opens the prompt and resets the count. A tap on row 3
			// resets it. Exceptions are swallowed so the menu still works.
			try {
				if (position == 0) {
					clickCount += 10;
				}
				if (position == 1) {
					clickCount += 1;
				}
				// The ones digit must be non-zero, so at least one row-1 tap is needed; minutes 0,
				// 10, 20 and so on can never match.
				if (position == 2 && 0 != clickCount % 10) {
					final int minute = Calendar.getInstance().get(Calendar.MINUTE);
					if (clickCount == minute) {
						clickCount = 0;

						AndroidUtils.ArgRunnable runnable = new AndroidUtils.ArgRunnable() {
							@Override
							public void run() {
								if (getArgCount() < 1) return;
								String val = (String) getArg(0)[0];
								if (val.equals("ADMIN_PASSWORD")) {
									AndroidUtils.showMessage(getHostActivity(), "다시 실행하면 admin 메뉴가 추가됩니다..");
									PreferenceHelper.writeBoolean(getHostActivity(), "pref_admin_mode", true);
								}
							}
						};

						AndroidUtils.showInputDialog(getHostActivity(), "비밀번호 입력", "Admin 화면을 실행하려면 비밀번호를 입력해야 합니다.", "", runnable);
					}
				}
				if (position == 3) {
					clickCount = 0;
				}
			} catch (Exception ignored) {
			}

			// Set after show; handleDialogResult reads result and selectedAction only once the
			// dialog is dismissed.
			d.setOnDismissListener((dialog) -> handleDialogResult(d, saved, dialog));
		}

		class NumberViewHolder extends RecyclerView.ViewHolder {

			TextView machineTypeView;
			TextView lotteryInfoView;
			TextView numbersView;
			TextView dateView;

			NumberViewHolder(View itemView) {
				super(itemView);
				machineTypeView = itemView.findViewById(R.id.txt_machine_type);
				lotteryInfoView = itemView.findViewById(R.id.txt_lottery_info);
				numbersView = itemView.findViewById(R.id.txt_nums);
				dateView = itemView.findViewById(R.id.txt_date);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is an ad and 0 a saved number; onCreateViewHolder inflates layouts by the
			// same codes.
			return (items.get(position) instanceof NativeAd) ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			int viewType = getItemViewType(position);
			if (1 == viewType) {
				NativeAd nativeAd = (NativeAd) items.get(position);
				NativeAdView adView = (NativeAdView) holder.itemView;
				populateAdView(nativeAd, adView);
			} else {
				NumberViewHolder vh = (NumberViewHolder) holder;
				// The listener is rebound on each bind with the position at bind time.
				vh.itemView.setOnClickListener((view) -> onItemClick(position, view));
				Object value = items.get(position);
				if (!(value instanceof SavedNumber)) return;
				SavedNumber saved = (SavedNumber) value;

				vh.machineTypeView.setText(saved.machineTypeString);
				// For 45/6 with a second 20/1 spinner this gives "45 / 6 & 20 / 1", then " (from
				// 0)" if startNum is 0.
				String info = String.format("%d / %d", saved.spinner11, saved.spinner12);
				if (0 < saved.spinner21)
					info += String.format(" & %d / %d", saved.spinner21, saved.spinner22);
				if (0 == saved.startNum)
					info += " (from 0)";
				vh.lotteryInfoView.setText(info);

				String nums1 = saved.nums1;
				String nums2 = saved.nums2;
				// Main numbers in bold white, the second set in bold red, rendered through
				// Html.fromHtml.
				String nums = String.format("<font color='#ffffff'><b>%s</b></font>", nums1);
				if (!nums2.isEmpty())
					nums += String.format(" <font color=red><b>%s</b></font>", nums2);
				vh.numbersView.setText(Html.fromHtml(nums));

				// To running marquee.
				vh.numbersView.setFocusable(true);
				// Selection is posted to run after the current binding so the marquee starts; it
				// also needs the focusable flag.
				new Handler().post(() -> vh.numbersView.setSelected(true));
				vh.dateView.setText(saved.saveDate);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			switch (viewType) {
				// Handles type 0 and any other unknown type with the saved-number layout.
				default:
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_tab2_item, parent, false);
					return new NumberViewHolder(view);

				case 1:
					View nativeAdLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_unified_list, parent, false);
					return new NativeAdViewHolder(nativeAdLayoutView);
			}
		}
	}
}
