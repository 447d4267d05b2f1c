package com.obvelor.lisa.coordinator;

import com.obvelor.util.StrUtil;

import java.util.List;

/**
 * Lookups in a tree of labs, and the <code>server@lab</code> form of server names.
 */
public final class LabUtils {

    /** Separates the provider prefix from the lab name in a lab key. */
    public static final String LAB_KEY_SEP = "::";

    /** Lab of the servers named without one. */
    public static final String DEFAULT_LAB = "Default";

    private LabUtils() {
    }

    /** The lab part of <code>server@lab</code>, or the default lab. */
    public static String getOrMakeLabName(String serverName) {
        if (serverName != null) {
            int at = serverName.lastIndexOf('@');
            if (at >= 0 && at < serverName.length() - 1) {
                return serverName.substring(at + 1);
            }
        }
        return DEFAULT_LAB;
    }

    /** The server part of <code>server@lab</code>. */
    public static String parseServerName(String serverName) {
        if (serverName == null) {
            return "";
        }
        int at = serverName.lastIndexOf('@');
        return at < 0 ? serverName : serverName.substring(0, at);
    }

    /** Name of a lab member from its machine name and address. */
    public static String makeLabMemberName(String name, String ip) {
        return StrUtil.isEmpty(ip) ? name : name + "(" + ip + ")";
    }

    public static void clearMembers(Lab lab) {
        if (lab != null) {
            lab.getLabMembers().clear();
        }
    }

    /** The lab of the fully qualified name, searched through the whole tree; null if none. */
    public static Lab getLab(String fqName, List<Lab> labs) {
        if (fqName == null || labs == null) {
            return null;
        }
        for (Lab lab : labs) {
            if (fqName.equalsIgnoreCase(lab.getFullyQualifiedName())) {
                return lab;
            }
            Lab found = getLab(fqName, lab.getChildLabs());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The lab of the key, searched through the whole tree; null if none. */
    public static Lab getLab(LabKey key, List<Lab> labs) {
        if (key == null || labs == null) {
            return null;
        }
        for (Lab lab : labs) {
            if (key.getId().equals(lab.getLabKey().getId())) {
                return lab;
            }
            Lab found = getLab(key, lab.getChildLabs());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the lab (under its parent when that is known), replacing one of the same name. */
    public static void putLab(Lab lab, List<Lab> labs) {
        removeLab(lab.getFullyQualifiedName(), labs);
        Lab parent = StrUtil.isEmpty(lab.getParent()) ? null : getLab(lab.getParent(), labs);
        if (parent != null) {
            parent.getChildLabs().add(lab);
        } else {
            labs.add(lab);
        }
    }

    public static boolean removeLab(String fqName, List<Lab> labs) {
        Lab lab = getLab(fqName, labs);
        return lab != null && removeFromTree(lab, labs);
    }

    public static boolean removeLab(LabKey key, List<Lab> labs) {
        Lab lab = getLab(key, labs);
        return lab != null && removeFromTree(lab, labs);
    }

    private static boolean removeFromTree(Lab lab, List<Lab> labs) {
        if (labs.remove(lab)) {
            return true;
        }
        for (Lab l : labs) {
            if (removeFromTree(lab, l.getChildLabs())) {
                return true;
            }
        }
        return false;
    }

    /** The lab of the fully qualified name, created (with its parent path) when missing. */
    public static Lab createAndAddLab(String fqName, List<Lab> labs) {
        Lab lab = getLab(fqName, labs);
        if (lab != null) {
            return lab;
        }
        int i = fqName.lastIndexOf(Lab.NAMESPACE_DELIMITER);
        lab = new LabImpl(i < 0 ? fqName : fqName.substring(i + 1));
        lab.setId(fqName);
        if (i > 0) {
            String parent = fqName.substring(0, i);
            createAndAddLab(parent, labs);
            lab.setParent(parent);
        }
        putLab(lab, labs);
        return lab;
    }
}
