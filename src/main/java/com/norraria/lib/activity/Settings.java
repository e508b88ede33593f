/*
 * Builds the account settings screen. It shows the email, app version, cache size, passcode state
 * and sync and backup usage, and it handles the camera-roll and Wi-Fi-only toggles, clearing the
 * cache, feedback and invite emails, the support and upgrade pages, update checks and logout.
 * onCreate fills in what is known locally and fires three API requests. Their answers arrive in
 * gotUsage, gotDeviceLicence and gotAccountLicence, each of which stores its response in a field
 * and calls populateUsage; the usage rows are drawn only once all three are present.
 * populateMyAccountButton picks the upgrade row's label and runs again when a licence-change
 * broadcast arrives while the screen is resumed. Setting changes are written straight to the
 * WebSession singleton.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.Version;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.io.File;
import java.util.List;

public class Settings extends BaseAPIActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final int MENU_ITEM_LOGOUT = 0;

    private TypedTextView tvVersion, tvEmail, tvSpaceUsed, tvBackupSpaceUsed, tvCacheSpace, tvPasscode, tvUpgrade, tvRate;
    private CheckBox cbEnableCamRoll, cbWifiOnly;

    /**
     * This receiver is active only between onResume and onPause and ignores every other action.
     * The tvUpgrade check keeps it from touching the row before onCreate has found it.
     */
    private BroadcastReceiver licenceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            if (i.getAction().equals("com.norraria.lib.web.websession.licence.change") && tvUpgrade != null) {
                populateMyAccountButton();
            }
        }
    };

    /**
     * Picks the label in priority order. An expired licence always reads as renew, even with an
     * unlimited device licence. Otherwise an unlimited device licence reads as view, and anything
     * else reads as upgrade, including a device licence that has not arrived yet. The upgrade
     * branch in onClick picks its endpoint in the same order, so the two must change together.
     */
    private void populateMyAccountButton() {
        if (WebSession.getInstance().isLicenceExpired()) {
            tvUpgrade.setText(R.string.renew_my_account);
        } else if (mDeviceLicence != null && mDeviceLicence.isUnlimited()) {
            tvUpgrade.setText(R.string.view_my_account);
        } else {
            tvUpgrade.setText(R.string.upgrade_my_account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);
        if (WebServiceClient.isBlackberryAndroidRuntime()){
			findViewById(R.id.ll_camera_sync_container).setVisibility(View.GONE);
		}
        tvEmail = (TypedTextView) findViewById(R.id.tv_settings_email);
        tvSpaceUsed = (TypedTextView) findViewById(R.id.tv_settings_space);
        tvBackupSpaceUsed = (TypedTextView) findViewById(R.id.tv_settings_backup_space);
        tvVersion = (TypedTextView) findViewById(R.id.tv_settings_version);
        tvCacheSpace = (TypedTextView) findViewById(R.id.tv_settings_cache_space);
        tvPasscode = (TypedTextView) findViewById(R.id.tv_passcode_status);
        tvRate = (TypedTextView) findViewById(R.id.rate_label);

        // The powered-by label starts from the session value and may later be replaced by the
        // device licence's value in gotDeviceLicence.
        if (SkinManager.isCoBranded(this) && WebSession.getInstance().getPoweredBy() != null) {
            TypedTextView tv = (TypedTextView) this.findViewById(R.id.tv_powered_by);
            tv.setText(WebSession.getInstance().getPoweredBy());
            tv.setVisibility(View.VISIBLE);
        }

        if (!WebSession.getInstance().supportsInAppUpgrade()) {
            findViewById(R.id.ll_settings_upgrade).setVisibility(View.GONE);
        }

        findViewById(R.id.ll_settings_rate).setVisibility(View.GONE);
        if (!SkinManager.enableResellerSkin(this)) {
            findViewById(R.id.ll_settings_updates).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_settings_updates).setVisibility(View.GONE);
        }
        // A null website hides the support row, but an empty one does not. The feedback row is
        // hidden for a null or an empty address. onClick repeats these checks before it launches
        // anything.
        String website = SkinManager.getSupportWebsite(this);
        if (website == null) {
            findViewById(R.id.ll_settings_support_site).setVisibility(View.GONE);
        }
        String supportEmailAddress = SkinManager.getSupportEmail(this);
        if (supportEmailAddress == null || supportEmailAddress.length() == 0) {
            findViewById(R.id.ll_settings_feedback).setVisibility(View.GONE);
        }
        ((TypedTextView) findViewById(R.id.settings_support_label)).setText(String.format(this.getString(R.string.prod_support), SkinManager.getProductName(this)));
        ((TypedTextView) findViewById(R.id.tell_friends_label)).setText(String.format(this.getString(R.string.tell_friends_about_), SkinManager.getProductName(this)));

        tvUpgrade = (TypedTextView) findViewById(R.id.tv_upgrade_row);
        cbEnableCamRoll = (CheckBox) this.findViewById(R.id.cb_camera_sync);
        cbWifiOnly = (CheckBox) this.findViewById(R.id.cb_wifi_sync);

        try {
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvEmail.setText(WebSession.getInstance().getEmailAddress());
        // Measures the cache root once here. Clearing the cache in onClick measures it again to
        // refresh this row.
        tvCacheSpace.setText(Utils.readableFileSize(FileProxy.dirSize(FileProxy.getCacheRoot())));
        // Both boxes get their stored values before the listeners are attached at 123, so these
        // setChecked calls never reach onCheckedChanged and write back to the session. Wi-Fi-only
        // is enabled only while camera-roll backup is on.
        cbEnableCamRoll.setChecked(WebSession.getInstance().shouldBackupCameraRoll());
        cbWifiOnly.setChecked(WebSession.getInstance().wifiSyncOnly());
        cbWifiOnly.setEnabled(cbEnableCamRoll.isChecked());

        cbEnableCamRoll.setOnCheckedChangeListener(this);
        cbWifiOnly.setOnCheckedChangeListener(this);

        // The results come back through the got... callbacks. The label set at 130 uses
        // mDeviceLicence as it stands at that moment, and gotDeviceLicence redraws it when the
        // device licence arrives.
        getApiClient().getDeviceUsage(null);
        getApiClient().getDeviceLicences(null);
        getApiClient().getAccountLicences();
        WebSession.getInstance().updateLicenceInfo();
        populateMyAccountButton();
    }

    private UsageFlowResponse mUsage;
    private LicenceFlowResponse mLicence;
    private DeviceLicenceFlowResponse mDeviceLicence;

    @Override
    public void gotUsage(DeviceObject deviceInfo, UsageFlowResponse usageInfo) {
        super.gotUsage(deviceInfo, usageInfo);
        mUsage = usageInfo;
        populateUsage();
    }

    @Override
    public void gotDeviceLicence(DeviceObject deviceInfo, DeviceLicenceFlowResponse licenceInfo) {
        mDeviceLicence = licenceInfo;

        if (SkinManager.isCoBranded(this) && mDeviceLicence != null && mDeviceLicence.getPowered_by() != null) {
            TypedTextView tv = (TypedTextView) this.findViewById(R.id.tv_powered_by);
            tv.setText(mDeviceLicence.getPowered_by());
            tv.setVisibility(View.VISIBLE);
        }

        populateUsage();

        if (tvUpgrade != null)
            populateMyAccountButton();
    }

    @Override
    public void gotAccountLicence(LicenceFlowResponse licenceInfo) {
        super.gotAccountLicence(licenceInfo);
        mLicence = licenceInfo;
        populateUsage();
    }

    /**
     * Runs after each response. It does nothing while any of the three is null, draws the rows
     * when the last one arrives, and redraws them with fresh values after that.
     */
    private void populateUsage() {
        if (mUsage != null && mLicence != null && mDeviceLicence != null) {
            // The percentage of sync space in use, as float division. For example, 512 MB stored
            // of 2 GB gives 0.25, shown as 25. With 0 space, 0/0 yields NaN and any bytes stored
            // give Infinity, and the row shows unavailable.
            float pct = (float) mUsage.getSync_bytes_stored() / (float) mLicence.getSync_space();

            if (Float.isNaN(pct) || Float.isInfinite(pct)) {
                tvSpaceUsed.setText(R.string.unavailable);
            } else {
                tvSpaceUsed.setText(String.format(getString(R.string.x_of_y), (pct * 100f), Utils.readableFileSize(mLicence.getSync_space())));
            }

            // With an unlimited device licence the backup row shows the raw bytes stored against
            // the unlimited label instead of a percentage.
            if (mDeviceLicence.isUnlimited()) {
                tvBackupSpaceUsed.setText(String.format(getString(R.string.x_of_y_str), Utils.readableFileSize(mUsage.getBackup_bytes_stored()), getString(R.string.unlimited)));
            } else {
                // Backup use comes from the device licence, not from the usage response:
                // (allocated − remaining) / allocated. For example, 100 GB allocated with 75 GB
                // remaining gives 0.25, shown as 25. A zero allocation gives NaN or −Infinity, and
                // the row shows unavailable.
                float buPct = ((float) mDeviceLicence.getSpace_allocated() - mDeviceLicence.getSpace_remaining()) / ((float) mDeviceLicence.getSpace_allocated());
                if (Float.isNaN(buPct) || Float.isInfinite(buPct)) {
                    tvBackupSpaceUsed.setText(R.string.unavailable);
                } else {
                    tvBackupSpaceUsed.setText(String.format(getString(R.string.x_of_y), (buPct * 100f), Utils.readableFileSize(mDeviceLicence.getSpace_allocated())));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with unregisterReceiver in onPause. Unregistering a receiver that is not
        // registered throws, so the two calls must stay in these matching lifecycle methods.
        this.registerReceiver(licenceChangeReceiver, new IntentFilter("com.norraria.lib.web.websession.licence.change"));

        // The passcode row is read on every resume rather than in onCreate, so it reflects changes
        // made in the passcode screens this activity opens.
        if (WebSession.getInstance().passcodeEnabled())
            tvPasscode.setText(R.string.enabled);
        else
            tvPasscode.setText(R.string.disabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(licenceChangeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_ITEM_LOGOUT, 0, getString(R.string.logout)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_LOGOUT:
                WebSession.getInstance().logout(this, false);
                break;
            case android.R.id.home:
                // CLEAR_TOP removes the activities above an existing HomeActivity in the task
                // instead of stacking a new one on top. This case returns true without calling
                // super, while logout falls through to super.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_settings_clear_cache) {
            File f = FileProxy.getCacheRoot();
            // Deletes the cache root recursively, then measures it again so the row shows whatever
            // remains.
            FileProxy.deleteRecursive(f);
            tvCacheSpace.setText(Utils.readableFileSize(FileProxy.dirSize(FileProxy.getCacheRoot())));
        } else if (v.getId() == R.id.ll_settings_feedback) {
            ALog.out();
            String supportEmailAddress = SkinManager.getSupportEmail(this);
            // Nothing happens without a configured address. ACTION_SENDTO with a mailto: URI
            // limits the choice to email apps, and the address goes into EXTRA_EMAIL as a
            // one-element array.
            if (supportEmailAddress != null && supportEmailAddress.length() > 0) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{SkinManager.getSupportEmail(this)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback));
                startActivity(emailIntent);
            }
        } else if (v.getId() == R.id.ll_settings_passcode) {
            ALog.out();
            // With a passcode set, removing it first needs confirmation in PasscodeActivity. The
            // same request code also travels as an extra, and onActivityResult clears the stored
            // passcode on success. Without a passcode, PasscodeSetActivity opens and no result is
            // awaited.
            if (WebSession.getInstance().passcodeEnabled()) {
                Intent i = new Intent(getApplicationContext(), PasscodeActivity.class);
                i.putExtra(PasscodeActivity.EXTRA_REQUEST_CODE_SENT, PasscodeActivity.REQUEST_CODE_DISABLE);
                startActivityForResult(i, PasscodeActivity.REQUEST_CODE_DISABLE);
            } else {
                Intent i = new Intent(getApplicationContext(), PasscodeSetActivity.class);
                startActivity(i);
            }
        } else if (v.getId() == R.id.ll_settings_tell_friends) {
            ALog.out();
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            String username = WebSession.getInstance().getEmailAddress();
            // The HTML body takes five %s arguments in this order: the user's email, the product
            // name twice, the product website and the product name. Html.fromHtml turns the filled
            // page into styled text for EXTRA_TEXT.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.has_recommended), username, SkinManager.getProductName(this)));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">" +
                    " <html>" +
                    " <head>" +
                    " <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                    " <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">" +
                    " <title></title> " +
                    " </head>" +
                    " <body>" +
                    " <table cellspacing=\"0\" cellpadding=\"0\">" +
                    " <tbody>" +
                    " <tr>" +
                    " <td valign=\"middle\" class=\"td1\">" +
                    " <p class=\"p1\"><br></p>" +
                    " </td>" +
                    " <td valign=\"middle\" class=\"td2\">" +
                    " <p class=\"p2\">Hi there!<br>" +
                    " <br> %s has recommended %s! %s automatically backs up all of your documents, photos, music, videos and memories and you can easily restore these files if your computer crashes or if you accidentally delete a file." +
                    "<br> <br> <a href=\"%s\"><span class=\"s1\">Get Started Here</span></a>" +
                    "<br>" +
                    " <br> Enjoy!<br> The %s Team</p>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody>" +
                    " </table>" +
                    " </body>" +
                    " </html>", username, SkinManager.getProductName(this), SkinManager.getProductName(this), SkinManager.getProductWebsite(this), SkinManager.getProductName(this))));
            startActivity(emailIntent);
        } else if (v.getId() == R.id.ll_settings_support_site) {
            String website = SkinManager.getSupportWebsite(this);
            if (website != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(website));
                startActivity(i);
            }
        } else if (v.getId() == R.id.ll_settings_updates) {
            // onCreate hides this row under the reseller skin, and the check is made again here.
            // The reply arrives in gotVersion.
            if (!SkinManager.enableResellerSkin(this)) {
                getApiClient().getApplicationVersion();
            }
        } else if (v.getId() == R.id.ll_settings_rate) {
            rateApp();
        } else if (v.getId() == R.id.ll_settings_upgrade) {
            // Uses the same priority as populateMyAccountButton. An expired licence or a limited
            // one opens the upgrade endpoint, and an unlimited device licence opens the account
            // endpoint. The session builds the full URL from the endpoint name.
            String endpoint;
            if (WebSession.getInstance().isLicenceExpired()) {
                endpoint = "android-upgrade";
            } else if (mDeviceLicence != null && mDeviceLicence.isUnlimited()) {
                endpoint = "account";
            } else {
                endpoint = "android-upgrade";
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl(endpoint)));
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Passcode confirmed for removal: clear the stored passcode
        if (requestCode == PasscodeActivity.REQUEST_CODE_DISABLE && resultCode == PasscodeActivity.RESPONSE_CODE_SUCCESS) {
            WebSession.getInstance().storePassCode(null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning camera-roll backup off also disables the Wi-Fi-only box, as in onCreate. The
        // Wi-Fi setting's stored value is left as it is.
        if (buttonView.getId() == R.id.cb_camera_sync) {
            WebSession.getInstance().setShouldBackupCameraRoll(isChecked, true);
            cbWifiOnly.setEnabled(isChecked);
        } else if (buttonView.getId() == R.id.cb_wifi_sync) {
            WebSession.getInstance().setWifiSyncOnly(isChecked);
        }
    }

    @Override
    public void gotVersion(String version, String downloadUrl) {
        // Without a stored local version nothing happens and no message appears. When
        // versionIsGreaterThanReceiver returns true, the session is asked to show an update dialog
        // with the download URL; otherwise the user is told the app is up to date. If either
        // version string fails to parse, the user is told to try again later.
        if (WebSession.getInstance().getVersion() != null) {
            Version localVersion = Version.versionFromString(WebSession.getInstance().getVersion());
            Version remoteVersion = Version.versionFromString(version);
            if (localVersion != null && remoteVersion != null) {
                if (localVersion.versionIsGreaterThanReceiver(remoteVersion)) {
                    ALog.outAll("Update required");
                    WebSession.getInstance().requestUpdateDialog(BusEvent.BusEventType.Update, downloadUrl);
                } else {
                    Toast.makeText(this, R.string.app_is_up_to_date, Toast.LENGTH_SHORT).show();
                    ALog.outAll(getString(R.string.app_is_up_to_date));
                }
            } else {
                ALog.outAll("Couldn't parse version");
                Toast.makeText(this, R.string.unable_to_check_for_updates_at_this_time_please_try_again_later, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void gotSharedToList(boolean hasError, List<ShareObject> shares) {
        //Don't care


    }

    @Override
    public void removedShare(boolean hasError, ShareObject deleted) {
        //Don't care
    }

    @Override
    public void gotMembersList(boolean hasError, List<ShareMemberObject> members) {
        //Don't care
    }

    private void rateApp() {
        if (WebServiceClient.isKindleDevice()) {
            Uri uri = Uri.parse("amzn://apps/android?p=" + getApplicationContext().getPackageName());
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(rateAppIntent);
        } else {
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            ALog.out();
            if (getPackageManager().queryIntentActivities(rateAppIntent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(rateAppIntent);
            }
        }
    }

}
