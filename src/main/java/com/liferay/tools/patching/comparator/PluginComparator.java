package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.product.Plugin;

import java.util.Comparator;

/**
 * Class for comparing two plugins.
 *
 * Plugins are primarily sorted by their name. If their name is equal their
 * path is compared too.
 *
 * So for example the following plugins are compared as smaller:
 *
 *  - journal-web < portal-web
 *
 *  - journal-web in /liferay-portal/modules < journal-web in /repo
 */
public class PluginComparator implements Comparator<Plugin> {

    @Override
    public int compare(Plugin plugin1, Plugin plugin2) {
        // Names are compared case-sensitively in natural String order. The path only decides
        // between plugins with equal names.
        int nameDiff = plugin1.getName().compareTo(plugin2.getName());
        if (nameDiff == 0) {
            // With equal names and equal paths this returns 0, so a sorted set keeps only one of
            // the two plugins.
            return plugin1.getPath().compareTo(plugin2.getPath());
        }
        return nameDiff;
    }
}
