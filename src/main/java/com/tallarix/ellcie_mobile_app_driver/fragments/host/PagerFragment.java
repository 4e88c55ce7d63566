/*
 * One page of the HostPage carousel. It reads its ObjectPager from the "obj" argument in onCreate.
 * Once the view exists, it loads that object's image into the page's ImageView, resized to fit and
 * center-cropped, without Picasso's memory cache. It must be created with that argument, as
 * HostPage's adapter does, because getArguments() returns null otherwise.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * Classe de fragment pour chaque page du Host Page
 *
 */
public class PagerFragment extends BaseFragment {

	private HostPage.ObjectPager obj;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obj = getArguments().getParcelable("obj");
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_host_pager, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		// fit() waits until the ImageView is measured and resizes the image to its bounds.
		// centerCrop then fills those bounds and trims whatever overflows.
		Picasso.with(getActivity()).load(obj.image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit().centerCrop()
		        .into((ImageView) view.findViewById(R.id.image));
	}
}
