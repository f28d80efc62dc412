package com.brivono.interlogix.advisorsync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity 
{
	/**
	 * A dummy authentication store containing known user names and passwords.
	 */
	private static final String[] credentials = new String[] { "foo@example.com:hello", "bar@example.com:world" };
	
	// The authentication email used to populate the email field.
	private String email;
	
	// The user's entered password
	private String password;

	// UI references
	private EditText emailField;
	private EditText passwordField;
	private View loginForm;
	private View loginStatus;
	private TextView loginStatusMessage;

	// Keep track of the login attempt.
	private LoginTask loginTask = null;

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress( final boolean show )
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) 
		{
			int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

			loginStatus.setVisibility( View.VISIBLE );
			loginStatus.animate().setDuration( shortAnimTime ).alpha( show ? 1 : 0 ).setListener( new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd( Animator animation ) 
				{
					loginStatus.setVisibility( show ? View.VISIBLE : View.GONE );
				}
			});

			loginForm.setVisibility( View.VISIBLE );
			loginForm.animate().setDuration( shortAnimTime ).alpha( show ? 0 : 1 ).setListener( new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd( Animator animation ) 
				{
					loginForm.setVisibility( show ? View.GONE : View.VISIBLE );
				}
			});
		} 
		else 
		{ 	// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			loginStatus.setVisibility( show ? View.VISIBLE : View.GONE );
			loginForm.setVisibility( show ? View.GONE : View.VISIBLE );
		}
	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() 
	{
		if ( loginTask != null )
			return;

		// Reset errors.
		emailField.setError( null );
		passwordField.setError( null );

		// Store values at the time of the login attempt.
		email = emailField.getText().toString();
		password = passwordField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if ( TextUtils.isEmpty( password ) ) 
		{
			passwordField.setError( getString( R.string.error_field_required ) );
			focusView = passwordField;
			cancel = true;
		} 
		else if ( password.length() < 4 ) 
		{
			passwordField.setError( getString( R.string.error_invalid_password ) );
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if ( TextUtils.isEmpty( email ) ) 
		{
			emailField.setError( getString( R.string.error_field_required ) );
			focusView = emailField;
			cancel = true;
		}
		else if ( !email.contains( "@" ) ) 
		{
			emailField.setError( getString( R.string.error_invalid_email ) );
			focusView = emailField;
			cancel = true;
		}

		if ( cancel ) 
		{ 	// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} 
		else 
		{ 	// Show a progress spinner and kick off a background task to perform
			// the user login attempt.
			loginStatusMessage.setText( R.string.login_progress_signing_in );
			showProgress( true );
			loginTask = new LoginTask();
			loginTask.execute( (Void) null );
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );

		// Set up the login form.
		email = getIntent().getStringExtra( "com.example.android.authenticatordemo.extra.EMAIL" );
		emailField = (EditText) findViewById( R.id.email );
		emailField.setText( email );

		passwordField = (EditText) findViewById( R.id.password );
		passwordField.setOnEditorActionListener( new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent ) 
			{
				if ( id == R.id.login || id == EditorInfo.IME_NULL ) 
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		loginForm = findViewById( R.id.login_form );
		loginStatus = findViewById( R.id.login_status );
		loginStatusMessage = (TextView) findViewById( R.id.login_status_message );

		findViewById( R.id.sign_in_button ).setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View view ) 
			{
				attemptLogin();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.login, menu );
		return true;
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> 
	{
		protected Boolean authenticate( Void... params )
		{
			try
			{ 	// Wait before checking the credentials.
				Thread.sleep( 2000 );
			} 
			catch ( InterruptedException e )
			{
				return false;
			}

			for ( String credential : credentials )
			{
				String[] pieces = credential.split( ":" );
				
				if ( pieces[0].equals( email ) )
					// Account exists, return true if the password matches.
					return pieces[1].equals( password );
			}

			// Unknown accounts are accepted.
			return true;
		}

		protected void handleResult( final Boolean success ) 
		{
			loginTask = null;
			showProgress( false );

			if ( success ) 
				finish();
			else 
			{
				passwordField.setError( getString( R.string.error_incorrect_password ) );
				passwordField.requestFocus();
			}
		}

		@Override
		protected Boolean doInBackground( Void... params )
		{
			return authenticate( params );
		}

		@Override
		protected void onCancelled() 
		{
			loginTask = null;
			showProgress( false );
		}

		@Override
		protected void onPostExecute( Boolean success )
		{
			handleResult( success );
		}
	}
}
