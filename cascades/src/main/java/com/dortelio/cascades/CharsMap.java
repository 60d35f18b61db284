package com.dortelio.cascades;

import com.dortelio.util.Files;

import java.io.File;
import java.util.HashMap;

public class CharsMap {

    static HashMap<String, String> map = new HashMap<String, String>();
    static HashMap<String, String> pam = new HashMap<String, String>();

    static final String PRE = "*`";
    static final String PST = "`*";

    public static boolean hasSpecialCharCode(String text) {
        if (text.indexOf(PRE) > -1 && text.indexOf(PST) > -1) return true;
        return false;
    }

    public static String getSpecialChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            if (!c.matches("[A-Za-z0-9\\.\\,\\'\\[\\]\\!\\\\(\\)\\+\\-\\_\\&\\^\\%\\$\\#\\`\\~\\@\\*\\=\\|\\{\\}\\:\\; ]")) return c;
        }
        return "";
    }

    public static String replaceSpecialChar(String text, String c) {
        restoreSpecialChars(""); // the stored maps first: numbers go on from theirs
        if (map.get(c) == null) {
            String n = (new Integer(map.size() + 1)).toString();
            map.put(c, n);
            pam.put(n, c);
        }
        storeMap();
        return text.replaceFirst("\\" + c, PRE + map.get(c) + PST);
    }

    public static String restoreSpecialChars(String text) {
        if ((new File(mapFilename)).exists()) map = (HashMap<String, String>) Files.getSerializedObject(mapFilename);
        if ((new File(pamFilename)).exists()) pam = (HashMap<String, String>) Files.getSerializedObject(pamFilename);

        int ind1 = text.indexOf(PRE);
        int ind2 = text.indexOf(PST);
        while (ind1 > -1 && ind2 > ind1) {
            String n = text.substring(ind1 + PRE.length(), ind2);
            text = text.substring(0, ind1) + pam.get(n) + text.substring(ind2 + PST.length(), text.length());
            ind1 = text.indexOf(PRE);
            ind2 = text.indexOf(PST);
        }
        return text;
    }

    public static String mapFilename = Browser.getStateDirectoryName() + "/map.pam";
    public static String pamFilename = Browser.getStateDirectoryName() + "/pam.map";
    public static void storeMap() {
        Files.putSerializedObject(mapFilename, map);
        Files.putSerializedObject(pamFilename, pam);
    }
}
