/*
 * Collects an email address and posts it to a newsletter signup endpoint, switching one screen
 * among signup, offline, error and confirmation states. refreshForm picks the signup form or the
 * offline message from network availability. Each state method rewrites the texts and installs a
 * new touch listener on the button, so the button's action always belongs to the state shown last.
 * submitEmail validates the address and starts SubscribeTask, which disables the button, posts in
 * the background, then shows confirmation or error on the UI thread.
 */
package com.zalverel.tarotcore.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class NewsletterActivity extends BaseActivity
{
	ImageView divider;
	TextView headlineText;
	TextView subtitleText;
	TextView privacyText;
	EditText emailField;
	Button signupButton;
	
	/**
	 * Starts as 150 dp and is converted to pixels once in onCreate; toasts read the converted
	 * value.
	 */
	int toastYOffset = 150;
	
	
	String subscribeUrl = "http://newsletter.example/subscribe/post";
	
	/**
	 * Builds its own toast from toast_layout after cancelling any toast still showing, so messages
	 * replace rather than queue. A negative align keeps the platform's default position; otherwise
	 * align and yOffset set the gravity. The translucent background is applied only when
	 * gravityLess is false and ToastOptions.unstyled is off, so the prompts from submitEmail,
	 * which pass true, stay unstyled.
	 */
	@Override
	public void showToastAt(String message, final int length, int align, final int yOffset, boolean gravityLess)
	{
		cancelToast();
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(AppResources.LayoutIds.toast_layout, null);

		if(!gravityLess && !ToastOptions.unstyled)
		{
			LinearLayout toastRoot = (LinearLayout) layout.findViewById(AppResources.IdRes.toast_layout_root); 
			TarotAppController.settingsManager.applyAlpha(toastRoot, 160, 15, false);
		}
		
		TextView text = (TextView) layout.findViewById(AppResources.IdRes.text);
		text.setText(message);
		TextStyles.applyBodyFont(text);

		toast = new Toast(this);
		if(align > -1)
		{
			toast.setGravity(align, 0, yOffset);
		}
		toast.setDuration(length);
		toast.setView(layout);
		toast.show();
	}
	
	public void refreshForm()
	{
		if(ViewUtils.isNetworkAvailable(this))
		{
			showSignupForm();
		}
		else
		{
			showOfflineMessage();
		}
	}
	
	/**
	 * Makes the fields visible again because the offline and result screens hide them; a refresh
	 * that finds a network comes back through here.
	 */
	public void showSignupForm()
	{
		headlineText.setVisibility(View.VISIBLE);
		subtitleText.setVisibility(View.VISIBLE);
		privacyText.setVisibility(View.VISIBLE);
		emailField.setVisibility(View.VISIBLE);
		
		headlineText.setText("Want Moonfield news, Tarot tips, contests and more delivered to your inbox?");
		subtitleText.setText("Sign up for our newsletter today!");
		privacyText.setText("We will always respect your privacy.");
		signupButton.setText("SIGN UP");
		signupButton.setEnabled(true);
		// Each state replaces the button's listener with a new ButtonPressListener, so no earlier
		// state's action survives.
		signupButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				submitEmail();
			}
		}));
	}
	
	public void showOfflineMessage()
	{
		headlineText.setText("We do not detect an internet connection!");
		// INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift
		// between states.
		privacyText.setVisibility(View.INVISIBLE);
		emailField.setVisibility(View.INVISIBLE);		
		subtitleText.setText("In order to register your signup please connect to the internet and press refresh.");
		signupButton.setText("REFRESH");
		signupButton.setEnabled(true);
        signupButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    refreshForm();
                }
            }));
	}
	
	public void showErrorMessage()
	{
		headlineText.setVisibility(View.VISIBLE);
		subtitleText.setVisibility(View.VISIBLE);

		privacyText.setVisibility(View.INVISIBLE);
		emailField.setVisibility(View.INVISIBLE);
		
		headlineText.setText("An Unknown Error Occured! Sorry we were unable to sign you up to the newsletter.");
		subtitleText.setText("Please visit our website moonfield.example to try again.");
		// Linkify turns each match of the pattern into a link whose URL is linkUrl followed by the
		// matched text, since addLinks treats that string as a prefix.
		final Pattern pattern = Pattern.compile("\\b" + "moonfield.example" + "\\b");
		final String linkUrl = TarotAppController.contentAuthority + TarotAppController.webPathSuffix + "moonfield.example/http%3A%2F%2Fmoonfield.example/";
		Linkify.addLinks(subtitleText, pattern, linkUrl);
		
        signupButton.setText("CLOSE");
        // Re-enables the button that SubscribeTask disabled in onPreExecute; the confirmation
        // screen does the same.
        signupButton.setEnabled(true);
        signupButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    finish();
                }
            }));
	}
	
	public void showConfirmationMessage()
	{
		emailField.setVisibility(View.INVISIBLE);
		privacyText.setVisibility(View.INVISIBLE);
		
		headlineText.setText("Almost finished... We need to confirm your email address.");
		subtitleText.setText("To complete the subscription process, please click the link in the email we just sent you.");
        signupButton.setText("CLOSE");
        signupButton.setEnabled(true);
        signupButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    finish();
                }
            }));
	}
	
    public void submitEmail()
    {
    	String email = emailField.getText().toString();
		if(email.isEmpty())
		{
            showToastAt("Please enter your email to signup.", Toast.LENGTH_LONG, Gravity.TOP, toastYOffset, true);
		}
		else if(!email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
		{
            showToastAt("Please enter a valid email address to signup.", Toast.LENGTH_LONG, Gravity.TOP, toastYOffset, true);
		}
		else
		{
			SubscribeTask task = new SubscribeTask();
			// A new task is created per tap because an AsyncTask instance can run only once.
			task.execute(email);
		}
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_newsletter);
        
		View.OnClickListener bClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextStyles.openWebsite(NewsletterActivity.this);
				}
		};

        
        View banner = findViewById(AppResources.IdRes.banner);
        TextStyles.applyLayoutPadding(banner);
		banner.setOnClickListener(bClickListener);
		

		ImageView bannerImage = (ImageView) findViewById(AppResources.IdRes.bannerImage);
		bannerImage.setImageResource(AppResources.DrawableIds.galaxy_tone_header);
		bannerImage.setOnClickListener(bClickListener);

		
        toastYOffset = ViewUtils.dpToPx(getResources(), toastYOffset);
        
        headlineText = (TextView) findViewById(AppResources.IdRes.text_body1);
        TextStyles.applyBodyFont(headlineText);
        
		subtitleText = (TextView) findViewById(AppResources.IdRes.text_body2);
		TextStyles.applyBodyFont(subtitleText);		
		
		privacyText = (TextView) findViewById(AppResources.IdRes.text_body3);
		TextStyles.applyBodyFont(privacyText);
		
		emailField = (EditText) findViewById(AppResources.IdRes.email_edit);		
		TextStyles.applyBodyFont(emailField);		
		
		signupButton = (Button) findViewById(AppResources.IdRes.signup_button);
		TextStyles.applyBodyFont(signupButton);
		
		divider = (ImageView) findViewById(AppResources.IdRes.divider);
		// The divider is looked up but may be absent from the layout, so padding is applied only
		// when it is found.
		if(divider != null)
		{
			TextStyles.applyLayoutPadding(divider);
		}
		
		refreshForm();
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the button is
     * disabled before the POST starts and the result screen is shown only after it ends.
     */
    private class SubscribeTask extends AsyncTask<String, Void, Boolean>
    {
    	// posts the address to subscribeUrl; a 2xx answer means subscribed
    	protected Boolean subscribe(String... userEmail)
    	{
    		HttpURLConnection connection = null;
    		try
    		{
    			connection = (HttpURLConnection) new URL(subscribeUrl).openConnection();
    			connection.setRequestMethod("POST");
    			connection.setDoOutput(true);
    			OutputStream out = connection.getOutputStream();
    			try
    			{
    				// Only the first argument is sent, as a form field named email whose value is
    				// URL-encoded as UTF-8.
    				out.write(("email=" + URLEncoder.encode(userEmail[0], "UTF-8")).getBytes("UTF-8"));
    			}
    			finally
    			{
    				// Closing the stream finishes the request body before getResponseCode reads
    				// the response.
    				out.close();
    			}
    			// Integer division keeps the status class: 201 gives 2 and succeeds, while 302
    			// gives 3 and 404 gives 4, both failures.
    			return connection.getResponseCode() / 100 == 2;
    		}
    		catch(Exception e)
    		{
    			// Any exception reports failure, which leads to the error screen.
    			return false;
    		}
    		finally
    		{
    			if(connection != null)
    			{
    				connection.disconnect();
    			}
    		}
    	}

        protected void showResult(Boolean subscribed)
        {
        	if(subscribed)
        	{
        		showConfirmationMessage();

        	}
        	else
        	{
        		showErrorMessage();
        	}
        }

		@Override
		protected Boolean doInBackground(String... params)
		{
			return subscribe(params);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			showResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			signupButton.setEnabled(false);//disable the button as we peform the subscribe call
		}
    }
}
