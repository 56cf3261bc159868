/*
 * Parses one space-separated format line into a record holding a name, numeric index, remaining
 * field tokens and the raw line, and compares records by name and fields.
 */
package com.cm.utils;

import java.util.ArrayList;
import java.util.List;

public class InfocItem {
    public String name = "";
    public int index = 0;
    public List<String> data = new ArrayList<String>();
    public String origin = "";
    /**
     * The first token must be name:index, so "evt:3 a b" gives name evt, index 3 and data [a, b];
     * a first token with no colon or a non-numeric index throws.
     */
    public static InfocItem createFromString(String str) {
        InfocItem item = new InfocItem();
        String[] xs = str.split(" ");
        item.origin = str;
        if(xs != null) {
            String[] ni = xs[0].split(":");
            if(ni != null) {
                item.name = ni[0];
                item.index = Integer.valueOf(ni[1]);
            }
            if(xs.length > 1) {
                for(int i = 1; i < xs.length; i++) {
                    item.data.add(xs[i]);
                }
            }
        }
        return item;
    }
    public String getId() {
        return name + ":" + index;
    }
    @Override
    public String toString() {
        return String.format("%s:%d", name, index);
    }
    /**
     * The index is ignored; data must match in length and order.
     */
    public boolean sameWith(InfocItem r) {
        if(r.name.equals(this.name)) {
            if(r.data.size() != this.data.size()) {
                return false;
            }
            for(int i = 0; i < this.data.size(); i++) {
                if(!this.data.get(i).equals(r.data.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
