/*
 * Represents one page of a tutorial as a node in a doubly linked chain: constructors that take a
 * next step set both links, and getNext walks forward. Text comes from a literal string or a
 * string resource id. Action steps carry only a key and a Runnable, which TutorialPresenter runs
 * in place of a dialog.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.view.View;

public class TutorialStep
	{
	// Params
	String title;
	int titleRes;
	String message;
	int messageRes;
	String key;
	
	// Optional
	int[] highlightIds;
	View.OnClickListener[] clickListeners;
	/**
	 * Stays zero unless setDelaySeconds is called, as for the card browser tip.
	 */
	double delaySeconds = 0;
	boolean skippable = true;

	// Routing
	TutorialStep next;
	TutorialStep previous;
	Runnable action;
	
	public TutorialStep(String key)
		{ this.key = key; }

	public TutorialStep(String key, int messageRes)
		{
		this.key = key;
		this.messageRes = messageRes;
		}

	public TutorialStep(String key, int titleRes, int messageRes)
		{
		this.key = key;
		this.titleRes = titleRes;
		this.messageRes = messageRes;
		}

	public TutorialStep(String key, int titleRes, int messageRes, TutorialStep next)
		{
		this.key = key;
		this.titleRes = titleRes;
		this.messageRes = messageRes;
		this.next = next;
		// next must not be null, and its previous link is overwritten to point here.
		next.previous = this;
		}

	public TutorialStep(String key, int messageRes, TutorialStep next)
		{
		this.key = key;
		this.messageRes = messageRes;
		this.next = next;
		next.previous = this;
		}

	public TutorialStep(String key, Runnable action)
		{
		this.key = key;
		this.action = action;
		}
	
	public TutorialStep(String key, String message)
		{
		this.key = key;
		this.message = message;
		}
	
	public Runnable getAction()
		{ return action; }

	public String getTitle(Context context)
		{
		String title = this.title;
		// A literal title wins; the resource id is used only when above 0, otherwise null is
		// returned.
		if ((title == null) && (titleRes > 0))
			{
			Resources res = context.getResources();
			title = res.getString(titleRes);
		}
		return title;
		}

	public void setDelaySeconds(double delaySeconds)
		{ this.delaySeconds = delaySeconds; }
	
	public double getDelaySeconds()
		{ return this.delaySeconds; }
	
	public SpannableString getMessage(Context context)
		{
		String message = this.message;
		// Follows the same rule as getTitle: the literal message first, then a resource id above
		// 0.
		if ((message == null) && (messageRes > 0))
			{
			Resources res = context.getResources();
			message = res.getString(messageRes);
		}
		return new SpannableString(message);
		}

	public int[] getHighlightIds()
		{ return highlightIds; }
	
	public View.OnClickListener[] getClickListeners()
		{ return clickListeners; }
	
	public String getKey()
		{ return key; }

	public TutorialStep getNext()
		{ return next; }

	public boolean isSkippable()
		{ return skippable; }
	}
