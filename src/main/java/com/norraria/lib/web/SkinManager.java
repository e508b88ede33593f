/*
 * Keeps reseller branding values in the private "globalPrefs" SharedPreferences and reads them
 * back, falling back to bundled string and drawable resources. populateFromSkin copies a server
 * skin response into the preferences, and the getters read it back, most of them gated on the
 * dynamic_partner_id boolean resource checked by enableResellerSkin. Logo and icon images come
 * from files under the FileProxy storage root: a current path first, then an older path, then a
 * bundled drawable. The preferences file is the only shared state, so getters return resource
 * defaults until populateFromSkin or a setter has committed a value.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.norraria.lib.R;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.web.webmodel.responses.flow.ResellerSkinFlowResponse;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SkinManager {


    /**
     * Preference keys in the "globalPrefs" file; each holds a String except PRODUCT_THEME, which
     * holds the parsed int colour.
     */
    private static final String PRODUCT_NAME = "reseller.PRODUCT_NAME";
    private static final String PRODUCT_THEME = "reseller.PRODUCT_THEME";
    private static final String PRODUCT_EMAIL = "reseller.PRODUCT_EMAIL";
    private static final String PRODUCT_SUPPORT_SITE = "reseller.PRODUCT_SUPPORT_SITE";
    private static final String PRODUCT_WEBSITE = "reseller.PRODUCT_WEBSITE";
    private static final String PRODUCT_DOMAIN = "reseller.PRODUCT_DOMAIN";
    private static final String PARTNER_ID = "reseller.PARTNER_ID";
    private static final String VENDOR_PARTNER_ID = "reseller.VENDOR_PARTNER_ID";
    private static final String PARTNER_TYPE = "reseller.PARTNER_TYPE";
    private static final String LOGO_URL = "reseller.LOGO_URL";
    private static final String ICON_URL = "reseller.ICON_URL";

    /**
     * Reads the flag from resources, so it is fixed for the build; a null context yields false,
     * which makes the gated getters take their non-reseller branch.
     */
    public static boolean enableResellerSkin(Context context) {
        if(context != null) {
           return  context.getResources().getBoolean(R.bool.dynamic_partner_id);
        }
        return false;
    }

    /**
     * commit writes synchronously, so getVendorPartnerID sees the value as soon as this returns;
     * that getter is not gated on the reseller flag.
     */
    public static void setVendorPartnerID(String partnerID,Context context) {
       ALog.out("store partnerID",partnerID);
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(VENDOR_PARTNER_ID, partnerID);
        e.commit();
    }
    
    /**
     * The stored value only reaches callers through getPartnerID while the reseller flag is on;
     * with the flag off the partner_id resource is returned instead.
     */
    public static void setPartnerID(String partnerID,Context context){
    	 SharedPreferences.Editor e = getPrefs(context).edit();
         e.putString(PARTNER_ID, partnerID);
         e.commit();
    }
    
    /**
     * Only non-null fields are written, so a field the response leaves out keeps its earlier
     * stored value. Partner type is stored whatever the reseller flag says; name, domain, email,
     * image URLs and colour are stored only when it is on. All edits go out in the single commit
     * at the end.
     */
    public static void populateFromSkin(ResellerSkinFlowResponse skin, Context context) {

        SharedPreferences.Editor editor = getPrefs(context).edit();


        if (skin.getPartner_type() != null) {
            editor.putString(PARTNER_TYPE, skin.getPartner_type());
        }

        if (enableResellerSkin(context)) {
            if (skin.getBrand_name() != null) {
                editor.putString(PRODUCT_NAME, skin.getBrand_name());
            }

            if (skin.getDomain() != null) {
                editor.putString(PRODUCT_DOMAIN, skin.getDomain());
            }

            if (skin.getSupport_email() != null) {
                editor.putString(PRODUCT_EMAIL, skin.getSupport_email());
            }

            if (skin.getApp() != null && skin.getApp().getAndroid() != null) {
                ResellerSkinFlowResponse.AppSkin.AndroidSkin androidSkin = skin.getApp().getAndroid();

                if (androidSkin.getIcon_url() != null) {
                    editor.putString(ICON_URL, androidSkin.getIcon_url());
                }

                if (androidSkin.getLogo_url() != null) {
                    editor.putString(LOGO_URL, androidSkin.getLogo_url());
                }

                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000"
                // gives 0xFFFF0000; an unparseable string throws IllegalArgumentException, which
                // is ignored, so the earlier theme colour stays.
                if (androidSkin.getBg_color() != null) {
                    try {
                        int c = Color.parseColor(androidSkin.getBg_color());
                        editor.putInt(PRODUCT_THEME, c);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        editor.commit();
    }

    /**
     * With the flag on, a stored name wins and the resource is the default; with the flag off any
     * stored name is ignored.
     */
    public static String getProductName(Context context) {
        return enableResellerSkin(context) ? getPrefs(context).getString(PRODUCT_NAME, context.getString(R.string.product_name)) : context.getString(R.string.product_name);
    }

    public static String getPartnerID(Context context) {
        return enableResellerSkin(context) ? getPrefs(context).getString(PARTNER_ID, context.getString(R.string.partner_id)) : context.getString(R.string.partner_id);
    }

    /**
     * Has no resource fallback: null until setVendorPartnerID has run.
     */
    public static String getVendorPartnerID(Context context){
    	return getPrefs(context).getString(VENDOR_PARTNER_ID, null);
    }
    
    public static String getProductDomain(Context context) {
        return enableResellerSkin(context) ? getPrefs(context).getString(PRODUCT_DOMAIN, context.getString(R.string.product_domain)) : context.getString(R.string.product_domain);
    }

    /**
     * A stored website is used only with the flag on; otherwise, and when none is stored, the
     * product_webpage format string is filled with getProductDomain, which may itself be a stored
     * reseller domain.
     */
    public static String getProductWebsite(Context context) {
        if (enableResellerSkin(context)) {
            String website = getPrefs(context).getString(PRODUCT_WEBSITE, null);
            if (website != null) {
                return website;
            } else {
                return String.format(context.getString(R.string.product_webpage), getProductDomain(context));
            }
        } else {
            return String.format(context.getString(R.string.product_webpage), getProductDomain(context));
        }
    }

    /**
     * Null when the flag is off or no logo URL has been stored.
     */
    public static String getLogoUrl(Context context) {
        return enableResellerSkin(context) ? getPrefs(context).getString(LOGO_URL, null) : null;
    }

    public static String getPartnerType(Context context) {
        return getPrefs(context).getString(PARTNER_TYPE, null);
    }

    public static String getIconUrl(Context context) {
        return enableResellerSkin(context) ? getPrefs(context).getString(ICON_URL, null) : null;
    }

    /**
     * "logo.png" is appended straight to the root path with no separator, so a root of /a/b gives
     * /a/blogo.png, while getOldLogoPath gives /a/b/logo.png; the icon paths follow the same
     * pattern.
     */
    public static String getLogoPath(Context context) {
        return FileProxy.getStorageRoot().getAbsolutePath() + "logo.png";
    }

    public static String getIconPath(Context context) {
        return FileProxy.getStorageRoot().getAbsolutePath() + "icon.png";
    }

    public static String getOldLogoPath(Context context) {
        return FileProxy.getStorageRoot().getAbsolutePath() + "/logo.png";
    }

    public static String getOldIconPath(Context context) {
        return FileProxy.getStorageRoot().getAbsolutePath() + "/icon.png";
    }

    /**
     * A stored email wins regardless of the flag. If none is stored, the result is null with the
     * flag on, and otherwise the product_support_email format string filled with the product
     * domain.
     */
    public static String getSupportEmail(Context context) {
        String email = getPrefs(context).getString(PRODUCT_EMAIL, null);
        if (email == null) {
        	if(enableResellerSkin(context)) { //Dynamic Partner Id
        		email = null;
        		
        	}else{
                email = String.format(context.getString(R.string.product_support_email), getProductDomain(context));
        	}
        }

        return email;
    }

    /**
     * Color.GRAY until populateFromSkin stores a colour that parses.
     */
    public static int getBrandColor(Context context) {
        return getPrefs(context).getInt(PRODUCT_THEME, Color.GRAY);
    }

    /**
     * Opening the stream only confirms the file exists: a missing file throws
     * FileNotFoundException and the method returns null. The drawable is then built from the path,
     * and its target density is set to the screen dpi so it is scaled for the display. The stream
     * is closed in finally and close errors are ignored.
     */
    private static BitmapDrawable densityScaledDrawable(String path, DisplayMetrics
            dm) {
        //grab the original image
        FileInputStream fis = null;
        BitmapDrawable result = null;

        try {
            ALog.out();
            fis = new FileInputStream(path);

            //scale the image to the device's density
            result = new BitmapDrawable(null, path);
            result.setTargetDensity(dm.densityDpi);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Lookup order is current path, then old path, then the bundled plain_logo, so the result is
     * never null.
     */
    public static Drawable getBrandLogo(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BitmapDrawable d = densityScaledDrawable
                (getLogoPath(context), dm);

        //backwards compatibility
        if (d == null) {
            d = densityScaledDrawable(getOldLogoPath(context), dm);

            if (d == null) {
                return context.getResources().getDrawable(R.drawable.plain_logo);
            }
        }

        return d;
    }

    /**
     * Unlike the logo, only the current icon path is tried; createFromPath returns null for a
     * missing or undecodable file, which falls through to the launcher icon.
     */
    public static Drawable getBrandIcon(Context context) {
        Drawable d = Drawable.createFromPath(getIconPath(context));

        if (d == null) {
            d = context.getResources().getDrawable(R.drawable.ic_launcher);
        }

        return d;
    }

    /**
     * True if the icon exists at either the current or the old path; isLogoDownloaded does the
     * same for the logo.
     */
    public static boolean isIconDownloaded(Context context) {
        File f = new File(getIconPath(context));

        if (f.exists()) {
            return true;
        } else {
            f = new File(getOldIconPath(context));
            return f.exists();
        }
    }

    public static boolean isLogoDownloaded(Context context) {
        File f = new File(getLogoPath(context));

        if (f.exists()) {
            return true;
        } else {
            f = new File(getOldLogoPath(context));
            return f.exists();
        }
    }

    /**
     * Case-sensitive match against "cobranded"; a never-stored partner type gives false.
     */
    public static boolean isCoBranded(Context context) {
        return getPartnerType(context) != null ? getPartnerType(context).equals("cobranded") : false;
    }


    /**
     * Every accessor goes through here, so all values share one private preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
    }

	/**
	 * Same fallback rules as getSupportEmail: stored value first, null with the flag on, otherwise
	 * the product_support_webpage format filled with the domain.
	 */
	public static String getSupportWebsite(Context context) {
        String website = getPrefs(context).getString(PRODUCT_SUPPORT_SITE, null);
        if (website == null) {
        	if(enableResellerSkin(context)){ //Dynamic Partner Id 
        		website =  null;
        	}else{
        		website =  String.format(context.getString(R.string.product_support_webpage), getProductDomain(context));
        	}
        }
		return website;
	}
}
