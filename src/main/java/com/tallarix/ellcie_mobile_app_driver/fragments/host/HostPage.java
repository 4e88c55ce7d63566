/*
 * Shows a swipeable welcome carousel of four pages. Each page is a PagerFragment built from an
 * ObjectPager (a caption plus an image resource) held by the inner adapter. A caption TextView and
 * a background ImageView sit outside the pager, and both are updated whenever a page is selected:
 * the caption comes from the adapter's list and the background is chosen by page index. Two
 * buttons lead to login or registration. When graphicMode() is true they navigate straight to
 * ConnectPage or InscriptionPage; otherwise they go through InitController.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.InitController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class HostPage extends BaseFragment {

	private PagerAdapter pagerAdapter;
	private TextView tv_pager;
	private ImageView iv_bg_text;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_host, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewPager pager = (ViewPager) view.findViewById(R.id.host_pager);
		// Keeps up to two pages on each side of the visible one alive, so swiping across the four
		// pages recreates fewer fragments.
		pager.setOffscreenPageLimit(2);
		CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);

		// Uses the child fragment manager because the pages are nested inside this fragment. The
		// adapter must exist before the listener and the initial caption below read its
		// objectPagers list.
		pagerAdapter = new PagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);

		tv_pager = (TextView) view.findViewById(R.id.pager_text);

		iv_bg_text = (ImageView) view.findViewById(R.id.bg_text);

		// The first background is loaded with caching off: NO_CACHE skips the memory cache lookup
		// and NO_STORE keeps the result out of it. Later loads in onPageSelected use Picasso's
		// default policy.
		Picasso.with(getActivity()).load(R.drawable.bg_text_host_01)
		        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(iv_bg_text);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Caption and background follow the selected index. For example, position 2 shows
			// host_text_3 with bg_text_host_03. Position 0 and any index above 3 keep the
			// bg_text_host_01 default.
			@Override public void onPageSelected(int position) {
				tv_pager.setText(pagerAdapter.objectPagers.get(position).text);

				int anim;

				anim = R.drawable.bg_text_host_01 ;

				switch (position){
					case 1:
						anim = R.drawable.bg_text_host_02 ;
						break;
					case 2:
						anim = R.drawable.bg_text_host_03 ;
						break;
					case 3:
						anim = R.drawable.bg_text_host_04 ;
						break;
					default:
						break;
				}

				Picasso.with(getActivity()).load(anim).into(iv_bg_text);
			}

			@Override public void onPageScrollStateChanged(int state) {

			}
		});

		// The listener only reacts to selection changes, so the caption for the starting page 0 is
		// set here.
		tv_pager.setText(pagerAdapter.objectPagers.get(0).text);

		View connect = view.findViewById(R.id.host_connect);
		connect.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(HostPage.this.graphicMode()){
					navigateTo(new ConnectPage());
				}else{
					InitController.getInstance(getHomeActivity()).goToLoginPage();
				}
			}
		});

		View newUser = view.findViewById(R.id.host_new_user);
		newUser.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(HostPage.this.graphicMode()){
					navigateTo(new InscriptionPage());
				}else{
					InitController.getInstance(getHomeActivity()).goToRegistrationPage();
				}
			}
		});
	}

	/**
	 * Holds the ObjectPager entries in display order, and getCount follows the list size. Adding
	 * an entry adds a page, but onPageSelected maps only indices 1 to 3 to their own backgrounds.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

		public List<ObjectPager> objectPagers = new ArrayList<>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);

			// getString belongs to the enclosing fragment, so the adapter has to be built while
			// the fragment is attached, as it is in onViewCreated.
			objectPagers.add(new ObjectPager(getString(R.string.host_text_1), R.drawable.accueil1));
			objectPagers.add(new ObjectPager(getString(R.string.host_text_2), R.drawable.accueil2));
			objectPagers.add(new ObjectPager(getString(R.string.host_text_3), R.drawable.accueil3));
			objectPagers.add(new ObjectPager(getString(R.string.host_text_4), R.drawable.accueil4));
		}

		@Override
		public Fragment getItem(int position) {
			PagerFragment fragment = new PagerFragment();

			Bundle args = new Bundle();
			// Each page receives its data in its arguments under "obj", the key PagerFragment
			// reads in onCreate. Arguments are kept when FragmentStatePagerAdapter destroys and
			// later recreates a page.
			args.putParcelable("obj", objectPagers.get(position));
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {
			return objectPagers.size();
		}

	}

	/**
	 * Carries a caption string and a drawable resource id. writeToParcel and the Parcel
	 * constructor must use the same order, string first and then int, or the fields come back
	 * swapped or corrupted.
	 */
	public static class ObjectPager implements Parcelable {

		public String text;
		public int image;

		public ObjectPager(String t, int i){
			text = t;
			image = i;
		}

		protected ObjectPager(Parcel in) {
			text = in.readString();
			image = in.readInt();
		}

		@Override public int describeContents() {
			return 0;
		}

		@Override public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
			dest.writeInt(image);
		}

		public static final Creator<ObjectPager> CREATOR = new Creator<ObjectPager>() {
			@Override public ObjectPager createFromParcel(Parcel in) {
				return new ObjectPager(in);
			}

			@Override public ObjectPager[] newArray(int size) {
				return new ObjectPager[size];
			}
		};

	}
}
