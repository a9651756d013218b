/*
 * Immutable preset card settings, copied field by field from a builder whose fields are filled in
 * by code in this package.
 */
package com.raltatia.components;

public final class CardPreset {
    public final String name;
    public final String url;
    public final String icon;
    public final boolean updateOnInstall;
    final boolean showInDrawer;

    public CardPreset(CardPresetBuilder builder) {
        name = builder.name;
        url = builder.url;
        icon = builder.icon;
        updateOnInstall = builder.updateOnInstall;
        showInDrawer = builder.showInDrawer;
    }

    @Override
    public final String toString() {
        return "CardPreset{" + "cName='" + name + '\'' + ", cUrl='" + url + '\'' + ", cIcon='" + icon + '\'' + ", cUpdateOnInstall=" + updateOnInstall + ", cShowInDrawer=" + showInDrawer + '}';
    }

    /**
     * The builder's fields have package access and no setters, so only this package can fill them;
     * unset strings stay null and unset flags stay false.
     */
    public static final class CardPresetBuilder {
        String name;
        String url;
        String icon;
        boolean updateOnInstall;
        boolean showInDrawer;
    }
}
