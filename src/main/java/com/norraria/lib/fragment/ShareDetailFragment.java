/*
 * Android screen for viewing and editing how one resource is shared: as a public link, optionally
 * password protected, and with a private list of member emails. onCreate resolves mShare from the
 * fragment arguments, or builds a new ShareObject for a resource that has no share yet. onResume
 * loads known member emails and calls populateView, which copies mShare's flags into the widgets.
 * Each checkbox or button action sends a request through getApiClient() and shows one shared
 * progress dialog. The updatedShare, removedMember and removedShare callbacks dismiss that dialog,
 * adopt the server's result and repaint from mShare.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.BetterCheckBox;
import com.norraria.lib.view.FadeAnimation;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives toggles from three wrapped checkboxes and clicks from the link and add buttons, and
 * overrides the web callbacks it inherits. mProgressDialog is non-null while a request is pending:
 * every request path creates it only when it is null, and every result callback that has work to
 * do dismisses and clears it.
 */
public class ShareDetailFragment extends WebAPIFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String ARG_RESOURCE_ID = "arg_resource_id";
    private static final String ARG_SHARE_ID = "arg_share_id";

    private ResourceObject mResource;
    private ShareObject mShare;
    private ImageButton mShareLinkButton;
    private Button mAddPrivateButton;
    private ImageView mIconView;
    private TypedTextView mTitleView;
    private TypedTextView mLinkLabel;
    private TypedTextView mProtectedTitle;
    private BetterCheckBox mPublicCheckBox;
    private BetterCheckBox mProtectedCheckBox;
    private BetterCheckBox mPrivateCheckBox;
    private ListView mPrivateList;
    private TypedTextView mEmptyList;

    private ProgressDialogFragment mProgressDialog;

    /**
     * Emails from WebSession, used only as suggestions in the add-member dialog; cleared and
     * refilled on every resume so the suggestions follow the session's current list.
     */
    private List<String> members = new ArrayList<String>();
    private NetThumbnailManager mThumbnailManager = new NetThumbnailManager();

    /**
     * Opens the screen for a resource, editing its existing share if the session has one or
     * creating a new one otherwise. setRetainInstance(true) keeps the fragment across
     * configuration changes, and onCreate's mResource == null check stops a retained instance from
     * looking the resource up again.
     */
    public static ShareDetailFragment newResourceInstance(String resourceID)
    {
        ShareDetailFragment f = new ShareDetailFragment();
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString(ARG_RESOURCE_ID, resourceID);
        f.setArguments(args);

        return f;
    }

    /**
     * Opens the screen for an existing share known only by its share ID.
     */
    public static ShareDetailFragment newInstance(String shareID)
    {
        ShareDetailFragment f = new ShareDetailFragment();
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString(ARG_SHARE_ID, shareID);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource ID is checked first, and it also yields the resource's existing share; the
        // share ID is read only if mShare is still null afterwards. Example: a resource with no
        // share leaves mShare null, no share ID is set, so the branch below builds a fresh
        // ShareObject.
        if(getArguments() != null)
        {
            String resourceID = getArguments().getString(ARG_RESOURCE_ID);
            if(mResource == null && resourceID != null)
            {
                mResource = DataEngine.getEngine().resourceForID(resourceID);
                if(mResource != null)
                    mShare = WebSession.getInstance().getShareForResource(mResource.getResourceID());
            }

            String shareID = getArguments().getString(ARG_SHARE_ID);
            ALog.out(shareID);
            if(mShare == null && shareID != null)
            {
                ALog.out();
                mShare = WebSession.getInstance().getShareForShareID(shareID);
            }
        }

        // An already resolved share needs no preparation here; this branch only logs.
        if(mShare != null) //editing existing share
        {
            ALog.out();
        }
        else if(mResource != null) //Creating new share from resource object
        {
            // The new share exists only locally until the first updateOrCreateShare call; its
            // resource type is sent as "folder" or "file" according to the resource.
            mShare = new ShareObject();
            mShare.setResource_id(mResource.getResourceID());
            mShare.setResource_name(mResource.readableName());
            mShare.setResource_type(mResource.isFolder() ? "folder" : "file");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.layout_share_detail_fragment, container, false);
        mIconView = (ImageView) v.findViewById(R.id.iv_share_icon);
        mTitleView = (TypedTextView) v.findViewById(R.id.tv_share_title);
        mLinkLabel = (TypedTextView) v.findViewById(R.id.tv_public_link);

        mProtectedTitle = (TypedTextView) v.findViewById(R.id.tv_protected_title);

        // Listeners are registered through the BetterCheckBox wrappers, but onCheckedChanged
        // identifies the source by comparing buttonView with each wrapper's getCheckBox().
        mPublicCheckBox = new BetterCheckBox(getActivity(), (CheckBox) v.findViewById(R.id.cb_public_share));
        mPublicCheckBox.setOnCheckedChangeListener(this);
        mProtectedCheckBox = new BetterCheckBox(getActivity(), (CheckBox) v.findViewById(R.id.cb_protected_share));
        mProtectedCheckBox.setOnCheckedChangeListener(this);
        mShareLinkButton = (ImageButton) v.findViewById(R.id.btn_share_link);
        mShareLinkButton.setOnClickListener(this);
        
        mPrivateList = (ListView) v.findViewById(R.id.lv_private_shares);
        mPrivateCheckBox = new BetterCheckBox(getActivity(), (CheckBox) v.findViewById(R.id.cb_private_share));
        mPrivateCheckBox.setOnCheckedChangeListener(this);
        mAddPrivateButton = (Button) v.findViewById(R.id.btn_private_add);
        mAddPrivateButton.setOnClickListener(this);
        mEmptyList = (TypedTextView) v.findViewById(R.id.tv_empty_members);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The member list is reloaded before populating so the suggestions are current whenever
        // the screen returns to the foreground.
        members.clear();
        members.addAll(WebSession.getInstance().getShareMemberEmails());
        populateView();
    }

    /**
     * Called again after every server reply and after every cancelled or rejected dialog, so a
     * checkbox the user toggled falls back to mShare's stored state when the change was not
     * applied. Does nothing while mShare is null.
     */
    private void populateView()
    {
        ALog.out();
        if(mShare != null)
        {
            mTitleView.setText(mShare.readableName());
            // Photos get a thumbnail loaded over the network; other file types get a static large
            // icon picked for the file.
            if(mShare.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto)
            {
                mThumbnailManager.loadThumbnail(mShare, mIconView);
            }
            else
            {
                mIconView.setImageResource(Utils.getLargeIconForViewableFile(mShare));
            }

            mPublicCheckBox.silentlySetChecked(mShare.isAcl_public());
            // The URL is shown only when the share is public and has a URL; a public share whose
            // URL is still null shows the disabled text.
            mLinkLabel.setText(mShare.isAcl_public() && mShare.getShare_url() != null ? mShare.getShare_url() : getString(R.string.public_share_disabled));
            mLinkLabel.setTextColor(mShare.isAcl_public() ?
                    GridApplication.getGlobalContext().getResources().getColor(R.color.share_title_enabled) :
                    GridApplication.getGlobalContext().getResources().getColor(R.color.share_title_disabled));

            // The button fades only when its visibility must change. To show it, it is made
            // visible and then faded in; to hide it, it fades out and becomes invisible in the
            // completion callback. If it is already in the target state, nothing runs, so repeated
            // repaints do not replay the animation.
            boolean visible = mShare.isAcl_public();
            if(visible && mShareLinkButton.getVisibility() != View.VISIBLE)
            {
                mShareLinkButton.setVisibility(View.VISIBLE);
                mShareLinkButton.startAnimation(FadeAnimation.createFadeAnimation(true, new FadeAnimation.OnCompletionListener() {
                    @Override
                    public void animationComplete() { }
                }));
            }
            else if(!visible && mShareLinkButton.getVisibility() == View.VISIBLE)
            {
                mShareLinkButton.startAnimation(FadeAnimation.createFadeAnimation(false, new FadeAnimation.OnCompletionListener() {
                    @Override
                    public void animationComplete() {
                        mShareLinkButton.setVisibility(View.INVISIBLE); //must use invisible to retain layout width even when invisible
                    }
                }));
            }
            
            // The password option depends on the public link, so its title color and enabled state
            // follow the public flag. It is shown checked only when both flags hold; for example,
            // password_protected true with public false shows unchecked and disabled.
            mProtectedTitle.setTextColor(mShare.isAcl_public() ?
                    GridApplication.getGlobalContext().getResources().getColor(R.color.share_title_enabled) :
                    GridApplication.getGlobalContext().getResources().getColor(R.color.share_title_disabled));

            mProtectedCheckBox.getCheckBox().setEnabled(mShare.isAcl_public());
            mProtectedCheckBox.silentlySetChecked(mShare.isAcl_password_protected() && mShare.isAcl_public());
            
            // Adding members is possible only while private sharing is on.
            mPrivateCheckBox.silentlySetChecked(mShare.isAcl_private());
            mAddPrivateButton.setEnabled(mShare.isAcl_private());
            
            if(mShare.isAcl_private())
            {
                // A new adapter over the share's current member emails is built on each repaint,
                // so the rows always match mShare after a reply.
                mPrivateList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_share_member, R.id.tv_share_email, mShare.getMembersStringArray()) {
                    
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            // Rows are inflated only when the list has no recycled view to reuse.
                            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            v = vi.inflate(R.layout.row_share_member, null);
                        }
                        TextView tv = (TextView) v.findViewById(R.id.tv_share_email);
                        tv.setText(getItem(position));

                        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.btn_share_member_remove);
                        // The position tag is reset on every bind because a recycled row may now
                        // show another member; the click handler reads the tag at click time.
                        deleteButton.setTag(position);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer index = (Integer) v.getTag();
                                // The member is actually removed from mShare only when
                                // removedMember reports success, and that callback repaints with a
                                // fresh adapter.
                                deleteMember(index);
                                notifyDataSetChanged();
                            }
                        });
                        
                        return v;
                    }
                });

                // The empty placeholder replaces the list when private sharing has no members, and
                // also whenever private sharing is off.
                if(mShare.getMembers().size() > 0)
                {
                    mPrivateList.setVisibility(View.VISIBLE);
                    mEmptyList.setVisibility(View.GONE);
                }
                else
                {
                    mPrivateList.setVisibility(View.GONE);
                    mEmptyList.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mPrivateList.setAdapter(null);
                mPrivateList.setVisibility(View.GONE);
                mEmptyList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each branch resends the share's full state with only the toggled setting changed, passing
     * the share key, resource, public and private flags, password setting, password and member
     * list.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ALog.out();

        if(buttonView == mPublicCheckBox.getCheckBox())
        {
            // Turning public on, or off while private stays on, is an update. Turning it off while
            // private is also off would leave no access, so deletion is confirmed instead.
            // Example: public true, private false, user unchecks public, isChecked false and
            // isAcl_private false, so initiateDeleteShare runs.
            if(isChecked || mShare.isAcl_private()) //if both public and private are false, change deletes the share
            {
                getApiClient().updateOrCreateShare(mShare != null ? mShare.getShare_key() : null, mResource, isChecked,
                        mShare != null ? mShare.isAcl_private() : false, WebServiceClient.WebSetting.Keep,
                        null, mShare != null ? mShare.getMembersStringArray() : null, false);

                // Only one progress dialog is shown even if requests overlap; the first result
                // callback dismisses it.
                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
                }
            }
            else
            {
                initiateDeleteShare();
            }
        }
        else if(buttonView == mProtectedCheckBox.getCheckBox())
        {
            // Checking protection first asks for a password; the request is sent only after a
            // non-empty submission.
            if(isChecked)
            {
                InputDialogFragment.show(getActivity(), 
                        getString(R.string.share_pass), getString(R.string.set),
                        getString(R.string.cancel), getString(R.string.enter_a_pass),
                        new InputDialogFragment.InputDialogListener() {
                    
                    @Override
                    public void dialogSubmitted(String submission) {
                        // An empty password is rejected, and the repaint unchecks the box again
                        // from mShare's state.
                        if(submission == null || submission.length() <= 0)
                        {
                            Toast.makeText(getActivity(), R.string.enter_a_pass, Toast.LENGTH_SHORT).show();
                            populateView();
                            return;
                        }
                        
                        // isChecked is true on this path, so the password setting sent is On,
                        // together with the submitted password.
                        getApiClient().updateOrCreateShare(mShare != null ? mShare.getShare_key() : null, mResource,
                                mShare != null ? mShare.isAcl_public() : false, mShare != null ? mShare.isAcl_private() : false,
                                        isChecked ? WebServiceClient.WebSetting.On : WebServiceClient.WebSetting.Off,
                                submission, mShare != null ? mShare.getMembersStringArray() : null, false);

                        if(mProgressDialog == null)
                        {
                            mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
                        }
                    }

                    @Override
                    public void dialogCancelled() {
                        // Cancelling the password dialog repaints, which unchecks the box.
                        populateView();
                    }
                });
            }
            else
            {
                // Unchecking protection sends Off with no password, keeping the public and private
                // flags as they are.
                getApiClient().updateOrCreateShare(mShare != null ? mShare.getShare_key() : null, mResource,
                        mShare != null ? mShare.isAcl_public() : false, mShare != null ? mShare.isAcl_private() : false,
                                WebServiceClient.WebSetting.Off,
                        null, mShare != null ? mShare.getMembersStringArray() : null, false);

                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
                }
            }
        }
        else if(buttonView == mPrivateCheckBox.getCheckBox())
        {
            // Mirrors the public branch: turning private off while public is also off goes through
            // the delete confirmation instead of an update.
            if(isChecked || mShare.isAcl_public()) //if private is false and public is false, this deletes the share
            {
                getApiClient().updateOrCreateShare(mShare != null ? mShare.getShare_key() : null, mResource,
                        mShare != null ? mShare.isAcl_public() : false, isChecked,
                                WebServiceClient.WebSetting.Keep,
                        null, mShare != null ? mShare.getMembersStringArray() : null, false);

                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
                }
            }
            else
            {
                initiateDeleteShare();
            }

        }

    }

    /**
     * Asks before deleting; cancelling repaints so the checkbox the user cleared is restored from
     * mShare.
     */
    private void initiateDeleteShare()
    {
        AlertDialogFragment.show(getActivity(), getString(R.string.are_you_sure_), getString(R.string.this_will_remove_share),
                getString(R.string.ok), getString(R.string.cancel), null, new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void dialogCancelled(int requestCode) {
                        populateView();
                    }
                    
                    @Override
                    public void dialogAccepted(int requestCode) {
                        deleteShare();
                    }
                });
    }
    
    /**
     * The outcome arrives in removedShare, which dismisses the progress dialog.
     */
    private void deleteShare()
    {
        getApiClient().removeShare(mShare);
        if(mProgressDialog == null)
        {
            mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
        }
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) { }

    /**
     * On success the server's copy replaces mShare; on failure, or when no share comes back, an
     * error alert is raised and mShare is left alone. Either way the repaint makes the widgets
     * match whichever state mShare now holds.
     */
    @Override
    public void updatedShare(boolean success, ShareObject share) {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        if(success && share != null)
        {
            mShare = share;
        }
        else
        {
            WebSession.getInstance().requestAlertDialog(
                    getString(R.string.error),
                    getString(R.string.there_was_an_error_with_the_request_please_try_again_));
        }
        populateView();
    }

    @Override
    public void onClick(View v) {
        // Sends the public URL as plain text through the system chooser, with the share's name as
        // the subject.
        if(v.getId() == R.id.btn_share_link)
        {
            ALog.out();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, mShare.readableName());
            i.putExtra(Intent.EXTRA_TEXT, mShare.getShare_url());

            ((BaseFragmentActivity) getActivity()).startActivityDefaultAnim(Intent.createChooser(i, getString(R.string.share_via)));
        }
        else if(v.getId() == R.id.btn_private_add)
        {
            // The dialog suggests addresses from the member emails loaded in onResume.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
                    R.layout.dialog_list_row_no_img, R.id.tv_dialog_list_row_title, members);

            AutoCompleteDialogFragment.show(getActivity(),
                getString(R.string.add_to_share), getString(R.string.ok),
                getString(R.string.cancel), getString(R.string.please_enter_email),
                adapter, new AutoCompleteDialogFragment.InputDialogListener() {
                
                @Override
                public void dialogSubmitted(String submission) {
                    // An empty address is rejected with a toast and a repaint, and no request is
                    // sent.
                    if(submission == null || submission.length() <= 0)
                    {
                        Toast.makeText(getActivity(), R.string.please_enter_email, Toast.LENGTH_SHORT).show();
                        populateView();
                        return;
                    }
                    
                    // The new address is appended to the current member list and the whole list is
                    // sent; mShare is replaced only when updatedShare reports success.
                    List<String> mems = mShare.getMembersStringArray();
                    mems.add(submission);
                    getApiClient().updateOrCreateShare(mShare != null ? mShare.getShare_key() : null, mResource,
                            mShare != null ? mShare.isAcl_public() : false, mShare != null ? mShare.isAcl_private() : false,
                            WebServiceClient.WebSetting.Keep,
                            null, mems, false);
                    
                    if(mProgressDialog == null)
                    {
                        mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
                    }
                }
                
                @Override
                public void dialogCancelled() {
                    populateView();
                }
            });
        }
    }
    
    /**
     * Looks up the email by the row position taken from the delete button's tag, then asks the
     * server to remove that member; the result arrives in removedMember.
     */
    private void deleteMember(int index)
    {
        String email = mShare.getMembersStringArray().get(index);
        getApiClient().removeMemberFromShare(mShare, email);
        if(mProgressDialog == null)
        {
            mProgressDialog = ProgressDialogFragment.show(getActivity(), getString(R.string.updating));
        }
    }

    /**
     * On success the member is removed from the local mShare as well, then the list is rebuilt; on
     * failure only an alert is raised.
     */
    @Override
    public void removedMember(boolean success, String email) {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(!success)
        {
            WebSession.getInstance().requestAlertDialog(
                    getString(R.string.error),
                    getString(R.string.there_was_an_error_with_the_request_please_try_again_));
        }
        else
        {
            mShare.removeMember(email);
        }
        populateView();
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) { }

    /**
     * On failure the widgets are repainted from the unchanged share. On success the share is
     * dropped from the session and the hosting activity is finished, since there is nothing left
     * to edit.
     */
    @Override
    public void removedShare(boolean success, ShareObject share) {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(!success || share == null)
        {
            WebSession.getInstance().requestAlertDialog(
                    getString(R.string.error),
                    getString(R.string.there_was_an_error_with_the_request_please_try_again_));
            populateView();
        }
        else
        {
            WebSession.getInstance().removeShare(share);
            getActivity().finish();
        }
    }

    /**
     * Each time the screen stops, the session is asked to update its shares, so other screens see
     * the changes made here.
     */
    @Override
    public void onStop() {
        super.onStop();
        WebSession.getInstance().updateShares();
    }

}
