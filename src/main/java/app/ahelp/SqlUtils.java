/*
 * Builds an SQL IN clause from integer keys: [4, 7] becomes " IN (4,7)", and an empty list gives "
 * IN ()".
 */
package app.ahelp;

import java.util.List;

class SqlUtils {
    public static String in(List<Integer> pklist) {
        StringBuffer stb = new StringBuffer();
        stb.append(" IN (");
        for (int i = 0; i < pklist.size(); i++) {
            if (i < pklist.size() - 1) {
                stb.append(pklist.get(i) + ",");
            } else {
                stb.append(pklist.get(i) + "");
            }
        }
        stb.append(')');
        return stb.toString();
    }
}
