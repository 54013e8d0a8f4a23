/*
 * Callback with one argument-less method, selectContent, and no return value.
 */
package com.lornelio.moviebox.listener;

public interface OnSelectContentListener 
{
	void selectContent();
}
