/*
 * Holds one message record that is parsed from, and saved back to, a flat string in default shared
 * preferences. Fields in the string are separated by ;;; and each field's key and value by ___.
 * save rewrites the whole record under MESSAGE plus the mid, the key prefix MessageMaster scans
 * for. MessageMaster's showing rules read the version range, interval, last shown time, active
 * flag and r through the getters.
 */
package com.pelrafen.videox;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Msg {

    /**
     * Order matters: MessageMaster treats types up to T_RATE as rated candidates and applies
     * interval and active checks only to types below T_UPDATE.
     */
    public static final int T_DEFAULT = 0;
    public static final int T_VIEW = 1;
    public static final int T_RATE = 2;
    public static final int T_UPDATE = 3;
    public static final int T_DISABLE = 4;

    public static final int ST_BROWSER = 10;
    public static final int ST_FILE = 20;


    public static final String DIVIDER_FIELD = ";;;";
    public static final String DIVIDER_VALUE = "___";

    /**
     * Static and reassigned by every constructor; save writes through it.
     */
    private static SharedPreferences sp;
    private String text;
    private String mid;
    private String href;
    private String language;
    private int minver;
    private int maxver;
    private int type;
    private int subtype;
    private String name;
    private int timeinterval;
    private long showedtime;
    /**
     * True unless the record has an aX field, whose value is ignored.
     */
    private boolean isActive = true;
    private int justOne;
    private int r;

    public Msg(String m) {
        sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        // "mid___7;;;type___2;;;r___1" gives mid "7", type 2 and r 1. Unknown keys are ignored and
        // missing ones keep their defaults (null strings, zero numbers, active). A field without
        // ___ or with a bad number throws, and MessageMaster skips that record.
        String[] fields = m.split(DIVIDER_FIELD);
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i].split(DIVIDER_VALUE);
            if (f[0].equals("mid")) {
                this.mid = f[1];
            }
            if (f[0].equals("text")) {
                this.text = f[1];
            }
            if (f[0].equals("href")) {
                this.href = f[1];
            }
            if (f[0].equals("lang")) {
                this.language = f[1];
            }
            if (f[0].equals("name")) {
                this.name = f[1];
            }
            if (f[0].equals("minver")) {
                this.minver = Integer.parseInt(f[1]);
            }
            if (f[0].equals("maxver")) {
                this.maxver = Integer.parseInt(f[1]);
            }
            if (f[0].equals("type")) {
                this.type = Integer.parseInt(f[1]);
            }
            if (f[0].equals("subtype")) {
                this.subtype = Integer.parseInt(f[1]);
            }
            if (f[0].equals("int")) {
                this.timeinterval = Integer.parseInt(f[1]);
            }
            if (f[0].equals("st")) {
                this.showedtime = Long.parseLong(f[1]);
            }
            if (f[0].equals("aX")) {
                this.isActive = false;
            }
            if (f[0].equals("jo")) {
                this.justOne = Integer.parseInt(f[1]);
            }
            if (f[0].equals("r")) {
                this.r = Integer.parseInt(f[1]);
            }

        }


    }

    public void save(long time, boolean isActive) {
        this.showedtime = time;
        // A record with justOne above 0 is always deactivated on save, whatever isActive was
        // passed.
        if (justOne > 0) {
            isActive = false;
        }
        this.isActive = isActive;
        SharedPreferences.Editor e = sp.edit();
        // Rewrites every field from the current values; a null string field is written as the text
        // null and reads back as that text.
        String s = "mid" + DIVIDER_VALUE + mid + DIVIDER_FIELD
                + "text" + DIVIDER_VALUE + text + DIVIDER_FIELD
                + "href" + DIVIDER_VALUE + href + DIVIDER_FIELD
                + "lang" + DIVIDER_VALUE + language + DIVIDER_FIELD
                + "minver" + DIVIDER_VALUE + minver + DIVIDER_FIELD
                + "maxver" + DIVIDER_VALUE + maxver + DIVIDER_FIELD
                + "type" + DIVIDER_VALUE + type + DIVIDER_FIELD
                + "subtype" + DIVIDER_VALUE + subtype + DIVIDER_FIELD
                + "name" + DIVIDER_VALUE + name + DIVIDER_FIELD
                + "st" + DIVIDER_VALUE + showedtime + DIVIDER_FIELD
                + "jo" + DIVIDER_VALUE + justOne + DIVIDER_FIELD
                + "r" + DIVIDER_VALUE + r + DIVIDER_FIELD
                + "int" + DIVIDER_VALUE + timeinterval;

        // aX is appended only when inactive, matching the constructor's presence check.
        if (!isActive)
            s += DIVIDER_FIELD + "aX" + DIVIDER_VALUE + 0;
        // Saving with the same mid overwrites the previous record; commit writes synchronously.
        e.putString("MESSAGE" + mid, s);
        e.commit();

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Raises r, pushing this message later in getWithRating's smallest-r pick; the new value
     * reaches storage only through save.
     */
    public void incR() {
        r++;
    }

    public int getR() {
        return r;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
    @Override
    public String toString(){
        String m="\nMESSAGE \nmid :  "+mid+"\n"+"language :  "+language+"\n"+"versions: "+minver+"-"+maxver+"\ntype/subtype: " +type+"/"+subtype+ "\nname: "+name+"\nhref:  "+href+
                "\ntext:  "+text+"\nshowedtime: "+showedtime+"\nint"+timeinterval+"\njo "+justOne+"\nr   "+r+"\nACTIVE "+isActive+"\n\n";
        return m;
    }

    public int getMaxver() {
        return maxver;
    }

    public void setMaxver(int maxver) {
        this.maxver = maxver;
    }

    public int getMinver() {
        return minver;
    }

    public void setMinver(int minver) {
        this.minver = minver;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getTimeinterval() {
        return timeinterval;
    }

    public void setTimeinterval(int timeinterval) {
        this.timeinterval = timeinterval;
    }

    public long getShowedtime() {
        return showedtime;
    }

    public void setShowedtime(long showedtime) {
        this.showedtime = showedtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

}
