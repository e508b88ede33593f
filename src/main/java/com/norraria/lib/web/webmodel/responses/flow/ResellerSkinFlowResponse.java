/*
 * Holds reseller branding data: brand name, support email, domain, partner type and a nested app
 * skin, whose Android part carries logo and icon URLs and three color strings. Every value is read
 * and written through plain getters and setters, with no checks, defaults or conversion. Field
 * names keep their underscores, so renaming a field changes which key any name-based mapping fills
 * it from.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class ResellerSkinFlowResponse extends BaseResponseModel {
    private String brand_name;
    private String support_email;
    private String domain;
    private AppSkin app;
    private String partner_type;

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getSupport_email() {
        return support_email;
    }

    public void setSupport_email(String support_email) {
        this.support_email = support_email;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public AppSkin getApp() {
        return app;
    }

    public void setApp(AppSkin app) {
        this.app = app;
    }

    public String getPartner_type() {
        return partner_type;
    }

    public void setPartner_type(String partner_type) {
        this.partner_type = partner_type;
    }

    /**
     * Non-static inner class, so each instance holds a reference to an enclosing
     * ResellerSkinFlowResponse, and code outside must create it as outer.new AppSkin().
     */
    public class AppSkin extends BaseResponseModel {
        /**
         * Stays null until set, so callers reading getAndroid() must handle a missing Android
         * skin.
         */
        private AndroidSkin android;

        public AndroidSkin getAndroid() {
            return android;
        }

        public void setAndroid(AndroidSkin android) {
            this.android = android;
        }

        /**
         * Also non-static, so an AndroidSkin needs an AppSkin instance to be created.
         */
        public class AndroidSkin extends BaseResponseModel {
            private String logo_url;
            private String icon_url;
            /**
             * Colors are kept as raw strings; nothing here parses or validates them, so callers
             * must convert them and handle null or malformed values.
             */
            private String bg_color;
            private String focus_color;
            private String selected_color;

            public String getBg_color() {
                return bg_color;
            }

            public void setBg_color(String bg_color) {
                this.bg_color = bg_color;
            }

            public String getFocus_color() {
                return focus_color;
            }

            public void setFocus_color(String focus_color) {
                this.focus_color = focus_color;
            }

            public String getSelected_color() {
                return selected_color;
            }

            public void setSelected_color(String selected_color) {
                this.selected_color = selected_color;
            }

            public String getIcon_url() {
                return icon_url;
            }

            public void setIcon_url(String icon_url) {
                this.icon_url = icon_url;
            }

            public String getLogo_url() {
                return logo_url;
            }

            public void setLogo_url(String logo_url) {
                this.logo_url = logo_url;
            }
        }
    }
}
