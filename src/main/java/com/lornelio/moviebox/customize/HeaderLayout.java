package com.lornelio.moviebox.customize;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeaderLayout
{
	public LinearLayout mFlytRoot;
	public ImageView mIvLeft1,mIvLeft2,mIvRight;
	public TextView mTvTitle,mTvLeft,mTvRight;
	public FrameLayout mFlytPlaying;

	public HeaderLayout(LinearLayout root)
	{
		// With a null root every field stays null, and the setter methods below need a non-null
		// root and title.
		if(root==null)return;
		mFlytRoot= root;
		LinearLayout header=(LinearLayout)mFlytRoot.getChildAt(0);
		try
		{
			View lay_left_all=header.getChildAt(0);
			View viewRight;
			
			if(lay_left_all instanceof RelativeLayout)
			{
				mIvLeft1=(ImageView)((RelativeLayout)lay_left_all).getChildAt(0);
				mIvLeft2=(ImageView)((RelativeLayout)lay_left_all).getChildAt(1);
				mTvLeft=(TextView)((RelativeLayout)lay_left_all).getChildAt(2);
				
				mTvTitle=(TextView)header.getChildAt(1);
				viewRight=(View)header.getChildAt(2);
			}
			else
			{
				// In this shape child 0 is not bound, so the left image fields stay null.
				mTvLeft=(TextView)header.getChildAt(1);
				mTvTitle=(TextView)header.getChildAt(2);
				viewRight=(View)header.getChildAt(3);
			}

			if(viewRight instanceof TextView)
				mTvRight=(TextView)viewRight;
			
			if(viewRight instanceof ImageView)
				mIvRight=(ImageView)viewRight;
			
			// A LinearLayout on the right is expected to hold the playing frame at index 0 and the
			// right text at index 1.
			if(viewRight instanceof LinearLayout)
			{
				mTvRight=(TextView)((LinearLayout)viewRight).getChildAt(1);
				mFlytPlaying=(FrameLayout)((LinearLayout)viewRight).getChildAt(0);
			}
		}
		catch(Exception ex)
		{
			// A failed cast stops the binding. Fields set before it keep their views, and later
			// ones stay null.
			ex.printStackTrace();
		}
	}
	
	public void setVisibility(int visibility)
	{
		mFlytRoot.setVisibility(visibility);
	}
	
	/**
	 * Set header title string
	 * @param title 
	 */
	public void setTitle(String title)
	{
		mTvTitle.setText(title);
	}

	/**
	 * 
	 * @param playing 0显示第一个图标，其他值显示第二个图标
	 */
	public void setPlayingVisibility(int playing) 
	{
		try
		{
			// For example, 0 makes the frame and its child 0 visible and hides child 1, and 2 does
			// the reverse. In both cases the frame itself is shown.
			if(playing!=0)
			{
				mFlytPlaying.setVisibility(View.VISIBLE);
				mFlytPlaying.getChildAt(0).setVisibility(View.GONE);
				mFlytPlaying.getChildAt(1).setVisibility(View.VISIBLE);
			}
			else
			{
				mFlytPlaying.setVisibility(View.VISIBLE);
				mFlytPlaying.getChildAt(0).setVisibility(View.VISIBLE);	
				mFlytPlaying.getChildAt(1).setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
}
