/*
 * Runs a four-digit passcode keypad in one of three modes: choosing a new passcode, confirming it,
 * or checking an existing one. Each digit press adds to a buffer that is shown as asterisks in
 * four slots. When the fourth digit arrives, the buffer is passed to WebSession to store it
 * temporarily, store it for good, or validate it, and the result goes to the listener. The mode
 * flags are read twice: once in onCreateView to pick the prompt, and again at every completed
 * entry, so they should be set before the view is built.
 */
package com.norraria.lib.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;

public class PasscodeFragment extends BaseFragment implements View.OnClickListener
{
  /**
   * Display slots in left-to-right order; updateFields fills slot i with an asterisk while i is
   * below the buffer length, so four slots match the length of four that appendButtonPress treats
   * as complete.
   */
  private static int[] fields = {R.id.tv_pass_field_one, R.id.tv_pass_field_two, R.id.tv_pass_field_three, R.id.tv_pass_field_four};
  /**
   * Every key listed here gets this fragment as its click listener; onClick then tells the digits
   * apart from delete by view ID.
   */
  private static int[] buttons = {R.id.btn_pad_zero, R.id.btn_pad_one, R.id.btn_pad_two, R.id.btn_pad_three, R.id.btn_pad_four,
                                  R.id.btn_pad_five, R.id.btn_pad_six, R.id.btn_pad_seven, R.id.btn_pad_eight, R.id.btn_pad_nine,
                                  R.id.btn_pad_delete};
  
  /**
   * setMode is tested before confirmMode both here and in appendButtonPress, so if both are true
   * the fragment behaves as set mode.
   */
  private boolean setMode = false;
  private boolean confirmMode = false;
  /**
   * Digits typed so far, at most four. It is emptied on resume and after a failed validation, but
   * it keeps its contents after a set, a confirm or a successful entry.
   */
  private StringBuilder enteredString = new StringBuilder();
  private PasscodeListener mListener;
  private TypedTextView tvError;
  
  public PasscodeFragment()
  {
    super();
  }
  
  /**
   * Every listener call is null-checked, so a fragment built without a listener still accepts
   * input but reports no outcome.
   */
  public PasscodeFragment(PasscodeListener l)
  {
    super();
    mListener = l;
  }
  
  public interface PasscodeListener
  {
    public void OnPassCodeEntered();
    
    public int OnPassCodeFailed();
    
    public void OnPassCodeSetFirst();
    
    public void OnPassCodeConfirmed();
    
    public void OnPassCodeMisMatch();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.layout_passcode, container, false);
    if(getActivity() != null) {
      if(SkinManager.enableResellerSkin(getActivity())) {
        ImageView iv = (ImageView)v.findViewById(R.id.passcode_logo_imageview);
        iv.setImageDrawable(SkinManager.getBrandLogo(getActivity()));
      }
    }
    
    // The same text view shows the prompt and, after a failed check, the error.
    tvError = (TypedTextView)v.findViewById(R.id.tv_passcode_message);
    
    // The prompt is chosen only here, so changing the mode after the view exists leaves the old
    // text showing.
    if(this.setMode) {
      tvError.setTextColor(Color.BLACK);
      tvError.setText(R.string.please_choose_a_passcode);
    } else if(confirmMode) {
      tvError.setTextColor(Color.BLACK);
      tvError.setText(R.string.please_confirm_your_passcode);
    } else {
      tvError.setTextColor(Color.BLACK);
      tvError.setText(R.string.please_enter_your_passcode);
    }
    
    for(int i = 0; i < buttons.length; i++) {
      Button b = (Button)v.findViewById(buttons[i]);
      b.setOnClickListener(this);
    }
    
    return v;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // Clearing on resume means a fragment that comes back into view starts with four empty slots.
    enteredString.setLength(0);
    updateFields();
  }
  
  @Override
  public void onClick(View v)
  {
    if(v.getId() == R.id.btn_pad_zero ||
       v.getId() == R.id.btn_pad_one ||
       v.getId() == R.id.btn_pad_two ||
       v.getId() == R.id.btn_pad_three ||
       v.getId() == R.id.btn_pad_four ||
       v.getId() == R.id.btn_pad_five ||
       v.getId() == R.id.btn_pad_six ||
       v.getId() == R.id.btn_pad_seven ||
       v.getId() == R.id.btn_pad_eight ||
       v.getId() == R.id.btn_pad_nine
    ) {
      // The button's label text is what gets appended, so the digit recorded is whatever the
      // layout prints on the key.
      appendButtonPress((String)((Button)v).getText());
    } else if(v.getId() == R.id.btn_pad_delete && this.enteredString.length() > 0) {
      enteredString.deleteCharAt(enteredString.length() - 1);
    }
    // Redrawing after every press keeps the asterisks in step with the buffer, including the clear
    // that follows a failed validation.
    updateFields();
  }
  
  private void appendButtonPress(String text)
  {
    // Once four digits are held, further digit presses add nothing. The completion check below
    // still runs again, so in set mode a fifth press stores the same code again and calls
    // OnPassCodeSetFirst again.
    if(enteredString.length() < 4) {
      enteredString.append(text);
    }
    
    if(enteredString.length() == 4) {
      if(setMode) {
        WebSession.getInstance().storeTmpPassCode(enteredString.toString());
        if(mListener != null)
          mListener.OnPassCodeSetFirst();
      } else if(confirmMode) {
        // The boolean returned by storePassCode alone decides between the confirmed path and the
        // mismatch path.
        if(WebSession.getInstance().storePassCode(enteredString.toString())) {
          if(mListener != null)
            mListener.OnPassCodeConfirmed();
        } else {
          Toast.makeText(getActivity(), R.string.passcodes_did_not_match_please_try_again, Toast.LENGTH_SHORT).show();
          if(mListener != null)
            mListener.OnPassCodeMisMatch();
        }
      } else {
        if(WebSession.getInstance().validatePasscode(enteredString.toString())) {
          if(mListener != null)
            mListener.OnPassCodeEntered();
        } else {
          // Turns the message red. Nothing in this file turns it back to black until the view is
          // created again.
          tvError.setTextColor(0xffcc0000);
          // Stays -1 when there is no listener, which selects the generic retry message. A
          // listener may also return a negative value to get that message; a return of 2 produces
          // the count text formatted with 2.
          int triesLeft = -1;
          // Only a failed validation empties the buffer, so the user can type four fresh digits
          // straight away.
          enteredString.setLength(0);
          
          if(mListener != null)
            triesLeft = mListener.OnPassCodeFailed();
          
          
          if(triesLeft >= 0) {
            tvError.setText(String.format(this.getSherlockActivity().getString(R.string.invalid_passcode_you_have_d_more_attempts_until_you_are_logged_out), triesLeft));
          } else {
            tvError.setText(R.string.invalid_passcode_please_try_again);
          }
          
          
        }
      }
    }
  }
  
  private void updateFields()
  {
    for(int i = 0; i < fields.length; i++) {
      // Needs getView() to be non-null, which holds for both callers: onResume and the click
      // handler.
      TypedTextView tv = (TypedTextView)this.getView().findViewById(fields[i]);
      if(i < enteredString.length()) {
        tv.setText("*");
      } else {
        tv.setText("");
      }
    }
  }
  
  /**
   * Must be called before onCreateView for the prompt to match.
   */
  public void setSetMode(boolean setMode)
  {
    this.setMode = setMode;
  }
  
  public void setConfirmMode(boolean confirmMode)
  {
    this.confirmMode = confirmMode;
  }

  public PasscodeListener getListener() {
    return mListener;
  }

  public void setListener(PasscodeListener mListener) {
    this.mListener = mListener;
  }
}
