/*
 * Assembles one JSON object that describes the app, the device and the current user, plus the
 * selected tab when one is passed. getGlobalInformation puts the AppInfo, Device and AppUser
 * sections, each built by a private nested class that reads app resources, preferences, settings
 * or the tabs database. Every builder catches its own exceptions and returns whatever it had
 * filled so far, so a failing field yields a partial section instead of stopping the whole object.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalInformation {

    /**
     * Each section is put in its own try block, so a failure while adding one still lets the
     * following sections be added; _tab may be null.
     */
    public static JSONObject getGlobalInformation(Tab _tab) {

        JSONObject globalinfo = new JSONObject();

        try {
            globalinfo.put("AppInfo", AppInfo.getAppInfo(_tab));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            globalinfo.put("Device", Device.getDevice());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            globalinfo.put("AppUser", AppUser.getAppUser());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return globalinfo;
    }


    private static class Device {

        /**
         * SystemName is always Android, and LanguageID comes from a string resource.
         */
        private static JSONObject getDevice() {

            JSONObject device = new JSONObject();

            try {
                device.put("SystemName", "Android");
                device.put("SystemVersion", Build.VERSION.RELEASE);
                device.put("UID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext()));

                device.put("LanguageID", SlitteApp.getAppContext().getString(R.string.language_id));

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return device;
        }

    }


    private static class AppUser {

        /**
         * Builds the user section from stored preferences, and FacebookUserName joins the stored
         * first and last names with one space. When getUACGroups returns null, put removes the
         * UACGroups key, so it is absent rather than empty.
         */
        private static JSONObject getAppUser() {

            JSONObject appuser = new JSONObject();

            try {
                appuser.put("FacebookID", Preferences.getPreference(SlitteApp.getAppContext(), "facebook_id", null));
                appuser.put("FacebookAccessToken", Preferences.getPreference(SlitteApp.getAppContext(), "facebook_access_token", null));
                appuser.put("FacebookUserName", Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", null) + " " + Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", null));

                appuser.put("PersonID", Preferences.getPreference(SlitteApp.getAppContext(), "user_name", null));
                appuser.put("UACGroups", UACGroup.getUACGroups());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return appuser;
        }

        private static class UACGroup {

            /**
             * Returns null, not an empty array, when there are no settings or no groups. Each
             * group becomes an object with GroupID and Name, and a group whose JSON fails is
             * skipped.
             */
            private static JSONArray getUACGroups() {
                JSONArray uacgroups = null;

                if (SlitteApp.getSettings() != null && SlitteApp.getSettings().getUACGroups() != null && SlitteApp.getSettings().getUACGroups().size() > 0) {
                    uacgroups = new JSONArray();

                    for (Settings.UACGroup group : SlitteApp.getSettings().getUACGroups()) {

                        try {
                            uacgroups.put(new JSONObject().put("GroupID", group.getGroupID()).put("Name", group.getGroupName()));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return uacgroups;
            }

        }

    }


    private static class AppInfo {

        /**
         * A failure at any put ends the section with the keys added so far. FacebookPageID is an
         * empty string when no location data is loaded.
         */
        private static JSONObject getAppInfo(Tab _tab) {

            JSONObject appinfo = new JSONObject();
            try {
                appinfo.put("ColorScheme", SlitteApp.getAppContext().getResources().getInteger(R.integer.colorsheme));
                appinfo.put("FacebookAppID", SlitteApp.getAppContext().getResources().getString(R.string.facebook_app_id));
                appinfo.put("FacebookPageID", SlitteApp.getLocationData() != null ? SlitteApp.getLocationData().getFacebookID() : "");
                // SiteID joins the two site id resources with a hyphen, so values a and b give
                // a-b.
                appinfo.put("SiteID", SlitteApp.getAppContext().getResources().getString(R.string.site_id1) + "-"
                        + SlitteApp.getAppContext().getResources().getString(R.string.site_id2));
                appinfo.put("Title", SlitteApp.getAppContext().getResources().getText(R.string.location_name));
                // Version is the numeric version code sent as a string, so 42 becomes "42".
                appinfo.put("Version", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));

                appinfo.put("SchemeColors", ColorScheme.getColorScheme());

                appinfo.put("Tapps", TappInfo.getTappInfo());

                // TappSelected is added only when a tab was passed, and it carries the same three
                // fields as each Tapps entry.
                if (_tab != null) {
                    try {                 
                        appinfo.put("TappSelected", new JSONObject().put("InternalName", _tab.getName()).put("ShowName", _tab.getText()).put("SortID", _tab.getSortId()));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return appinfo;
        }

        private static class ColorScheme {

            private static JSONObject getColorScheme() {

                JSONObject schemecolors = new JSONObject();

                try {
                    // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case
                    // hex digits, so 0xFF3366CC becomes #3366CC and 0xFF0000FF becomes #0000FF.
                    schemecolors.put("BackgroundColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.list_expend_color))));
                    schemecolors.put("ButtonDarkColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.button_dark))));
                    schemecolors.put("ButtonLightColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.button_light))));
                    schemecolors.put("IconSelectionColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.tab_icon_color_selected))));
                    schemecolors.put("SeperatorColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.list_separator))));
                    schemecolors.put("StartScreenBackgroundColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.startscreen_background))));
                    schemecolors.put("TextColorCustom", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.text_color_custom))));
                    schemecolors.put("TitleColor", String.format("#%06X", (0xFFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.text_color_title))));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return schemecolors;
            }

        }

        private static class TappInfo {

            /**
             * Returns null when the tab map is null or empty, which makes put drop the Tapps key.
             * Only displayed tabs are listed, in the map's iteration order, which HashMap does not
             * define, so the array is unsorted and SortID goes with each entry.
             */
            private static JSONArray getTappInfo() {
                JSONArray tapps = null;

                HashMap<String, Tab> tabHashMap = DBTabsManager.getInstance().getTabs();
                if (tabHashMap != null && tabHashMap.size() > 0) {
                    Collection<Tab> tabs = tabHashMap.values();
                    tapps = new JSONArray();
                    for (Tab t : tabs) {

                        if (t.isDisplayed()) {
                            try {
                                tapps.put(new JSONObject().put("InternalName", t.getName()).put("ShowName", t.getText()).put("SortID", t.getSortId()));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return tapps;
            }
        }

    }

}
