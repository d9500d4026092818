/*
 * Shows the link-ready screen and turns the activity's top-bar about icon into a back image. It
 * sends taps on three views to the host activity through the inherited forwarding listener, and
 * sets the local-link state image to its reversed drawable.
 */
package com.welbera.itwinkle.wifi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbera.itwinkle.wifi.R;

public class LocalLinkReady extends BaseFragment
{
    private LinearLayout mLocalLink;
    private LinearLayout mDirectLink;
    private ImageView mLocalToConnect;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fm_local_link_ready, container, false);
        // This icon comes from the activity's layout, so this change affects the shared top bar,
        // not just this fragment.
        ImageView icon = (ImageView) mActivity.findViewById(R.id.include_top_about);
        icon.setImageResource(R.drawable.menu_bar_back);
        findViews();
        return view;
    }

    private void findViews()
    {
        mLocalToConnect = (ImageView) view.findViewById(R.id.local_link_connect);
        mLocalLink = (LinearLayout) view.findViewById(R.id.state_on_local_link);
        mDirectLink = (LinearLayout) view.findViewById(R.id.state_on_direct_link);
        // All three views share one listener, so the host activity tells them apart by the view
        // passed to onFragmentClick.
        mLocalToConnect.setOnClickListener(mOnActHandleListener);
        mLocalLink.setOnClickListener(mOnActHandleListener);
        mDirectLink.setOnClickListener(mOnActHandleListener);
        ImageView localLinkDrawable = (ImageView) view.findViewById(R.id.state_on_local_link_image);
        localLinkDrawable.setImageResource(R.drawable.leader_local_link_reverse);
    }

}
