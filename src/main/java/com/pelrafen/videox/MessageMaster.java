/*
 * Loads stored messages from default shared preferences and picks at most one to show through the
 * main activity's dialog. initMessages parses each preference whose key starts with MESSAGE into a
 * Msg, then calls checkForMessage. That method tries, in order, a disable message, an update
 * message (searched once per instance), and, when the global interval has passed, the eligible
 * rate-or-lower message with the smallest r. Matching depends on the app's version code and on a
 * language reduced to ru, uk or en.
 */
package com.pelrafen.videox;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MessageMaster {
    /**
     * Dialog id passed to showDialog, incremented on each show so every message gets a fresh id.
     */
    int dn = 500;
    private SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    /**
     * Minimum seconds between rated messages, read once at construction.
     */
    private int interval = sp.getInt("MSGINT", 7200);
    public ArrayList<Msg> messages = new ArrayList<Msg>();
    public int version = getCurrentVersion();
    public String language;
    private long lastshowedtime;
    boolean isUpdateMessageSearched;

    public void initMessages() {
        messages.clear();
        Map<String, ?> values = sp.getAll();
        Set<String> keys = values.keySet();
        Iterator<String> i = keys.iterator();
        while (i.hasNext()) {
            String s = i.next();
            if (s.startsWith("MESSAGE")) {
                try {
                    // Records that fail to parse are skipped.
                    messages.add(new Msg(sp.getString(s, "")));
                } catch (Exception e) {

                }
            }
        }

        checkForMessage();

    }

    public void showMessage(Msg m) {
        if (m != null) {
            // Nothing is shown without a registered main activity; the message is stored on App
            // for the dialog to read.
            if (App.getInstance().MAIN != null) {
                App.getInstance().message = m;
                App.getInstance().MAIN.showDialog(dn++);
            }
        }
    }

    public boolean canShowMessage() {
        lastshowedtime = sp.getLong("MSGST", 0);
        // With MSGINT 7200 and MSGST t, a message is allowed once the current time passes t +
        // 7,200,000 ms; a missing MSGST of 0 allows it at once.
        return (lastshowedtime + interval * 1000 < System.currentTimeMillis());
    }

    public void checkForMessage() {
        if (messages.size() == 0) return;
        // At each type, the browser subtype is preferred over the file subtype.
        Msg m = searchMessage(Msg.T_DISABLE, Msg.ST_BROWSER);
        if (m == null) {
            m = searchMessage(Msg.T_DISABLE, Msg.ST_FILE);
        }
        if (m != null) {
            showMessage(m);
        } else {
            m = checkForUpdate();
            if (m != null) {
                showMessage(m);
            } else {
                if (canShowMessage()) {
                    m = getWithRating();
                    if (m != null) {
                        showMessage(m);
                    }
                }
            }
        }
    }

    public Msg getWithRating() {
        Msg m = null;
        int r = Integer.MAX_VALUE;
        for (int i = 0; i < messages.size(); i++) {
            Msg ml = messages.get(i);
            // Ignores subtype and uses the language stored by the last searchMessage call, which
            // checkForMessage always makes first.
            if (ml.getType() <= Msg.T_RATE && ml.getLanguage().equals(language)
                    && (ml.getMinver() == 0 || version >= ml.getMinver())
                    && (ml.getMaxver() == 0 || version <= ml.getMaxver())
                    && (ml.getShowedtime() + ml.getTimeinterval() * 1000 <= System.currentTimeMillis())
                    && (ml.isActive())) {
                // Because of <=, a tie goes to the later message in the list.
                if (ml.getR() <= r) {
                    r = ml.getR();
                    m = ml;
                }
            }
        }
        return m;
    }

    public Msg checkForUpdate() {
        // Only the first call on this instance searches; later calls return null.
        if (isUpdateMessageSearched) return null;
        isUpdateMessageSearched = true;
        Msg m = searchMessage(Msg.T_UPDATE, Msg.ST_BROWSER);
        if (m == null) {
            m = searchMessage(Msg.T_UPDATE, Msg.ST_FILE);
        }
        return m;
    }

    public Msg searchMessage(int type, int subtype) {
        // Also stores the language in the field that getWithRating reads.
        language = getCurrentLanguage();

        for (int i = 0; i < messages.size(); i++) {
            Msg m = messages.get(i);
            if ((m.getType() == type) && (m.getSubtype() == subtype) && (m.getLanguage().equals(language))) {
                // A minver or maxver of 0 leaves that side of the range open.
                if (m.getMinver() == 0 || version >= m.getMinver()) {
                    if (m.getMaxver() == 0 || version <= m.getMaxver()) {
                        // interval and active state only apply to types below T_UPDATE
                        if ((m.getType() < Msg.T_UPDATE) &&
                                (m.getShowedtime() + m.getTimeinterval() * 1000 > System.currentTimeMillis())
                                ) continue;
                        if ((m.getType() < Msg.T_UPDATE) && (!m.isActive())) continue;
                        return m;
                    }
                }
            }
        }

        return null;
    }

    public Msg getMessageByMid(String mid) {
        for (int i = 0; i < messages.size(); i++) {
            Msg m = messages.get(i);
            if (m.getMid().equals(mid)) return m;
        }
        return null;
    }

    public int getCurrentVersion() {
        PackageManager mPackManager = App.getInstance().getPackageManager();
        int ver = 0;
        try {
            PackageInfo mPackInfo = mPackManager.getPackageInfo(App.getInstance().getPackageName(), 0);
            // Stays 0 if the package lookup throws.
            ver = mPackInfo.versionCode;
        } catch (Exception e) {

        }
        return ver;
    }

    public String getCurrentLanguage() {
        String loc = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        // Kazakh and Belarusian map to Russian; any language other than ru or uk becomes en.
        if (loc.equals("kk") ||
                loc.equals("be")) {
            loc = "ru";
        }

        if (!(loc.equals("ru") || loc.equals("uk"))) {
            loc = "en";
        }
        return loc;
    }

    public String encodeMessage(String s) {
        String res = "";
        // Shifts each char up by two, and decodeMessage shifts each down by two. Char arithmetic
        // wraps at 0xFFFF, so decoding an encoded string gives it back.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            c++;
            c++;
            res += c;
        }
        return res;
    }

    public String decodeMessage(String s) {
        String res = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            c--;
            c--;
            res += c;
        }
        return res;
    }
}
