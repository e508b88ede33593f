/*
 * Opens, exports and shares downloaded resources through Android intents. openResource hands a
 * local file straight to the viewer the system resolves. exportResource builds the same
 * ACTION_VIEW intent and passes it to findViewers, which adds a save-to-SD-card entry and shows
 * every matching activity in a list dialog through loadIntentList. shareResource starts
 * ShareDetailActivity with the resource ID. findSharers instead puts a product-link entry, built
 * by constructSharingURL from the WebSession user, ahead of the apps that accept a share intent.
 * In each list the custom entry, when present, sits at index 0 and launches its own intent rather
 * than the queried one.
 */
package com.norraria.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norraria.lib.activity.SaveToSDActivity;
import com.norraria.lib.activity.ShareDetailActivity;
import com.norraria.lib.activity.UploadActivity;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceUtils
{
	/**
	 * Does nothing when the extension is null or the local file is absent. Movies and music get
	 * wildcard types so any player can claim them; other files are typed from their extension.
	 */
	public static void openResource(ResourceObject resource, Activity context)
	{
        String extension = resource.extension();
        if(extension  != null)
        {
            File f = new File(resource.localPath());
		   if(f.exists())
        {
            Uri path;
            Intent i;
            String mimeType;
           if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie)
           mimeType = "video/*";
           else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
           mimeType = "audio/*";
           else
           {
               ALog.out(resource.extension());
               // "jpg" in any letter case is rewritten to "jpeg" before the lookup, and other
               // extensions are passed as they are. An extension MimeTypeMap does not know leaves
               // mimeType null.
               if(extension.equalsIgnoreCase("jpg"))
                   extension="jpeg";
               MimeTypeMap mime = MimeTypeMap.getSingleton();
               mimeType = mime.getMimeTypeFromExtension(extension);
           }
            ALog.out(mimeType);
            i = new Intent(Intent.ACTION_VIEW);
            path = Uri.fromFile(new File(resource.localPath()));
            i.setDataAndType(path, mimeType);
           // resolveActivity returns null when no installed activity accepts this data and type.
           // Checking it avoids the ActivityNotFoundException that startActivity would throw, and
           // shows an error alert instead.
           if (i.resolveActivity(context.getPackageManager()) != null)
            {
                // Start an activity if it's safe
                context.startActivity(i);
            }else
            {
                ALog.out("file not supported");
                WebSession.getInstance().requestAlertDialog(context.getString(R.string.error), context.getString(R.string.file_type_not_supported));
            }
        }
        }
	}
    /**
     * Builds the same typed ACTION_VIEW intent as openResource, with the same silent return for a
     * null extension or a missing file. Instead of launching it, it offers a chooser of matching
     * apps plus a save-to-SD-card entry.
     */
    public static void exportResource(ResourceObject resource, FragmentActivity context)
    {

        String extension = resource.extension();
        if(extension  != null)
        {
            File f = new File(resource.localPath());
            if(f.exists())
            {
                Uri path;
                Intent i;
                String mimeType;
                if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie)
                    mimeType = "video/*";
                else if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
                    mimeType = "audio/*";
                else
                {
                    ALog.out(resource.extension());
                    if(extension.equalsIgnoreCase("jpg"))
                        extension="jpeg";
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    mimeType = mime.getMimeTypeFromExtension(extension);
                }
                ALog.out(mimeType);
                i = new Intent(Intent.ACTION_VIEW);
                path = Uri.fromFile(new File(resource.localPath()));
                i.setDataAndType(path, mimeType);


                findViewers(i, context);

            }
        }
    }

    /**
     * The custom entry copies the data URI and type of originalIntent into an explicit
     * SaveToSDActivity intent. It passes the external storage root under "filepath_key", and
     * loadIntentList places the entry at the top of the list.
     */
    public static void findViewers(Intent originalIntent, FragmentActivity context)
    {

        ActivityIntentWrapper aiw = new ActivityIntentWrapper();
        aiw.title = context.getResources().getString(R.string.sd_card);
        aiw.icon = context.getResources().getDrawable(R.drawable.ic_sd_card);
        Intent intent = new Intent(context, SaveToSDActivity.class);
        intent.setDataAndType(originalIntent.getData(),originalIntent.getType());
        intent.putExtra("filepath_key", Environment.getExternalStorageDirectory().getAbsolutePath());
        aiw.overrideIntent = intent;


        loadIntentList(originalIntent, context.getResources().getString(R.string.send_to),aiw,context);
    }


    /**
     * Sharing goes through the detail screen, and the resource ID is the only value handed to it.
     */
    public static void shareResource(ResourceObject resource, Activity launchContext)
    {
        shareResourceLink(resource, launchContext);
    }

    /**
     * The first entry opens the product's sharing page through ACTION_VIEW, and the remaining
     * entries are the apps that accept shareIntent. When WebSession has no user ID,
     * constructSharingURL returns null and the link entry is left out.
     */
    private static void findSharers(Intent shareIntent, String resourceID, FragmentActivity c)
    {

        ActivityIntentWrapper aiw = new ActivityIntentWrapper();
        aiw.title = SkinManager.getProductName(c);
        aiw.icon = c.getResources().getDrawable(R.drawable.ic_launcher);

        ALog.out();
        String sharingURL = constructSharingURL(resourceID, c);
        ALog.out(sharingURL);

        if(sharingURL != null)
        {

            Intent newShareIntent = new Intent(Intent.ACTION_VIEW);
            newShareIntent.setData(Uri.parse(sharingURL));
            aiw.overrideIntent = newShareIntent;

            loadIntentList(shareIntent, c.getString(R.string.share_via),aiw,c);

        }else
        {
            loadIntentList(shareIntent, c.getString(R.string.share_via),null,c);
        }
    }

    /**
     * Returns null when WebSession has no user ID. Otherwise the va key is the lowercase MD5 hex
     * of a fixed prefix, the user ID, "-" and the email address. The ui parameter is the numeric
     * user ID plus a fixed offset, so user ID "5" gives ui=38781301. A non-numeric user ID makes
     * parseInt throw NumberFormatException.
     */
    private static String constructSharingURL(String resourceID, Context c) {
        ALog.out();
        if(WebSession.getInstance().getUserID() == null)
            return null;
        ALog.out(WebSession.getInstance().getUserID());
        String folderKey = Utils.md5("a8!)_+)SA"+WebSession.getInstance().getUserID()+"-"+WebSession.getInstance().getEmailAddress());
        int ui = Integer.parseInt(WebSession.getInstance().getUserID())+38781296;
        // ep carries the path "/folder-share?" followed by the resource ID, inserted as given.
        String queryString = String.format("ui=%d&va=%s&ep=%s", ui, folderKey, "/folder-share?"+resourceID);
        ALog.out(queryString);
        String finalURL = SkinManager.getProductWebsite(c)+"/appaccess?"+queryString;
        return finalURL;

    }


    /**
     * The explicit intent carries the resource ID under "res_key", the key the detail screen reads
     * it from.
     */
    public static void shareResourceLink(ResourceObject resource, Activity launchContext)
    {
        Intent intent = new Intent(launchContext, ShareDetailActivity.class);
        intent.putExtra("res_key",resource.getResourceID());
        launchContext.startActivity(intent);
    }

    /**
     * Lists every activity that resolves originalIntent, with customItem (if not null) at index 0,
     * and shows them in a ListDialogFragment. wrapperList is final and shared with the listener,
     * so a tapped index maps to the same entry the adapter displayed.
     */
    public static void loadIntentList(final Intent originalIntent, String title, final ActivityIntentWrapper customItem,final FragmentActivity c)
    {

        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(originalIntent, 0);

        final List<ActivityIntentWrapper> wrapperList = new ArrayList<ActivityIntentWrapper>();
        if(customItem != null)
            wrapperList.add(customItem);


        for(ResolveInfo resInfo: list)
        {
            ActivityIntentWrapper item = new ActivityIntentWrapper();
            item.icon = resInfo.loadIcon(pm);
            item.title = resInfo.loadLabel(pm).toString();
            item.activityName = resInfo.activityInfo.name;
            item.packageName = resInfo.activityInfo.packageName;
            // An entry whose activity class name matches UploadActivity, compared ignoring case,
            // is dropped, so this app's own upload screen is never offered as a target.
            if(!item.activityName.equalsIgnoreCase(UploadActivity.class.getName()))
                wrapperList.add(item);
        }

        PackageListAdapter listAdapter = new PackageListAdapter(c, R.layout.dialog_list_row, R.id.tv_dialog_list_row, wrapperList);
        ListDialogFragment.show(c,title,null,null,listAdapter,new ListDialogFragment.ListDialogListener()
        {

            @Override
            public void itemSelected(int index) {
                ActivityIntentWrapper ai = wrapperList.get(index);
                if(ai.overrideIntent != null)
                    c.startActivity(ai.overrideIntent);
                else
                {
                    // setClassName makes the intent explicit for the chosen package and activity.
                    // It changes the caller's originalIntent object itself rather than a copy.
                    originalIntent.setClassName(ai.packageName, ai.activityName);
                    c.startActivity(originalIntent);
                }

            }

            // Cancelling the dialog launches nothing.
            @Override
            public void dialogCancelled() {

            }
        });

        ALog.out(list.toString());
    }



    /**
     * Binds each ActivityIntentWrapper to a dialog_list_row, showing its title text and icon
     * drawable.
     */
    public static class PackageListAdapter extends ArrayAdapter<ActivityIntentWrapper>
    {
        private Context mContext;
        public PackageListAdapter(Context context, int resource, int textViewResourceId, List<ActivityIntentWrapper> objects)
        {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * Reuses convertView when the list recycles a row and inflates a new row only when it is
         * null. Title and icon are set on every call, so a recycled row never keeps its old entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dialog_list_row, null);
            }

            TextView title = (TextView) v.findViewById(R.id.tv_dialog_list_row);
            ImageView icon = (ImageView) v.findViewById(R.id.iv_dialog_list_row);

            ActivityIntentWrapper ai = getItem(position);
            title.setText(ai.title);
            icon.setImageDrawable(ai.icon);

            return v;
        }


    }
}
