/*
 * Builds a settings popup window over an activity. show inflates the layout, tints it from the
 * vibrant colour of a wallpaper image, fills a site spinner from the site table plus an added Add
 * Site row, and wires site renaming, logout and a link to SettingsActivity. Most state lives in
 * AppGlobals: the current site and site name are read and written through AppGlobals.settings, and
 * the connectivity icon follows the Wi-Fi and mobile-data flags. Logout clears global state,
 * deletes the panel's SMS, restarts the keyfob splash screen and exits the process; in connection
 * mode 1 this happens only after the panel confirms the logout.
 */
package com.brivono.interlogix.advisorsync.Menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SiteSpinnerAdapter;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.R;
import com.brivono.interlogix.advisorsync.RemoteAppActivities.RemoteHomeMixed;
import com.brivono.interlogix.advisorsync.SmsActivities.ReceiveSms;
import com.brivono.interlogix.advisorsync.logging.DebugLog;
import com.brivono.interlogix.advisorsync.model.EventDetails;
import com.brivono.interlogix.advisorsync.sitedb.AdvisorDatabase;
import com.brivono.interlogix.advisorsync.sitedb.SiteDetailsDao;
import com.brivono.interlogix.advisorsync.xml.PanelXmlClient;

import java.util.List;

/**
 * Settings popup built on the given Context, which is used to inflate views and start activities.
 * All views and data are loaded in show.
 */
public class SettingsPopup {

    Context context;
    LayoutInflater inflater;

    View rootView;
    ImageView connectivityImage;
    LinearLayout settingsLayout, connectivityLayout, logoutLayout;

    Spinner siteSpinner;
    EditText siteNameInput;
    AdvisorDatabase dataManager;
    SiteDetailsDao siteRepository;
    /**
     * Shared PanelXmlClient instance, used only to build the logout request in connection mode 1.
     */
    PanelXmlClient settingsStore = PanelXmlClient.getInstance();
    /**
     * Rows from the site table with one Add Site row appended in show; it backs the spinner
     * adapter.
     */
    List<EventDetails>     siteList;
    ImageButton        lightImageButton;

    /**
     * The context must be an Activity, because show casts it to anchor the popup; a failed cast is
     * caught and printed inside show.
     */
    public SettingsPopup(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns the index of the first site whose summary equals siteName, ignoring case. A null or
     * empty list, a null siteName or no match gives 0, so the spinner falls back to the first row.
     * For example, summaries [Home, Office] with "office" give 1, and "Shop" gives 0.
     */
    private int findSiteIndex(List<EventDetails> sites, String siteName) {

        if(sites != null) {

            if(sites.size() > 0) {

                for(int i=0; i<sites.size(); i++) {

                    if(sites.get(i).getSummary().equalsIgnoreCase(siteName)) {

                        return i;

                    }

                }

            }

        }

        return 0;

    }

    /**
     * Decodes the resource and sets rootView's background from the callback. rootView must already
     * be inflated, so this is called only after inflation in show.
     */
    private void applyPaletteBackground(int resourceId) {

        // Transform resource into bitmap

        Bitmap wallpaperImage = BitmapFactory.decodeResource(context.getResources(), resourceId);

        // Parse Palette

        android.support.v7.graphics.Palette.from(wallpaperImage).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {

            @Override

            public void onGenerated(android.support.v7.graphics.Palette palette) {

                // Palette runs asynchronously and calls back later, after show has assigned
                // rootView. Only the vibrant swatch is applied; when the image has none, the
                // background stays as inflated.
                android.support.v7.graphics.Palette.Swatch panelColor = palette.getVibrantSwatch();

                if(panelColor != null) {
                    rootView.setBackgroundColor(panelColor.getRgb());
                }

                android.support.v7.graphics.Palette.Swatch textColor = palette.getDarkVibrantSwatch();

                if(textColor != null) {

                }

            }

        });

    }

    public void show()
    {

        try {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.commonsettings_screen_popup,
                    null);

            // Full screen width and 75% of screen height. The true flag makes the popup focusable,
            // so the site name field can receive keys.
            final PopupWindow popupWindow = new PopupWindow(rootView,  Resources.getSystem().getDisplayMetrics().widthPixels,Resources.getSystem().getDisplayMetrics().heightPixels *75 / 100,
                    true);

            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);

            // Making the background transparent
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // If an ACTION_OUTSIDE event reaches the interceptor, the popup is dismissed and the
            // event is consumed; any other event returns false so the popup's views handle it.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean flag = false;
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        flag = true;
                    }

                    return flag;
                }
            });

            // The cast to Activity supplies the decor view that anchors the popup at the bottom of
            // the screen. The popup is shown before the views below are wired, so a later failure
            // can leave it on screen partly set up.
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, rootView.getTop() - 30, rootView.getBottom());
            popupWindow.showAsDropDown(rootView);

            /**
             * View Casting
             */

            this.settingsLayout = (LinearLayout) rootView.findViewById(R.id.Settings_layout);
            this.connectivityLayout = (LinearLayout) rootView.findViewById(R.id.Connectivity_layout);
            this.logoutLayout = (LinearLayout) rootView.findViewById(R.id.logout_layout);
            this.connectivityImage = (ImageView) rootView.findViewById(R.id.Connectivity_image);
            this.siteSpinner = (Spinner) rootView.findViewById(R.id.multisite);
            this.siteNameInput = (EditText) rootView.findViewById(R.id.sitename);
            ((ImageView) rootView.findViewById(R.id.editbutton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The edit icon only enables the field; the new name is saved by the Enter
                    // handler below.
                    siteNameInput.setEnabled(true);


                }
            });
            // Must run after rootView is inflated, because the palette callback writes to it.
            applyPaletteBackground(AppGlobals.backgroundResource);

            lightImageButton = (ImageButton) rootView.findViewById(R.id.Light_Image_Button);
            dataManager = AdvisorDatabase.getInstance(AdvisorApp.getContext());
            siteRepository = dataManager.getSiteDetailsTable();
            siteList = siteRepository.findAll();

            // Appending changes the list returned by findAll, so that list must be modifiable; Add
            // Site always ends up as the last spinner row.
            EventDetails addSiteItem = new EventDetails();
            addSiteItem.setEventGroupName("Add Site");
            siteList.add(addSiteItem);

            SiteSpinnerAdapter siteAdapter = new SiteSpinnerAdapter(context, siteSpinner, siteList);
            siteSpinner.setAdapter(siteAdapter);
            // Selects the row whose summary matches the stored current site, or row 0 when none
            // does.
            int index = findSiteIndex(siteList, AppGlobals.settings.getCurrentSite());
            siteSpinner.setSelection(index);

            String s = AppGlobals.settings.getSiteName();

            // A null or empty stored site name shows an empty field.
            if (s != null && s.length()>0) {
                siteNameInput.setText(AppGlobals.settings.getSiteName());
            } else {
                siteNameInput.setText("");
            }

            siteNameInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:

                            switch (keyCode) {

                                // On Enter key-down the field's text is written to
                                // AppGlobals.settings. The listener returns false, so the EditText
                                // still handles the key itself.
                                case KeyEvent.KEYCODE_ENTER: {

                                    String siteName = siteNameInput.getText().toString();
                                    AppGlobals.settings.setSiteName(siteNameInput.getText().toString());
                                    break;

                                }

                            }

                            break;

                        case KeyEvent.ACTION_UP:

                            break;

                    }

                    return false;

                }

            });

            logoutLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Confirmation dialog. The yes handler clears global state through
                    // RemoteHomeMixed and resets popupDismissCount before it branches on the
                    // connection mode.
                    new AlertDialog.Builder(inflater.getContext())
                            .setTitle("AdvisorSync")
                            .setMessage("Are you sure you  want to exit the application?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {

                                    DebugLog.logInfo("exit", "exit" + AppGlobals.connectionMode);

                                    new RemoteHomeMixed().clearGlobalState();
                                    AppGlobals.popupDismissCount = 0;

                                    // In connection mode 1 a timestamped logout request goes to
                                    // the panel, and the app exits only when the reply equals
                                    // AppGlobals.logoutSuccessResponse exactly. Any other reply
                                    // leaves the app running, with global state already cleared.
                                    if (AppGlobals.connectionMode == 1) {

                                        String timeStamp = settingsStore.currentTimestamp();

                                        if (settingsStore.buildLogoutRequest(timeStamp).compareTo(AppGlobals.logoutSuccessResponse) == 0) {

                                            try{
                                                // These catches let logout go on when ReceiveSms
                                                // fails to load or initialise.
                                                ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
                                            }catch(ExceptionInInitializerError eii){
                                                eii.printStackTrace();
                                            }catch (NoClassDefFoundError ncdfe){
                                                ncdfe.printStackTrace();
                                            }
                                            /*
                                             * Enters here if logout request is successfully sent and
                                             * only exits the application if the response is succesfull.
                                             */

                                            Intent intent = new Intent(context, SplashScreen_Keyfob.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("EXIT", true);
                                            context.startActivity(intent);
                                            // System.exit straight after startActivity ends the
                                            // process, so the splash starts in a fresh process.
                                            System.exit(0);


                                        }
                                    } else {
                                        // Every other connection mode exits without contacting the
                                        // panel.
                                        try{
                                            ReceiveSms.deleteInboxSmsFrom(AppGlobals.appContext, "", AppGlobals.panelPhoneNumber);
                                        }catch(ExceptionInInitializerError eii){
                                            eii.printStackTrace();
                                        }catch (NoClassDefFoundError ncdfe){
                                            ncdfe.printStackTrace();
                                        }

                                        Intent intent = new Intent(context, SplashScreen_Keyfob.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        context.startActivity(intent);
                                        System.exit(0);
                                    }

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    // Do nothing.
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                }
            });



            settingsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The popup is dismissed before SettingsActivity starts, so it does not stay
                    // over the new screen.
                    popupWindow.dismiss();

                    Intent intent = new Intent(context, SettingsActivity.class);
                    context.startActivity(intent);

                }
            });

            // Icon priority: active Wi-Fi, then Wi-Fi enabled (both use the Wi-Fi image), then
            // mobile data. With none of these set, the Bluetooth image is shown.
            if (AppGlobals.wifiActive) {
                connectivityImage.setImageResource(R.drawable.wif);

            } else if (AppGlobals.wifiEnabled) {
                connectivityImage.setImageResource(R.drawable.wif);

            } else if (AppGlobals.mobileDataActive) {
                connectivityImage.setImageResource(R.drawable.data_network);

            } else {
                connectivityImage.setImageResource(R.drawable.bluetooth_on);

            }
        }
        catch (Exception ex)
        {
            // Any failure while building the popup, such as a non-Activity context or a null
            // AppGlobals.settings, is printed here, and the popup keeps whatever was wired before
            // the failure.
            ex.printStackTrace();
        }

    }

}
