/*
 * Checks a local infoc format file against a remote format listing and exits non-zero when they
 * conflict. Both sources are parsed line by line into InfocItem records grouped by table name, and
 * the three CHECK methods then compare the grouped maps. getLatestVersion picks the highest index
 * per name for both the checks and the printed reports. Duplicate local names and same-version
 * format mismatches fail the run, while version differences only warn.
 */
package com.cm.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

    /**
     * A second command-line argument replaces this before loading.
     */
    public static String REMOTE_URL = "http://bi.stats.example:81/formatfile/serverformatfile?product_id=11";
    /**
     * Name-to-items maps that main assigns; the checks take them as arguments instead of reading
     * these fields.
     */
    public static Map<String, List<InfocItem>> L = null;
    public static Map<String, List<InfocItem>> R = null;
    /**
     * Optional args are the local path then the remote URL; exit codes are 1 for a missing file or
     * failed checks, 2 for no remote data, 3 for no local data.
     */
    public static void main(String [] args) {
        File kfmt = new File("assets", "kfmt.dat");
        boolean passed = true;
        if(args.length > 0) {
            kfmt = new File(args[0]);
        }
        if(args.length > 1) {
            REMOTE_URL = args[1];
        }
        if(!kfmt.exists()) {
            e("请指定kfmt.dat的路径或没有找到: " + kfmt.getAbsolutePath());
            help();
            error(1);
        }
        i("加载远程数据...");
        R = LOADR(REMOTE_URL);
        if(R.isEmpty()) {
            e("无法读取远程数据: " + REMOTE_URL);
            error(2);
        }
        i("加载本地数据...");
        // A malformed local line makes LOADL throw an IllegalStateException that main does not
        // catch, ending the run here.
        L = LOADL(kfmt);
        if(L.isEmpty()) {
            e("无法读取本地数据: " + kfmt);
            error(3);
        }
        // Failed checks only clear passed, so all three reports print before the final exit.
        List<String> dup = CHECK_L_DUPLICATE(L);
        if(!dup.isEmpty()) {
            e("发现重复定义的埋点:");
            e(dup.toString());
            passed = false;
        }
        List<String> inv = CHECK_R_VALIDATE(L, R);
        if(!inv.isEmpty()) {
            e("发现格式串与服务器不一致的埋点:");
            for(String k: inv) {
                e(String.format(" * 表名:'%25s'", k));
                e(String.format("  * 本地: %s", getLatestVersion(L, k).origin));
                e(String.format("  * 远程: %s", getLatestVersion(R, k).origin));
            }
            passed = false;
        }
        List<String> dif = CHECK_INDEX_DIFF(L, R);
        if(!dif.isEmpty()) {
            w("本地埋点的版本与服务器不一致:");
            for(String k: dif) {
                w(String.format("表名:'%25s' 本地版本: %4d 服务器版本: %4d", 
                        k, 
                        getLatestVersion(L, k).index,
                        getLatestVersion(R, k).index
                ));
            }
        }
        if(!passed) {
            error(1);
        }
    }
    public static void help() {
        i(" * 帮助");
        i("   检测infoc格式文件中的潜在问题");
        i(" * 使用方法: ");
        i(" $ java -jar infoclint.jar /path/to/kfmt.dat");
    }
    /**
     * System.exit does not return, so steps after an error call in main never run.
     */
    public static void error(int i) {
        System.exit(i);
    }
    //***** UTIL *****//
    public static List<String> CHECK_L_DUPLICATE(Map<String, List<InfocItem>> map) {
        // The map already groups by name, so each repeated local name is listed once.
        List<String> duplicate = new ArrayList<String>();
        for(List<InfocItem> xs: map.values()) {
            if(xs != null) {
                if(xs.size() > 1) {
                    duplicate.add(xs.get(0).name);
                }
            }
        }
        return duplicate;
    }
    public static List<String> CHECK_R_VALIDATE(Map<String, List<InfocItem>> L, Map<String, List<InfocItem>> R) {
        List<String> xs = new ArrayList<String>();
        InfocItem l;
        InfocItem r;
        for(String key: L.keySet()) {
            // Only the first local line is compared; names whose indexes differ are left to
            // CHECK_INDEX_DIFF, so local a:3 x y against remote a:3 x z is reported but a:2
            // against a:3 is not.
            l = L.get(key).get(0);
            r = getLatestVersion(R, key);
            // no remote counterpart to compare with
            if(r == null) {
                continue;
            }
            if(l.index != r.index) {
                continue;
            }
            if(!l.sameWith(r)) {
                xs.add(key);
            }
        }
        return xs;
    }
    public static List<String> CHECK_INDEX_DIFF(Map<String, List<InfocItem>> L, Map<String, List<InfocItem>> R) {
        List<String> xs = new ArrayList<String>();
        InfocItem l;
        InfocItem r;
        for(String key: L.keySet()) {
            // A name is listed when the first local index differs from the remote latest in either
            // direction; names absent remotely are skipped.
            l = L.get(key).get(0);
            r = getLatestVersion(R, key);
            if(r == null) {
                continue;
            }
            if(l.index != r.index) {
                xs.add(key);
            }
        }
        return xs;
    }
    /**
     * Returns null for an absent name; the strict comparison lets a later item win ties, so
     * indexes 2, 5, 5 yield the second 5.
     */
    public static InfocItem getLatestVersion(Map<String, List<InfocItem>> map, String name) {
        List<InfocItem> xs = map.get(name);
        InfocItem max = null;
        if(xs != null) {
            max = xs.get(0);
            for(int i = 0; i < xs.size(); i++) {
                max = (max.index > xs.get(i).index) ? max : xs.get(i); 
            }
        }
        return max;
    }
    // table name => items read from the remote format file, one per version
    public static Map<String, List<InfocItem>> LOADR(String u) {
        // Lines are grouped under their parsed name in arrival order, decoded with the platform
        // default charset.
        Map<String, List<InfocItem>> r = new HashMap<String, List<InfocItem>>();
        try {
            URL url = new URL(u);
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String content = null;
                while((content = reader.readLine()) != null) {
                    InfocItem item = InfocItem.createFromString(content);
                    List<InfocItem> xs = r.get(item.name);
                    if(xs == null) {
                        xs = new ArrayList<InfocItem>();
                        r.put(item.name, xs);
                    }
                    xs.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.clear();
        }
        return r;
    }
    public static Map<String, List<InfocItem>> LOADL(File target) {
        Map<String, List<InfocItem>> r = new HashMap<String, List<InfocItem>>();
        BufferedReader reader = null;
        boolean success = true;
        String lastContent = "";
        // line is 1-based and advances only after a line parses, so a failing third line is
        // reported as 3.
        int line = 1;
        try {
            reader = new BufferedReader(new FileReader(target));
            String content = null;
            while((content = reader.readLine()) != null) {
                try {
                    lastContent = content;
                    // An empty line fails here, since it yields one empty token with no
                    // colon-separated index.
                    InfocItem item = InfocItem.createFromString(content);
                    List<InfocItem> xs = r.get(item.name);
                    if(xs == null) {
                        xs = new ArrayList<InfocItem>();
                        r.put(item.name, xs);
                    }
                    xs.add(item);
                } catch(Exception ex) {
                    log("ERRO", content);
                    log("ERRO", ex.toString());
                    success = false;
                    break;
                }
                line++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!success) {
            throw new IllegalStateException("LOAD INFOC LOCAL FORMAT ERROR AT LINE : " + line + "  '"+ lastContent + "'");
        }
        return r;
    }
    public static String inputStreamToString(InputStream is) {
        // Decodes the stream as UTF-8 in 2048-char chunks until read returns a non-positive count,
        // returning whatever was gathered even if an exception is printed midway.
        char [] buffer = new char[2048];
        StringBuilder out = new StringBuilder();
        InputStreamReader reader = null;
        try {
            try {
                reader = new InputStreamReader(is, "utf-8");
                for(int size = reader.read(buffer, 0, buffer.length); size > 0; size = reader.read(buffer)) {
                    out.append(buffer, 0, size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(reader != null) reader.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }
    public static void e(String msg) {
        log("ERRO", msg);
    }
    public static void w(String msg) {
        log("WARN", msg);
    }
    public static void i(String msg) {
        log("INFO", msg);
    }
    /**
     * Every message, errors included, goes to standard output with its tag in brackets.
     */
    public static void log(String tag, String msg) {
        System.out.println(String.format("[%s] : %s", tag, msg));
    }
}
