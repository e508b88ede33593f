/*
 * Forwards an already logged-in session to HomeActivity, or shows a view flipper holding a login
 * form and a sign-up form. The shared etUsername, etPassword and etName fields point at whichever
 * form is showing, and the login flag decides whether a tap or the keyboard's done action runs
 * performLogin or performSignUp. Both paths validate input, show a single progress dialog, make
 * this activity the WebSession listener and start the request. loginSuccess, loginFailed and
 * signupFailed dismiss the dialog, and a successful login replaces this activity with
 * HomeActivity.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.view.AnimationFactory;
import com.norraria.lib.view.SafeViewFlipper;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.List;

public class LoginActivity extends BaseAPIActivity implements WebSession.WebSessionListener , View.OnClickListener , TextView.OnEditorActionListener{

	/**
	 * Non-null only while a request is running; showProgressDialog and hideProgressDialog keep at
	 * most one dialog open.
	 */
	private ProgressDialogFragment loadingDialog;
	
    private EditText etUsername;
    private EditText etPassword;

    private EditText etName;

	/**
	 * True while the login form is shown and false while the sign-up form is; switchToSignup flips
	 * it.
	 */
	private boolean login = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if ( WebSession.getInstance().isLoggedIn() )
        {
            // A session that is logged in but whose flow has changed is logged out and shown the
            // login form with a notice; any other logged-in session skips the form.
            if (WebSession.getInstance().hasChangedFlow()) {
            	Toast.makeText(this, R.string.please_log_back_in_due_to_a_systems_upgrade, Toast.LENGTH_LONG).show();
            	
            	WebSession.getInstance().logout(this, true);		

            	getSupportActionBar().hide();
        		setContentView(R.layout.layout_login); 
        		
        		// Only the login form's username and password are bound at start, which matches
        		// login being true.
        		etName = (EditText)findViewById(R.id.et_name_signup);
                etUsername = (EditText)findViewById(R.id.et_username);
                etPassword = (EditText)findViewById(R.id.et_password);
        		
        		((EditText)findViewById(R.id.et_password)).setOnEditorActionListener(this);
        		((EditText)findViewById(R.id.et_password_signup)).setOnEditorActionListener(this);
            }
        	else {        		       		
	        	final Intent intent = new Intent(getBaseContext(), HomeActivity.class);
	        	// Finishing before starting HomeActivity keeps this screen out of the back stack.
	        	finish();
	        	startActivity(intent);		            		        		        	
        	}
        }
        else {
    		getSupportActionBar().hide();
    		setContentView(R.layout.layout_login); 
    				
            etName = (EditText)findViewById(R.id.et_name_signup);
            etUsername = (EditText)findViewById(R.id.et_username);
            etPassword = (EditText)findViewById(R.id.et_password);
            
            // Reseller skinning hides the login and sign-up tabs, shows the generic logo and
            // subtitle, clears the panel background and hides the default logo image.
            if (SkinManager.enableResellerSkin(this)) {
            	View tabContainer = findViewById(R.id.btn_tab_container);
            	if (tabContainer != null) {
            		tabContainer.setVisibility(View.GONE);
            	}
            	
            	View logo = findViewById(R.id.login_logo_generic);
            	if (logo != null) {
            		logo.setVisibility(View.VISIBLE);
            	}
            	logo = findViewById(R.id.login_subtitle_generic);
            	if (logo != null) {
            		logo.setVisibility(View.VISIBLE);
            	}
            	logo = findViewById(R.id.panel_login_bg);
            	if (logo != null) {
            		logo.setBackgroundColor(Color.TRANSPARENT);
            	}
            	
            	ImageView imgView = (ImageView)findViewById(R.id.login_logo_imageview);
            	if (imgView != null) {
            		imgView.setVisibility(View.GONE);
            	}
            }
            
            ((EditText)findViewById(R.id.et_password)).setOnEditorActionListener(this);
            ((EditText)findViewById(R.id.et_password_signup)).setOnEditorActionListener(this);
        }		

		ALog.out();
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// Dismissing here keeps the progress dialog from outliving the visible screen.
		hideProgressDialog();
	}
	
	/**
	 * Toggles both ways despite its name. Flipping to sign-up rebinds all three fields to the
	 * sign-up form; flipping back rebinds username and password to the login form and leaves
	 * etName on the sign-up name field.
	 */
	private void switchToSignup() {
        login = !login;
        if (login) {
            AnimationFactory.flipTransition((SafeViewFlipper)findViewById(R.id.vf_login_flipper), AnimationFactory.FlipDirection.LEFT_RIGHT);
            etUsername = (EditText)findViewById(R.id.et_username);
            etPassword = (EditText)findViewById(R.id.et_password);
        } else {
            AnimationFactory.flipTransition((SafeViewFlipper)findViewById(R.id.vf_login_flipper), AnimationFactory.FlipDirection.RIGHT_LEFT);
            etName = (EditText)findViewById(R.id.et_name_signup);
            etUsername = (EditText)findViewById(R.id.et_username_signup);
            etPassword = (EditText)findViewById(R.id.et_password_signup);
        }
	}
	
    @Override
    public void loginSuccess() {
    	hideProgressDialog();
    	ALog.out();

        // Check to make sure the web session is logged in.
        if (WebSession.getInstance().isLoggedIn())
        {
        	final Intent intent = new Intent(getBaseContext(), HomeActivity.class);
        	intent.setAction("from_login");
        	finish();
        	startActivity(intent);

        } 
    }

	/**
	 * These sharing callbacks of the listener interface have no work to do on this screen.
	 */
	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {
	}

	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
	}

	@Override
	public void removedShare(boolean success, ShareObject share) {
	}

    @Override
    public void onClick(View v) {
    	
        // Either tab button toggles the mode through switchToSignup.
        if (v.getId() == R.id.btn_login_tab) {
        	switchToSignup();
        }
        else if (v.getId() == R.id.btn_signup_tab) {
        	switchToSignup();
        }
        else if (v.getId() == R.id.btn_login) {
        	ALog.out();
        	performLogin();
        }
        else if (v.getId() == R.id.btn_signup) {
        	ALog.out();
        	performSignUp();
        }
    } 
    
    private void performLogin() {
        // Does nothing unless the login form is showing and both fields are bound.
        if (login && (etPassword != null) && (etUsername != null)) {
            final String email = etUsername.getText().toString();
            final String password = etPassword.getText().toString();
            ALog.out();
            if (this.validateCredentials(email, password, null)) {
            	showProgressDialog(getString(R.string.logging_in_));
                // Cached data is cleared before the new credentials are sent, and the listener is
                // set before the request so the result reaches loginSuccess or loginFailed.
                DataEngine.getEngine().clearData(false);
                WebSession.getInstance().setListener(this);
                WebSession.getInstance().validateWithCredentials(email, password);
            }
        }
    }
    
    private void performSignUp() {
        // Requires sign-up mode and all three fields; the name is passed on so validation checks
        // it too.
        if (!login && (etPassword != null) && (etUsername != null) && (etName != null)) {
        	String email = etUsername.getText().toString();
            String password = etPassword.getText().toString();
            String name = etName.getText().toString();
            ALog.out();
            if (this.validateCredentials(email, password, name)) {
            	showProgressDialog(getString(R.string.signing_up_));
            	WebSession.getInstance().signUpWithCredentials(email, password, name);
            	WebSession.getInstance().setListener(this);
            }
        }
    }
    
    /**
     * A second call while a dialog is open keeps the first dialog and its message.
     */
    private void showProgressDialog(String message) {
    	if (loadingDialog == null) {
    		loadingDialog = ProgressDialogFragment.show(this, message);
    	}
    }
    
    /**
     * Setting the field to null lets the next showProgressDialog create a new dialog.
     */
    private void hideProgressDialog() {
    	if (loadingDialog != null) {
    		loadingDialog.dismiss();
    		loadingDialog = null;
    	}
    }

    /**
     * Returns true only when email and password are non-empty and, in sign-up mode, the name is
     * non-empty as well. For example, in sign-up mode with email "a", password "b" and name "",
     * the first check passes and the name check returns false with the enter-a-name toast. The
     * null name that performLogin passes is treated as empty.
     */
    private boolean validateCredentials(String email, String password, String name) {
    	if (name == null)
    		name = "";
    	
        boolean success = false;
        
        if (email.length() > 0 && password.length() > 0) {
            success = true;
        } else {
            Toast.makeText(this, R.string.please_enter_your_username_and_password, Toast.LENGTH_SHORT).show();
        }

        // The name check runs only in sign-up mode and only after the first check has passed, so
        // at most one toast appears per attempt.
        if (!login && success) {
            // If not logging in and all rest of vars filled in, make sure name has length
            if (name.length() > 0) {
                success = true;
            } else {
            	success = false;
                Toast.makeText(this, R.string.please_enter_a_name, Toast.LENGTH_SHORT).show();
            }
        }

        return success;
    }

	@Override
	public void loginFailed() {
		// Unlike signupFailed, this also calls the base class handler before dismissing the
		// dialog.
		super.loginFailed();
		hideProgressDialog();
	}

	@Override
	public void signupFailed() {
		hideProgressDialog();
	}

	@Override
	public void sessionIsInvalid() {
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The event can be null, as when the action comes from a soft keyboard, so it is logged as
		// "null" in that case.
		ALog.out("" + actionId, (event != null) ? ("" + event.getAction()) : "null");
		
		// Only the done action triggers a request; the current mode picks login or sign-up, so the
		// same handler serves both password fields.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (login)
				performLogin();
			else
				performSignUp();
		}
		// Returning false leaves the action unconsumed, so the system's default handling for it
		// still runs.
		return false;
	}

}
