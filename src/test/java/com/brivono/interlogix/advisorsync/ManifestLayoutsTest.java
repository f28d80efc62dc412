/*
 * Reads the activities the manifest declares from the package manager and checks that each is an
 * Activity, then reads that activity's Java source from src/main/java, resolved against the
 * working directory. In that source it finds the R.layout names and inflates them, and checks that
 * every findViewById(R.id.x) lookup finds its view in at least one of them. Misses are gathered
 * over all activities and reported in one failure at the end.
 */
package com.brivono.interlogix.advisorsync;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every activity the manifest declares exists, and the layouts its code names inflate from the
 * app's resources and hold each view that its code looks up by id.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestLayoutsTest {

    private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
    /**
     * Also matches calls on a view, such as root.findViewById(R.id.x), since it matches the call
     * inside the line; an id passed through a variable is not seen.
     */
    private static final Pattern LOOKUP = Pattern.compile("findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

    @Test
    public void declaredActivitiesInflateTheViewsTheyLookUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count, so a short or empty activity list fails instead of passing with
        // nothing checked.
        assertTrue(activities.length > 80);
        // The theme wrapper lets layouts that use theme attributes resolve them while inflating.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, android.R.style.Theme_DeviceDefault));
        List<String> missing = new ArrayList<>();
        // Keyed by layout resource id, so a layout named by several activities is inflated once
        // and its view tree is reused; it is only searched, never changed.
        Map<Integer, View> inflated = new HashMap<>();
        for (ActivityInfo info : activities) {
            assertTrue(info.name, Activity.class.isAssignableFrom(Class.forName(info.name)));
            String source = new String(Files.readAllBytes(Paths.get("src/main/java",
                    info.name.replace('.', '/') + ".java")), StandardCharsets.UTF_8);
            List<View> layouts = new ArrayList<>();
            for (Matcher m = LAYOUT.matcher(source); m.find(); ) {
                // Returns 0 when the app has no layout of that name.
                int id = app.getResources().getIdentifier(m.group(1), "layout", app.getPackageName());
                if (id != 0) { // android's own layouts are named through android.R
                    if (!inflated.containsKey(id)) {
                        inflated.put(id, inflater.inflate(id, null));
                    }
                    layouts.add(inflated.get(id));
                }
            }
            for (Matcher m = LOOKUP.matcher(source); m.find(); ) {
                int id = app.getResources().getIdentifier(m.group(1), "id", app.getPackageName());
                boolean found = false;
                for (View layout : layouts) {
                    // Any one layout holding the id is enough: with R.layout.a and R.layout.b
                    // named and R.id.x only in b, found ends true. With no layouts found, every
                    // lookup counts as missing.
                    found |= layout.findViewById(id) != null;
                }
                if (!found) {
                    missing.add(info.name + ": R.id." + m.group(1));
                }
            }
        }
        assertTrue("views looked up but missing: " + missing, missing.isEmpty());
    }
}
