/*
 * Describes one user centre menu entry: its display text, link, icon and ordering, and two flags.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

/**
 * An entry of the user centre menu.
 */
public class MenuItem implements Serializable {
    public String name;
    public String url;
    public boolean isorgmenu;
    public String iconpath;
    public String title;
    public int id;
    public int sort;
    public boolean isnew;

    /**
     * Copies each argument into the field of the same name without checks, so any of the strings
     * may be null.
     */
    public MenuItem(String name, String url, boolean isorgmenu, String iconpath, String title, int id, int sort, boolean isnew) {
        this.name = name;
        this.url = url;
        this.isorgmenu = isorgmenu;
        this.iconpath = iconpath;
        this.title = title;
        this.id = id;
        this.sort = sort;
        this.isnew = isnew;
    }
}
