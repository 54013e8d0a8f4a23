/*
 * Groups nine view references as public fields with no methods or behavior; callers assign the
 * fields and read them directly, and nothing here checks that they are set.
 */
package com.lornelio.moviebox.data;

import android.view.View;

import com.lornelio.moviebox.customize.EllipsizingTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.StackOverflowExceptionTextView;

public class ContentItemHolder {

	public StackOverflowExceptionTextView duration;
	public RecycleExceptionImageView thumb;
	public StackOverflowExceptionTextView subTitle;
	public EllipsizingTextView title;
	public View bottomLine;
	public RecycleExceptionImageView selectedMark;
	public RecycleExceptionImageView accessoryView;
	public RecycleExceptionImageView newBadge;
	public RecycleExceptionImageView videoMark;
}
