package com.draderen.loopy;

/**
 * Settings the app passes to the Lottusse content library at start.
 */
public class Common {

    /** Names the bundle's environment: its content lives under assets/lottusse/production/. */
    public static final String LOTTUSSE_ENVIRONMENT = "production";
    /** false: a missing or broken bundle content is logged rather than thrown. */
    public static final boolean LOTTUSSE_ASSERT_MODE = false;
    /** true: the site matching the device language is selected, else the first site. */
    public static final boolean LOTTUSSE_AUTOSELECT_SITE = true;
}
