/*
 * Lets the user pick a folder and saves the content behind the launching intent's data URI into
 * it. currentPath starts from the intent extra and then follows the browser: onFileSelected pushes
 * a fragment for the chosen folder, and onRootPathChanged reports folder changes. Choosing Save
 * copies the stream into currentPath under the URI's last segment. The activity then finishes
 * whether or not the copy succeeded.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.SDBrowserFragment;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SaveToSDActivity extends BaseFragmentActivity implements SDBrowserFragment.OnFileSelectedListener{

    public static final String EXTRA_KEY_FILE_PATH = "filepath_key";
    
    private static final int MENU_ITEM_EXPORT = 0;
    
    private String currentPath;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ALog.out();
        setContentView(R.layout.layout_sd_browse);
        
        
        this.setSupportProgressBarIndeterminateVisibility(false);
        
        if(currentPath == null) {
            currentPath = getIntent().getStringExtra(EXTRA_KEY_FILE_PATH);
        }
        
        if(savedInstanceState == null)
        {
            ALog.out("saved=null");
            // A null starting path leaves the list container empty.
            if(currentPath != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                
                SDBrowserFragment fragment = SDBrowserFragment.newInstance(currentPath, true);
                ft.add(R.id.sd_list_container, fragment, currentPath);
                ft.commit();
            } else if(currentPath ==null) {
                ALog.out("Resource is null");
            }
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_EXPORT, Menu.NONE,  "Save")
            .setIcon(R.drawable.ic_menu_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        
        case MENU_ITEM_EXPORT:
            
            // The source stream is the intent's data URI; without one, nothing is written and the
            // activity still finishes.
            Uri streamUri = getIntent().getData();       
            if(streamUri != null){
                try{
                    File f = exportTarget(currentPath, streamUri.getLastPathSegment());
                    InputStream is = getContentResolver().openInputStream(streamUri);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f);
                        
                        // Copies in 1024-byte chunks until read stops returning a positive count.
                        byte[] buf = new byte[1024];
                        int i;
                        while ((i=is.read(buf)) > 0) {
                            fos.write(buf, 0, i);
                        }
                    } finally {
                        // The nested finally closes the input stream even when closing the output
                        // stream throws.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } finally {
                            is.close();
                        }
                    }
                    
                    Toast.makeText(getApplicationContext(), f.getName()+getString(R.string._saved_to_sd), Toast.LENGTH_SHORT).show();
                    
                } catch (FileNotFoundException e) {          
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.export_error_please_try_again, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.export_error_please_try_again, Toast.LENGTH_SHORT).show();
                }
            }
            
            this.finish();
            break;
        
        default:
            return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    /**
     * Keeps only the final name component, so a segment "../x" becomes "x" and the file lands
     * directly inside the folder. Empty names, "." and ".." are rejected because they do not name
     * a file in that folder.
     */
    private static File exportTarget(String folder, String segment) throws IOException {
        String name = new File(segment).getName();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid file name: " + segment);
        }
        return new File(folder, name);
    }

    @Override
    public void onFileSelected(File file) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        // currentPath is updated before the new fragment is shown, so a save made right after
        // navigation targets the opened folder.
        currentPath = file.getAbsolutePath();
        SDBrowserFragment fragment = SDBrowserFragment.newInstance(currentPath, true);
        
        ft.replace(R.id.sd_list_container, fragment, currentPath);
        // The back-stack entry lets Back return to the previous folder's list.
        ft.addToBackStack(null);
        ft.commit();
    };

    @Override
    public void onRootPathChanged(String rootPath) {
        currentPath = rootPath;        
    }
}
